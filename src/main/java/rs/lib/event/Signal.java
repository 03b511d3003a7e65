package rs.lib.event;

import java.util.ArrayList;

/**
 * A list of listeners called in order; a listener may add or remove listeners while it is called.
 */
public class Signal {
	private final ArrayList<EventListener> listeners = new ArrayList<>();

	public void add(EventListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void remove(EventListener listener) {
		listeners.remove(listener);
	}

	public void removeAll() {
		listeners.clear();
	}

	public void dispatch(Object data) {
		Event event = new Event("signal", data);
		for (EventListener listener : new ArrayList<>(listeners)) {
			if (listeners.contains(listener)) listener.onEvent(event);
		}
	}
}
