// Stand-in for the engine's pixi renderer: a GL renderer with a pixi stage and a UI layer, drawing nothing.
package rs.lib.pixi;

import javax.microedition.khronos.opengles.GL10;

import rs.lib.gl.GlRenderer;
import rs.lib.sound.SoundPlayer;
import rs.lib.thread.GlThreadController;

public class PixiRenderer extends GlRenderer {
    public boolean debugMode;
    private final Stage myStage = new Stage();
    private final UiLayer myUiLayer = new UiLayer();
    private SoundPlayer mySoundPlayer;
    private int myFps;

    public PixiRenderer(GlThreadController threadController, String name) {
        super(threadController, name);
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
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        myStage.setSize(width, height);
    }
}
