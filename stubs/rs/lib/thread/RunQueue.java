// Stand-in for the engine's run queue: work posted to a thread runs in order; flush() runs what is pending at once.
package rs.lib.thread;

import java.util.LinkedList;

public class RunQueue {
    private final LinkedList<Runnable> myItems = new LinkedList<>();

    synchronized void add(Runnable runnable) {
        myItems.add(runnable);
    }

    /** Runs r unless flush() already ran it. */
    void run(Runnable r) {
        synchronized (this) {
            if (!myItems.remove(r)) return;
        }
        r.run();
    }

    public void flush() {
        while (true) {
            Runnable r;
            synchronized (this) {
                r = myItems.poll();
            }
            if (r == null) return;
            r.run();
        }
    }
}
