// Stand-in for the engine's event carrying a data object.
package rs.lib.event;

public class DataEvent extends Event {
    public final Object data;

    public DataEvent(String type, Object data) {
        super(type);
        this.data = data;
    }
}
