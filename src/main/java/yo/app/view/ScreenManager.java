package yo.app.view;

import rs.lib.Platform;
import rs.lib.controls.Button;
import rs.lib.controls.Container;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.pixi.Stage;
import rs.lib.task.Task;
import rs.lib.task.TaskQueue;
import rs.lib.text.TextField;

import yo.app.AppController;
import yo.app.view.landscape.LandscapeEditor;
import yo.app.view.screen.ScreenController;
import yo.host.display.WaitScreenController;
import yo.host.settings.storage.AppSettings;

/**
 * The app's screens on the stage: the wait screen, then the main screen, with the free edition's
 * welcome and promo panels over it; and the queue the location and landscape loads of the main
 * screen run in, one after another.
 */
public class ScreenManager {
    /** Run when the screen becomes visible. */
    public Runnable renderCallback;
    private final AppController myApp;
    private final LoadQueue myTaskQueue = new LoadQueue();
    private WaitScreenController myWaitController;
    private ScreenController myScreenController;
    private LandscapeEditor myLandscapeEditor;
    private boolean myIsWelcomePending;
    private boolean myIsPromoPending;
    /** The welcome or promo panel on the stage; null when none is open. */
    private Container myPanel;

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

    /** The free edition's welcome to a new user, put over the main screen when it is shown; once. */
    public void showWelcome() {
        if (AppSettings.isWelcomeShown()) return;
        AppSettings.setWelcomeShown();
        myIsWelcomePending = true;
    }

    /** The free edition's offer of the full edition, once; it waits for the welcome to be closed. */
    public void showPromo() {
        if (AppSettings.isPromoShown()) return;
        AppSettings.setPromoShown();
        myApp.threadController.post(new Runnable() {
            public void run() {
                if (myPanel == null) openPromo();
                else myIsPromoPending = true;
            }
        });
    }

    /** Shows the main screen over the stage. */
    public void showScreen() {
        myScreenController = new ScreenController(myApp);
        myApp.getAppView().mainScreen = myScreenController;
        myScreenController.start();
        if (myIsWelcomePending) {
            myIsWelcomePending = false;
            openPanel("welcome", Localizer.get("Welcome"), null, null);
        }
    }

    private void openPromo() {
        openPanel("promo", Localizer.get("Full Version"), Localizer.get("Get Full Version"), new Runnable() {
            public void run() {
                myApp.openPlayStore();
            }
        });
    }

    /** A panel in the middle of the stage: the text, the action's button (run on the main thread) if any, and a close button. */
    private void openPanel(String name, String text, String actionLabel, Runnable action) {
        Stage stage = myApp.getAppView().getStage();
        float density = stage.getUiManager().dpiScale;
        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(16 * density);
        layout.setGap(8 * density);
        Container panel = new Container(layout);
        panel.name = name;
        panel.setInteractive(true);
        TextField label = new TextField(stage.getUiManager().fontManager.getDefaultStyle());
        label.setText(text);
        panel.addChild(label);
        if (action != null) panel.addChild(createButton(actionLabel, action));
        panel.addChild(createButton(Localizer.get("Close"), null));
        stage.addChild(panel);
        panel.validate();
        panel.setX((float) Math.floor((stage.getWidth() - panel.getWidth()) / 2));
        panel.setY((float) Math.floor((stage.getHeight() - panel.getHeight()) / 2));
        myPanel = panel;
    }

    private Button createButton(String label, final Runnable action) {
        Button button = new Button();
        button.fitContent = true;
        button.init();
        button.getLabel().setText(label);
        button.onAction.add(new EventListener() {
            public void onEvent(Event e) {
                closePanel();
                if (action != null) Platform.getInstance().mainThreadController.post(action);
            }
        });
        return button;
    }

    private void closePanel() {
        myApp.getAppView().getStage().removeChild(myPanel);
        myPanel = null;
        if (myIsPromoPending) {
            myIsPromoPending = false;
            openPromo();
        }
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
