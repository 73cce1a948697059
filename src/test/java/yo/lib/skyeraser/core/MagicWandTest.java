/*
 * Drives the color-kill flow of DrawingView end to end under Robolectric. A 200x200 photo with one
 * flat color in its top half and another in its bottom half is loaded. A tap picks a pixel, then a
 * vertical stroke selects an area and the kill is committed. Both phases finish work on the main
 * looper, so the test pumps it before reading the release mask. The same scenario runs once for
 * each color-killer mode value.
 */
package yo.lib.skyeraser.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import yo.lib.skyeraser.cv.ColorKiller;
import yo.lib.skyeraser.ui.editor.EditorController;

@RunWith(RobolectricTestRunner.class)
public class MagicWandTest {
    /**
     * Down time and event time are the same instant, and the last argument sets meta state 0.
     */
    private MotionEvent ev(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /**
     * Idles the main looper twenty times with 50 ms sleeps between, about one second in all, so
     * results posted from background work get delivered. The final idle catches anything posted
     * during the last sleep.
     */
    private void pump() throws Exception {
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        ShadowLooper.idleMainLooper();
    }

    private void run(int mode) throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DrawingView v = new DrawingView(a, null);
        v.setContext(a);
        v.setScreenWidth(200); v.setScreenHeight(200);
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(80, 140, 230));
        // Rows 100 to 199 become green, so the tap at y=50 lands inside the top color region.
        new Canvas(photo).drawRect(0, 100, 200, 200, paint(Color.rgb(40, 160, 40)));
        v.setPhoto(photo);
        ColorKiller ck = new ColorKiller(v.getMaskColor());
        // The controller is set as the callback before the mode and pixel pick start, because the
        // touch events below are routed through it.
        v.setColorKillerCallback(new EditorController(ck, v));
        v.setColorKillerMode(mode);
        v.startColorKillPixel();
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 50));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 50));
        pump();
        // Row 20 shares the tapped pixel's top region and row 150 lies in the green half, so the
        // pick must spread over its region and stop at the color edge.
        assertEquals(0xffffff00, v.getReleaseMask().getPixel(100, 20));
        assertEquals(0, v.getReleaseMask().getPixel(100, 150));
        // The area stroke runs from y=10 to y=190 across both halves. After the commit, only the
        // top half along x=100 may change, and x=20, away from the stroke, must stay empty.
        v.switchToColorKillArea();
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 10));
        v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, 190));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 190));
        v.commitColorKill();
        pump();
        assertEquals(0xffdc0000, v.getReleaseMask().getPixel(100, 50));
        assertEquals(0, v.getReleaseMask().getPixel(100, 150));
        assertEquals(0, v.getReleaseMask().getPixel(20, 50));
        assertTrue(v.canUndo());
        v.release();
    }

    private static Paint paint(int c) { Paint p = new Paint(); p.setColor(c); return p; }

    @Test public void javaMode() throws Exception { run(1); }
    @Test public void nativeMode() throws Exception { run(2); }
}
