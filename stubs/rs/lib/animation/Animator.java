// Stand-in for the engine's animator, a copy of android.animation.Animator: runs on the main looper through a ValueAnimator.
package rs.lib.animation;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public abstract class Animator {
    public interface AnimatorListener {
        void onAnimationStart(Animator animator);

        void onAnimationEnd(Animator animator);

        void onAnimationCancel(Animator animator);

        void onAnimationRepeat(Animator animator);
    }

    protected long duration = 300;
    protected ValueAnimator running;
    private final List<AnimatorListener> myListeners = new ArrayList<>();

    public void setDuration(long ms) {
        duration = ms;
    }

    public void addListener(AnimatorListener listener) {
        myListeners.add(listener);
    }

    public boolean isRunning() {
        return running != null && running.isRunning();
    }

    public void cancel() {
        if (running != null) running.cancel();
    }

    protected abstract ValueAnimator create();

    public void start() {
        running = create();
        running.setDuration(duration);
        running.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(android.animation.Animator a) {
                for (AnimatorListener l : myListeners) l.onAnimationStart(Animator.this);
            }

            public void onAnimationEnd(android.animation.Animator a) {
                for (AnimatorListener l : myListeners) l.onAnimationEnd(Animator.this);
            }

            public void onAnimationCancel(android.animation.Animator a) {
                for (AnimatorListener l : myListeners) l.onAnimationCancel(Animator.this);
            }

            public void onAnimationRepeat(android.animation.Animator a) {
                for (AnimatorListener l : myListeners) l.onAnimationRepeat(Animator.this);
            }
        });
        running.start();
    }
}
