package yo.host.control;

import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.callback.OnFinishCallback;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * Moves a stage to another location: its model's location takes the id, and the location's
 * landscape is loaded and shown. A landscape that fails leaves the sky alone, with the error on
 * the stage. The info of a place not known yet is loaded from the server first; when that fails,
 * the task ends with the error and the stage stays where it was.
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
        String resolvedId = Host.getInstance().getHostManager().getLocationManager().resolveId(myLocationId);
        if (LocationInfoCollection.geti().get(resolvedId) != null) {
            selectLocation();
            return;
        }
        final ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(resolvedId));
        infoTask.onFinishCallback = new OnFinishCallback() {
            public void onFinish(TaskEvent event) {
                if (isCancelled()) return;
                if (infoTask.getError() != null) errorFinish(infoTask.getError());
                else selectLocation();
            }
        };
        infoTask.start();
    }

    private void selectLocation() {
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
