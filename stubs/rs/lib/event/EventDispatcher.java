// Stand-in for the engine's event dispatcher: calls each listener in the order added.
package rs.lib.event;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {
    private final CopyOnWriteArrayList<EventListener> myListeners = new CopyOnWriteArrayList<>();

    public void add(EventListener listener) {
        myListeners.addIfAbsent(listener);
    }

    public void remove(EventListener listener) {
        myListeners.remove(listener);
    }

    public void addListener(EventListener listener) {
        add(listener);
    }

    public void removeListener(EventListener listener) {
        remove(listener);
    }

    public void dispatch(Event e) {
        for (EventListener listener : myListeners) {
            listener.onEvent(e);
        }
    }
}
