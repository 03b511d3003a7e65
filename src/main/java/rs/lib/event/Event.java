/*
 * A type string and a payload, both fixed at construction.
 */
package rs.lib.event;

public class Event {
	public final String type;
	public final Object data;

	public Event(String type, Object data) {
		this.type = type;
		this.data = data;
	}
}
