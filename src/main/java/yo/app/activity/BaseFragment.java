package yo.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

/**
 * Base of the main screen's fragment: its pause and destroy state and the calls MainActivity
 * forwards to it.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected boolean paused;
    protected boolean isDestroyRequested;

    public boolean isPaused() {
        return paused;
    }

    public void onNewIntent(Intent intent) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /** After the activity has resumed. */
    public void onResumeUi() {
    }

    /** True when the back key was used up. */
    public boolean handleBackKey() {
        return false;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
