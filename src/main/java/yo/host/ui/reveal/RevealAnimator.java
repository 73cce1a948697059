/*
 * Pulses a tinted background on a view by looping two one-second animations. One raises the
 * overlay alpha from 0 to 80 and the other lowers it back, and each starts the other when it ends
 * while running is true. start begins the loop; stop clears the flag and cancels the current
 * animator, which resets the background to transparent.
 */
package yo.host.ui.reveal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import java.lang.ref.WeakReference;

public class RevealAnimator {
	/**
	 * Held weakly so the animator does not keep a detached view alive; updates are dropped once
	 * the view is collected.
	 */
	private WeakReference<View> targetView;
	/**
	 * The animator now playing, kept so stop can cancel it.
	 */
	private ValueAnimator animator;
	private boolean running;

	public RevealAnimator(View targetView) {
		this.targetView = new WeakReference<View>(targetView);
	}

	// Logging is disabled
	private void log(String text, Object... args) {
	}
	
	private void showRevealAnimation() {
		log("showRevealAnimation");
		ValueAnimator animator = ValueAnimator.ofInt(0, 80);
		animator.setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				// The animated value becomes the alpha byte over fixed RGB bits. A value of 80
				// gives alpha 0x50, about 31% opacity.
				int color = (value << 24) | 0x0067a130;
				setOverlayColor(color);
			}
		});

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Cancelling also calls onAnimationEnd, so this check on running is what stops the
				// chain after stop.
				if (running) {
					showHideAnimation();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// Color 0 is fully transparent, which clears the overlay.
				setOverlayColor(0);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// do nothing
			}
		});
		this.animator = animator;
		animator.start();
	}

	private void showHideAnimation() {
		log("showHideAnimation");
		ValueAnimator animator = ValueAnimator.ofInt(80, 0);
		animator.setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				int color = (value << 24) | 0x0067a130;
				setOverlayColor(color);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (running) {
					showRevealAnimation();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				setOverlayColor(0);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// do nothing
			}
		});
		this.animator = animator;
		animator.start();
	}

	private void setOverlayColor(int color) {
		View v = targetView.get();
		if (v != null) {
			v.setBackgroundColor(color);
		}
	}

	public void start() {
		log("start");
		running = true;
		showRevealAnimation();
	}

	public void stop() {
		log("stop");
		running = false;
		if (animator != null) {
			// Cancelling runs onAnimationCancel, which clears the overlay.
			animator.cancel();
			animator = null;
		}
	}
}
