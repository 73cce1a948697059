package yo.lib.model.weather;

import java.util.HashMap;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Platform;
import rs.lib.task.Task;

import yo.lib.model.server.YoServer;

/**
 * Downloads one weather answer on a worker thread. Back on the main thread the WeatherManager stores
 * it in the cache (or records the error) before the task finishes. Without ignoreLocalCache and
 * force, a cached answer that is not due yet is kept and nothing is downloaded.
 * Provider and station go to the server as the parameters "provider" and "station".
 */
public class WeatherLoadTask extends Task {
    private final WeatherRequest myRequest;
    private JSONObject myJson;
    private Exception myError;
    private String myUrl;
    private boolean myForce;

    public WeatherLoadTask(WeatherRequest request) {
        myRequest = request;
        myName = "WeatherLoadTask " + request.locationId + "/" + request.requestId;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    /** The whole answer, null on failure. */
    public JSONObject getJson() {
        return myJson;
    }

    public Exception getError() {
        return myError;
    }

    public String getUrl() {
        return myUrl;
    }

    public void setForce(boolean force) {
        myForce = force;
    }

    @Override
    protected void doStart() {
        final WeatherManager manager = WeatherManager.geti();
        if (!myRequest.getIgnoreLocalCache() && !myForce && !manager.isUpdateDue(myRequest.locationId, myRequest.requestId)) {
            finish();
            return;
        }
        manager.onTaskLaunch(this);
        YoServer server = YoServer.geti();
        HashMap<String, String> params = new HashMap<>(myRequest.params);
        params.put("provider", myRequest.providerId);
        params.put("station", myRequest.stationId);
        myUrl = server == null ? null : server.createRequestUrl(myRequest.requestId, myRequest.locationId, params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (myUrl == null) throw new IllegalStateException("server address unknown");
                    myJson = YoServer.loadJson(myUrl);
                } catch (Exception e) {
                    Log2.log("WeatherLoadTask: " + e);
                    myError = e;
                }
                Platform.getInstance().mainThreadController.queue(new Runnable() {
                    @Override
                    public void run() {
                        manager.onTaskFinish(WeatherLoadTask.this);
                        finish();
                    }
                });
            }
        }, myName).start();
    }
}
