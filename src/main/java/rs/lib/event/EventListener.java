/*
 * The callback a Signal calls with each Event it dispatches.
 */
package rs.lib.event;

public interface EventListener {
	void onEvent(Event event);
}
