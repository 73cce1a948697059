/*
 * doStart runs a named worker thread that builds the request URL, loads the JSON and reads its
 * "location" node. Any exception on the way is logged and kept as the error. The outcome is then
 * queued to the main thread, where it is put into the collection and stored before finish() is
 * called. Listeners that react to the finish therefore see the task's info and the collection in
 * step.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Platform;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task;

import yo.lib.model.server.YoServer;

/**
 * Loads a LocationInfo from the server's "location" answer ({"location": {...}}) on a worker
 * thread, puts it into LocationInfoCollection and finishes on the main thread. getInfo() stays null
 * on failure; getError() tells why.
 */
public class ServerLocationInfoLoadTask extends Task {
    private final ServerLocationInfoRequest myRequest;
    private LocationInfo myInfo;
    private Exception myError;

    public ServerLocationInfoLoadTask(ServerLocationInfoRequest request) {
        myRequest = request;
        myName = "ServerLocationInfoLoadTask " + request.locationId;
    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    public Exception getError() {
        return myError;
    }

    @Override
    protected void doStart() {
        // The server is looked up on the calling thread, before the worker starts.
        final YoServer server = YoServer.geti();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationInfo info = null;
                try {
                    // This is thrown inside the try, so a missing server ends as an error like any
                    // other failure, and the task still finishes.
                    if (server == null) throw new IllegalStateException("server address unknown");
                    JSONObject json = YoServer.loadJson(server.createRequestUrl("location", myRequest.locationId, null));
                    info = LocationInfo.fromJson(JsonUtil.getNode(json, "location"));
                    if (info == null) throw new IllegalStateException("location missing in the answer");
                } catch (Exception e) {
                    Log2.logException(e);
                    myError = e;
                }
                // The final copy lets the main-thread runnable capture the result, which is null
                // after a failure.
                final LocationInfo result = info;
                Platform.getInstance().mainThreadController.queue(new Runnable() {
                    @Override
                    public void run() {
                        // The info is put into the collection before finish(), so code run on
                        // completion can already look it up there.
                        if (result != null) LocationInfoCollection.geti().put(result);
                        myInfo = result;
                        finish();
                    }
                });
            }
        }, myName).start();
    }
}
