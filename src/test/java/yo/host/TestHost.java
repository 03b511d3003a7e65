package yo.host;

import java.lang.reflect.Field;

import yo.host.model.options.HostOptions;

/**
 * The app as tests start it: each start, the first of a test and every restart(), begins with no
 * options object, as a new process would.
 */
public class TestHost extends Host {
	@Override
	public void onCreate() {
		try {
			Field field = HostOptions.class.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
