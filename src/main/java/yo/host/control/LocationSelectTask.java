package yo.host.control;

import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.callback.OnFinishCallback;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * Moves a stage to another location: its model's location takes the id, and the location's
 * landscape is loaded and shown. A landscape that fails leaves the sky alone, with the error on
 * the stage.
 */
public class LocationSelectTask extends Task {
    private final YoStage myStage;
    private final String myLocationId;
    private LandscapeLoadTask myLandscapeTask;

    public LocationSelectTask(YoStage stage, String locationId) {
        myStage = stage;
        myLocationId = locationId;
    }

    public String getLocationId() {
        return myLocationId;
    }

    @Override
    protected void doStart() {
        Location location = myStage.getStageModel().momentModel.location;
        location.setLocationId(myLocationId);
        String landscape = Host.getInstance().getHostManager().getLandscapeForLocation(myLocationId);
        myLandscapeTask = Host.getInstance().createLandscapeLoadTask(myStage, landscape);
        myLandscapeTask.onFinishCallback = new OnFinishCallback() {
            public void onFinish(TaskEvent event) {
                if (isCancelled()) return;
                Exception error = myLandscapeTask.getError();
                myStage.selectLandscape(error == null ? myLandscapeTask.landscape : null);
                myStage.setLandscapeError(error);
                finish();
            }
        };
        myLandscapeTask.start();
    }

    @Override
    public void cancel() {
        if (myLandscapeTask != null) myLandscapeTask.cancel();
        super.cancel();
    }
}
