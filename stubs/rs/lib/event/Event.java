// Stand-in for the engine's event object.
package rs.lib.event;

public class Event {
    public final String type;

    public Event(String type) {
        this.type = type;
    }

    /** The second argument is the event's payload; this base event does not keep it. */
    public Event(String type, Object data) {
        this(type);
    }
}
