package yo.lib.stage.landscape;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import rs.lib.task.Task;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The scenery in front of the sky, described by its info and made of parts under a root part.
 * Subclasses build their parts in doInit().
 */
public class Landscape {
    public LandscapeInfo info;
    /** Dispatched when a part of the content fails to show, or shows again. */
    public final Signal onContentErrorChange = new Signal();
    /** Dispatched when the pictures of another season have loaded; these stand-ins draw none, so they never wait for one. */
    public final Signal onSeasonLoadFinish = new Signal();
    /** The camera move a video capture records, e.g. "daySwipe"; null when none is set up. */
    private String myVideoCaptureName;
    private Exception myContentError;
    protected YoStage stage;
    protected LandscapePart myRootPart = new LandscapePart("root");
    protected LandscapePart myLandPart;
    private float myLandParallaxRadiusX;
    private float myLandParallaxRadiusY;
    private float myParallaxFocalLength;
    private float myParallaxDistanceToLand;
    private float myScrollXRatio = 0.5f;

    /**
     * Takes in the changes made to the info since the last apply, at once.
     */
    public void apply() {
        info.apply();
    }

    public void init(YoStage stage, LandscapeInfo info) {
        this.stage = stage;
        this.info = info;
        doInit();
    }

    protected void doInit() {
    }

    /** Why a part of the content cannot be shown; null when all can. */
    public Exception getContentError() {
        return myContentError;
    }

    protected void setContentError(Exception error) {
        myContentError = error;
        onContentErrorChange.dispatch(null);
    }

    /** Plays a landscape's special event (e.g. "amelie"), when it has one; these landscapes have none. */
    public void specialEvent(String name) {
    }

    public boolean isSeasonLoading() {
        return false;
    }

    public void setupVideoCapture(String name) {
        myVideoCaptureName = name;
    }

    protected void doDispose() {
    }

    protected void reflectParallax() {
    }

    /** Takes in what changed in the stage model. */
    public void onStageModelChange(YoStageModelDelta delta) {
        doStageModelChange(delta);
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
    }

    /** Opacity 0..1 of the land at a stage point. */
    protected float doGetLandPointAlpha(float stageX, float stageY) {
        return 0;
    }

    /**
     * A task that finishes when the parts have loaded what they show, e.g. the land photo.
     */
    public Task createPreloadTask(YoStage stage) {
        List<Task> tasks = new ArrayList<>();
        myRootPart.collectPreloadTasks(stage, info, tasks);
        Task task = new Task();
        for (Task t : tasks) {
            task.add(t);
        }
        return task;
    }

    public YoStageModel getStageModel() {
        return stage.getStageModel();
    }

    public void setLandParallaxRadiusVector(float x, float y) {
        myLandParallaxRadiusX = x;
        myLandParallaxRadiusY = y;
    }

    public void setParallaxFocalLength(float value) {
        myParallaxFocalLength = value;
    }

    public void setParallaxDistanceToLand(float value) {
        myParallaxDistanceToLand = value;
    }

    /** The part of the landscape in view: 0 its left edge, 1 its right edge, 0.5 its centre. */
    public void setScrollXRatio(float value) {
        if (myScrollXRatio == value) return;
        myScrollXRatio = value;
        reflectParallax();
    }

    public float getScrollXRatio() {
        return myScrollXRatio;
    }
}
