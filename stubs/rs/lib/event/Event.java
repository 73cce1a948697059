// Stand-in for the engine's event object.
package rs.lib.event;

public class Event {
    public final String type;

    public Event(String type) {
        this.type = type;
    }
}
