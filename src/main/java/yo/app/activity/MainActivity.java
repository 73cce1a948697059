package yo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * The main screen; the notification and the widgets open it with action "open" and the extras
 * locationId, date and time. Its content is MainFragment, which gets the new intents, the window
 * focus, the back key and the end of each resume.
 */
public class MainActivity extends AppCompatActivity {
    /** "resume" after each resume. */
    public final EventDispatcher appEvents = new EventDispatcher();
    private MainFragment myFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myFragment = (MainFragment) getFragmentManager().findFragmentByTag("main");
        if (myFragment == null) {
            myFragment = new MainFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, myFragment, "main").commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        myFragment.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        myFragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        if (!myFragment.handleBackKey()) super.onBackPressed();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        myFragment.onResumeUi();
        appEvents.dispatch(new Event("resume"));
    }
}
