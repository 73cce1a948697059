package yo.lib.model.location.geo;

import android.os.Handler;
import android.os.Looper;

import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.callback.OnFinishCallback;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;

/**
 * Finds the device's place through a GeoLocationMonitor. It finishes on the main thread with
 * locationInfo set, or null and an error.
 */
public class GeoLocationRequestTask extends Task {
    public LocationInfo locationInfo;
    /** The request fails when no answer has come by then; 0 waits as long as it takes. */
    public long timeoutMs;
    private final GeoLocationMonitor myMonitor;

    public GeoLocationRequestTask(GeoLocationMonitor monitor) {
        myMonitor = monitor;
    }

    @Override
    protected void doStart() {
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(myMonitor.createRequest());
        task.onFinishCallback = new OnFinishCallback() {
            public void onFinish(TaskEvent event) {
                if (isFinished()) return;
                locationInfo = task.getInfo();
                if (locationInfo == null) errorFinish(task.getError());
                else finish();
            }
        };
        task.start();
        if (timeoutMs > 0 && !isFinished()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (!isFinished()) errorFinish(new Exception("Geo location timeout"));
                }
            }, timeoutMs);
        }
    }
}
