/*
 * Subclasses implement doRun and may override doFinish; setResult stores a typed value for
 * getResult. RsSystem must exist before start() is called.
 */
package rs.lib.task;

import android.os.Handler;

import rs.lib.RsSystem;

/**
 * start() runs doRun() off the main thread, then doFinish() on it.
 */
public abstract class ResultTask<T> {
	private T result;

	public void start() {
		final Handler mainHandler = new Handler(RsSystem.geti().mainThread);
		new Thread(new Runnable() {
			@Override
			public void run() {
				doRun();
				// Posted only after doRun returns, so doFinish sees the finished work; an
				// exception thrown in doRun ends the thread before this post, so doFinish never
				// runs.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						doFinish(new TaskEvent(ResultTask.this));
					}
				});
			}
		}).start();
	}

	protected abstract void doRun();

	protected void doFinish(TaskEvent event) {
	}

	public void setResult(T result) {
		this.result = result;
	}

	public T getResult() {
		return result;
	}
}
