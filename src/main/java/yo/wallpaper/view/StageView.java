package yo.wallpaper.view;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.stage.YoStage;

/**
 * Shows a weather stage over the whole wallpaper. After invalidate(), apply() lays the stage out
 * again to the size the subclass reads.
 */
public abstract class StageView extends DisplayObjectContainer {
    public YoStage stage;
    private boolean myIsInvalid = true;

    public void invalidate() {
        myIsInvalid = true;
    }

    public void apply() {
        if (!myIsInvalid || stage == null) return;
        myIsInvalid = false;
        if (stage.getParent() != this) addChild(stage);
        doApply();
    }

    protected abstract void doApply();
}
