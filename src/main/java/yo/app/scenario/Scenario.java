/*
 * Base for scripted demo sequences driven by a ticker. start pauses play, runs the subclass's
 * prepare, and then waits through several main-thread posts before it records startTime and
 * resumes play. A subclass that calls startWithSeason chains landscape selection, season
 * application, landscape season loading and video capture setup. Each link waits on a finish
 * signal while its work is still in progress, and the chain ends by calling begin.
 */
package yo.app.scenario;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.Platform;
import rs.lib.script.TickerScript;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;

import yo.app.AppController;
import yo.app.model.LocationModels;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

/*
 * Scripted sequence of actions over model and view
 */
public class Scenario extends TickerScript {
    private String seasonId;
    protected float startTime;
    /**
     * One listener is kept as a field so the same instance can be added to the landscape selection
     * task and runs applySeason when that task finishes.
     */
    private EventListener finishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            applySeason();
        }

    };
    protected ScenarioManager controller;

    public Scenario(ScenarioManager controller) {
        this.controller = controller;
    }

    @Override
    public void start() {
        super.start();
        setPlay(false);
        prepare();


        // let several frames pass before playing
        final ThreadController dispatcher = Platform.getInstance().mainThreadController;
        // startTime and setPlay(true) run only in the innermost of five nested posts. Invalidation
        // is requested both before the first post and inside it.
        dispatcher.invalidate();

        dispatcher.post(new Runnable() {
            public void run() {
                dispatcher.invalidate();

                dispatcher.post(new Runnable() {
                    public void run() {
                        dispatcher.post(new Runnable() {
                            public void run() {

                                dispatcher.post(new Runnable() {
                                    public void run() {
                                        dispatcher.post(new Runnable() {
                                            public void run() {
                                                startTime = System.currentTimeMillis();
                                                setPlay(true);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    protected void prepare() {
    }

    protected void startWithSeason(String landscapeId, String id) {
        AppController app = this.controller.getApp();
        // seasonId is stored before the selection starts, because applySeason may run later from
        // finishListener and reads it then.
        this.seasonId = id;
        if (landscapeId != null) {
            Task t = app.selectLandscape(landscapeId, true);
            // A null or finished task means there is nothing to wait for, so the season is applied at once.
            if (t != null && !t.isFinished()) {
                t.onFinishSignal.add(this.finishListener);
            } else applySeason();
        } else applySeason();
    }

    private void applySeason() {
        AppController app = this.controller.getApp();
        if (this.seasonId != null) {
            LocationModels models = app.getModel();
            MomentModel model = models.getModel();

            // With a null seasonId the day's season is left as it was, and only the stage model is
            // re-applied.
            model.day.setDebugSeasonId(this.seasonId);
        }
        YoStage stage = app.getAppView().stageView.yoStage;
        stage.getStageModel().apply();

        final Landscape landscape = stage.getLandscape();
        // While the landscape is still loading its season, capture waits for onSeasonLoadFinish.
        // The one-shot listener removes itself, so later season loads do not start capture again.
        if (landscape.isSeasonLoading()) {
            landscape.onSeasonLoadFinish.add(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    landscape.onSeasonLoadFinish.remove(this);
                    startCapture();
                }

            });
        } else startCapture();
    }

    private void startCapture() {
        AppController app = this.controller.getApp();
        YoStage stage = app.getAppView().stageView.yoStage;

        Landscape landscape = stage.getLandscape();
        // Capture is set up with the "daySwipe" id before begin lets the subclass start its steps.
        landscape.setupVideoCapture("daySwipe");

        this.begin();
    }

    protected void begin() {
    }

}
