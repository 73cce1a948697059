package yo.app.view;

import rs.lib.task.Task;
import rs.lib.task.TaskQueue;

import yo.app.AppController;
import yo.app.view.landscape.LandscapeEditor;
import yo.app.view.screen.ScreenController;
import yo.host.display.WaitScreenController;

/**
 * The app's screens on the stage: the wait screen, then the main screen; and the queue the
 * location and landscape loads of the main screen run in, one after another.
 */
public class ScreenManager {
    /** Run when the screen becomes visible. */
    public Runnable renderCallback;
    private final AppController myApp;
    private final LoadQueue myTaskQueue = new LoadQueue();
    private WaitScreenController myWaitController;
    private ScreenController myScreenController;
    private LandscapeEditor myLandscapeEditor;

    /** Runs its tasks one after another; a task added with now=true starts at once. */
    public static class LoadQueue {
        private TaskQueue myQueue;

        public void add(Task task, boolean now) {
            if (now) {
                task.start();
                return;
            }
            if (myQueue == null || myQueue.isFinished()) {
                myQueue = new TaskQueue();
                myQueue.add(task);
                myQueue.start();
            } else {
                myQueue.add(task);
            }
        }
    }

    /** The HUD's tips; this build has none to show. */
    public static class TipsController {
        public void show() {
        }
    }

    private final TipsController myTipsController = new TipsController();

    public ScreenManager(AppController app) {
        myApp = app;
    }

    public void addWaitController(WaitScreenController controller) {
        myWaitController = controller;
    }

    /** The free edition's welcome; this build has no welcome screen, the wait screen stays. */
    public void showWelcome() {
    }

    /** The free edition's promo; this build has no promo screen. */
    public void showPromo() {
    }

    /** Shows the main screen over the stage. */
    public void showScreen() {
        myScreenController = new ScreenController(myApp);
        myApp.getAppView().mainScreen = myScreenController;
        myScreenController.start();
    }

    public void onVisible() {
        if (renderCallback != null) renderCallback.run();
    }

    public void onHidden() {
    }

    public LandscapeEditor getLandscapeEditor() {
        return myLandscapeEditor;
    }

    public ScreenController getScreenController() {
        return myScreenController;
    }

    public TipsController getTipsController() {
        return myTipsController;
    }

    public LoadQueue getTaskQueue() {
        return myTaskQueue;
    }

    public void dispose() {
        myWaitController = null;
        myScreenController = null;
    }
}
