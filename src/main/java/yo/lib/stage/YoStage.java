package yo.lib.stage;

import rs.lib.display.Stage;
import rs.lib.display.Texture;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.TextureTask;
import rs.lib.gl.GlRenderer;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;
import rs.lib.time.Ticker;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The weather scene: sky and landscape for a moment model, on a renderer's display tree. Its
 * model follows the moment model's changes and hands them on to the landscape.
 */
public class YoStage extends Stage {
    /**
     * The stage's textures. The renderer here draws nothing, so they are ready at once.
     */
    public static class Textures {
        /** The overcast sky's texture, which the stage cannot do without. */
        public final TextureTask overcastTextureTask = new TextureTask(new Texture("overcast", 256, 256));

        public Task requestLoadTask() {
            return new Task() {
                @Override
                protected void doStart() {
                    finish();
                }
            };
        }
    }

    /** Dispatched when another landscape is selected. */
    public final Signal onLandscapeChange = new Signal();
    /** Drives the stage's animations; paused while the stage is not shown. */
    public final Ticker ticker = new Ticker();
    private final GlRenderer renderer;
    private Exception myLandscapeError;
    private final YoStageModel stageModel;
    private final Textures textures = new Textures();
    private Landscape landscape;
    private float x;
    private float y;
    private float width;
    private float height;

    private final EventListener onMomentModelChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            int light = stageModel.light.getAmbientLightColor();
            stageModel.apply();
            if (landscape == null) return;
            YoStageModelDelta delta = new YoStageModelDelta();
            delta.light = light != stageModel.light.getAmbientLightColor();
            landscape.onStageModelChange(delta);
        }
    };

    /**
     * The third argument is not used by this stage; the callers pass null.
     */
    public YoStage(MomentModel momentModel, GlRenderer renderer, Object unused) {
        this.renderer = renderer;
        this.stageModel = new YoStageModel(momentModel);
        momentModel.onChange.add(onMomentModelChange);
    }

    public Textures getTextures() {
        return textures;
    }

    public ThreadController getThreadController() {
        return renderer.getThreadController();
    }

    public YoStageModel getStageModel() {
        return stageModel;
    }

    /**
     * Brings the light in line with the moment model.
     */
    public void init() {
        stageModel.apply();
    }

    /**
     * Null selects a bare landscape with a default info, so the sky alone is shown.
     */
    public void selectLandscape(Landscape landscape) {
        if (landscape == null) {
            landscape = new Landscape();
            landscape.info = new LandscapeInfo();
        }
        this.landscape = landscape;
        onLandscapeChange.dispatch(null);
    }

    /** Why the selected landscape could not be loaded; null when it could. */
    public void setLandscapeError(Exception error) {
        myLandscapeError = error;
        onLandscapeChange.dispatch(null);
    }

    public Exception getLandscapeError() {
        return myLandscapeError;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
