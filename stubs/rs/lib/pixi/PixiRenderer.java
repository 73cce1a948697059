// Stand-in for the engine's pixi renderer: a GL renderer with a pixi stage and a UI layer, drawing nothing.
package rs.lib.pixi;

import javax.microedition.khronos.opengles.GL10;

import rs.lib.gl.GlRenderer;
import rs.lib.sound.SoundPlayer;
import java.util.ArrayList;
import java.util.List;

import rs.lib.thread.ThreadController;

public class PixiRenderer extends GlRenderer {
    public boolean debugMode;
    private final Stage myStage = new Stage();
    private final UiLayer myUiLayer = new UiLayer();
    private SoundPlayer mySoundPlayer;
    private int myFps;

    /** Work run once after the next frame; adding some asks for a frame. */
    public final FrameQueue afterRender = new FrameQueue();

    public class FrameQueue {
        private final List<Runnable> myItems = new ArrayList<>();

        public void add(Runnable runnable) {
            synchronized (this) {
                myItems.add(runnable);
            }
            getThreadController().post(new Runnable() {
                public void run() {
                    onDrawFrame(null);
                }
            });
        }
    }

    public PixiRenderer(ThreadController threadController, String name) {
        super(threadController, name);
        myStage.threadController = threadController;
    }

    public Stage getStage() {
        return myStage;
    }

    public UiLayer getUiLayer() {
        return myUiLayer;
    }

    public void setFps(int fps) {
        myFps = fps;
    }

    public void setSoundPlayer(SoundPlayer soundPlayer) {
        mySoundPlayer = soundPlayer;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        List<Runnable> items;
        synchronized (afterRender) {
            items = new ArrayList<>(afterRender.myItems);
            afterRender.myItems.clear();
        }
        for (Runnable r : items) r.run();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        myStage.setSize(width, height);
    }
}
