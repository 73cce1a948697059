// Stand-in for the engine's change event, carrying the delta of what changed.
package rs.lib.event;

public class ChangeEvent extends Event {
    public final Object delta;

    public ChangeEvent(String type, Object delta) {
        super(type);
        this.delta = delta;
    }
}
