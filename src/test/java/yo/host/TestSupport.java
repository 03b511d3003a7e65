package yo.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import yo.host.model.options.HostOptions;

/**
 * Runs the app's main thread and its saves, restarts it, and reads its options file.
 */
public class TestSupport {
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread until HostOptions has no save running.
	 */
	public static void finishSaves() throws Exception {
		Field saveTask = HostOptions.class.getDeclaredField("saveTask");
		saveTask.setAccessible(true);
		for (int i = 0; i < 500; i++) {
			idle();
			if (saveTask.get(HostOptions.getInstance()) == null) return;
			Thread.sleep(10);
		}
		throw new AssertionError("save did not finish");
	}

	/**
	 * Saves, then starts the app anew as a new process would (TestHost drops the options object).
	 */
	public static void restart() throws Exception {
		finishSaves();
		Host.geti().onCreate();
	}

	public static File optionsFile() {
		return new File(Host.geti().getFilesDir(), "options.json");
	}

	public static JSONObject readOptions() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(optionsFile().toPath()), "UTF-8"));
	}

	/**
	 * Starts the app anew with only the given file in place of the options file.
	 */
	public static void startWith(String fileName, String text) throws Exception {
		finishSaves();
		optionsFile().delete();
		Files.write(new File(Host.geti().getFilesDir(), fileName).toPath(), text.getBytes("UTF-8"));
		Host.geti().onCreate();
	}
}
