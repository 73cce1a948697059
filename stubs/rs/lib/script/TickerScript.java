// Stand-in for the engine's ticker script: a script whose onTick() runs on each frame of its ticker while it plays.
package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

public class TickerScript extends Script {
    /** Ticks on the main looper from start() until the script ends. */
    protected final Ticker ticker = new Ticker();
    private boolean myIsPlay = true;
    private final EventListener myTickListener = new EventListener() {
        public void onEvent(Event e) {
            if (myIsPlay) onTick(e);
        }
    };

    @Override
    public void start() {
        ticker.onTick.add(myTickListener);
        ticker.start();
        super.start();
    }

    @Override
    public void finish() {
        ticker.stop();
        ticker.onTick.remove(myTickListener);
        super.finish();
    }

    /** While not playing, the frames pass without onTick(). */
    public void setPlay(boolean play) {
        myIsPlay = play;
    }

    protected void onTick(Event e) {
    }
}
