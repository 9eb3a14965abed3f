/*
 * Passes events from one fixed source to every registered listener; addListener can also replay
 * chosen event types to just the new listener.
 */
package app.billing;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventDispatcher<EventSource, EventType> {
    /**
     * A copy-on-write set lets dispatch iterate while listeners are added, and the same listener
     * added twice is kept once.
     */
    public Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    public EventSource source;

    public interface Listener<EventSource, EventType> {
        void onEvent(EventSource source, EventType type);
    }

    public EventDispatcher(EventSource source) {
        this.source = source;
    }

    public void addListener(Listener<EventSource, EventType> listener, EventType... queryState) {
        listeners.add(listener);
        for (EventType et: queryState) {
            listener.onEvent(source, et);
        }
    }

    public void dispatch(EventType et) {
        for (Listener listener: listeners) {
            listener.onEvent(source, et);
        }
    }
}
