package yo.lib.stage.landscape;

import java.util.ArrayList;
import java.util.List;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.Task;

import yo.lib.stage.YoStage;

/**
 * A named piece of a landscape with its display container; parts nest.
 */
public class LandscapePart {
    public final String name;
    private final DisplayObjectContainer myContainer = new DisplayObjectContainer();
    private final List<LandscapePart> myChildren = new ArrayList<>();

    public LandscapePart(String name) {
        this.name = name;
    }

    public void add(LandscapePart part) {
        myChildren.add(part);
        myContainer.addChild(part.getDob());
    }

    public DisplayObject getDob() {
        return myContainer;
    }

    public DisplayObjectContainer getContentContainer() {
        return myContainer;
    }

    /** Moves the content for the current parallax; a part without depth stays. */
    public void reflectParallax() {
    }

    /** Adds the tasks loading what this part and its children show. */
    protected void collectPreloadTasks(YoStage stage, LandscapeInfo info, List<Task> tasks) {
        for (LandscapePart part : myChildren) {
            part.collectPreloadTasks(stage, info, tasks);
        }
    }
}
