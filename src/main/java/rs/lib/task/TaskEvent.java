/*
 * A "finish" event whose data is the task that ended.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
	public TaskEvent(Object task) {
		super("finish", task);
	}
}
