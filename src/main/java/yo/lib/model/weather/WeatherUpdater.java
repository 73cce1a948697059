/*
 * Runs one repeating timer on the main looper: schedule cancels any pending tick and posts a new
 * one, at the cache's due time or after a retry interval. Each tick starts a load task unless one
 * is already running for the same request, in which case it checks again after the first retry
 * interval. Nothing runs until setRequest with a location id and setEnabled(true) have both been
 * called, in either order.
 */
package yo.lib.model.weather;

import android.os.Handler;
import android.os.Looper;

import rs.lib.task.TaskEvent;
import rs.lib.task.callback.OnFinishCallback;

/**
 * Keeps one request's weather fresh while enabled: it loads when the cached answer is due
 * (WeatherManager.getUpdateDelayMs) and, after a failed download, retries after the next of the
 * retry intervals (the last one repeats).
 */
public class WeatherUpdater {
    /**
     * Milliseconds: 30 s, 1 min and 5 min; the longer sets stretch up to 30 min for current
     * weather and 1 h for forecasts.
     */
    public static final long[] DEFAULT_RETRY_INTERVALS = {30 * 1000, 60 * 1000, 5 * 60 * 1000};
    public static final long[] LONG_CURRENT_RETRY_INTERVALS = {5 * 60 * 1000, 15 * 60 * 1000, 30 * 60 * 1000};
    public static final long[] LONG_FORECAST_RETRY_INTERVALS = {15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000};

    public String name;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private WeatherRequest myRequest;
    private boolean myIsEnabled;
    private long[] myRetryIntervals = DEFAULT_RETRY_INTERVALS;
    private int myRetryCount;

    private final Runnable myTick = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    public void setRequest(WeatherRequest request) {
        myRequest = request;
        myRetryCount = 0;
        schedule(-1);
    }

    public void setEnabled(boolean enabled) {
        myIsEnabled = enabled;
        schedule(-1);
    }

    public void setServerRetryIntervals(long[] intervals) {
        myRetryIntervals = intervals;
    }

    public void dispose() {
        myIsEnabled = false;
        myHandler.removeCallbacks(myTick);
    }

    /** delayMs < 0: when the cached answer is due. */
    private void schedule(long delayMs) {
        myHandler.removeCallbacks(myTick);
        // When disabled or without a request or location id, the pending tick is only cancelled.
        if (!myIsEnabled || myRequest == null || myRequest.locationId == null) return;
        // With nothing cached, or an answer already due, the delay is 0 and the load runs on the
        // next pass of the looper.
        if (delayMs < 0) delayMs = WeatherManager.geti().getUpdateDelayMs(myRequest.locationId, myRequest.requestId);
        myHandler.postDelayed(myTick, delayMs);
    }

    private void load() {
        final WeatherRequest request = myRequest;
        if (WeatherManager.geti().findLoadTask(request.locationId, request.requestId) != null) {
            schedule(myRetryIntervals[0]);
            return;
        }
        final WeatherLoadTask task = new WeatherLoadTask(request);
        task.setName(task.getName() + ", from WeatherUpdater " + name);
        task.onFinishCallback = new OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent e) {
                // Results for a request replaced meanwhile are ignored, so they cannot reschedule
                // the new one.
                if (request != myRequest) return;
                if (task.getError() == null) {
                    myRetryCount = 0;
                    schedule(-1);
                } else {
                    // With the default intervals, failures wait 30 s, then 1 min, then 5 min for
                    // each further failure; a success resets the count.
                    schedule(myRetryIntervals[Math.min(myRetryCount++, myRetryIntervals.length - 1)]);
                }
            }
        };
        task.start();
    }
}
