// Stand-in for the engine's thread hub: the queue of work handed between threads, run on the main thread.
package rs.lib.thread;

import rs.lib.Platform;

public class ThreadHub {
    private static final ThreadHub ourInstance = new ThreadHub();

    public static ThreadHub getInstance() {
        return ourInstance;
    }

    public RunQueue getQueue() {
        return Platform.getInstance().mainThreadController.getQueue();
    }
}
