package rs.lib.json;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rs.lib.RsLog;
import rs.lib.event.Signal;
import rs.lib.task.ResultTask;
import rs.lib.task.TaskEvent;

/**
 * Writes the JSON to a file off the main thread. The previous file stays as path + ".oldFile" until
 * the new one is complete; onFinishSignal is dispatched on the main thread.
 */
public class JsonSaveTask extends ResultTask<Void> {
	public final Signal onFinishSignal = new Signal();
	private final String path;
	private final String text;

	public JsonSaveTask(String path, JSONObject data) {
		this.path = path;
		// The text is taken now, on the calling thread, so later changes to the data can't tear it.
		this.text = data.toString();
	}

	@Override
	protected void doRun() {
		File file = new File(path);
		File oldFile = new File(path + ".oldFile");
		if (file.exists()) {
			oldFile.delete();
			file.renameTo(oldFile);
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
				out.getFD().sync();
			} finally {
				out.close();
			}
			oldFile.delete();
			RsLog.log("JsonSaveTask, written " + path);
		} catch (IOException e) {
			RsLog.logException(e);
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		onFinishSignal.dispatch(this);
	}
}
