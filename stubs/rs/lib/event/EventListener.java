// Stand-in for the engine's event listener.
package rs.lib.event;

public interface EventListener {
    void onEvent(Event e);
}
