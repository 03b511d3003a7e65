package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import rs.lib.util.RsUtil;

/**
 * The landscapes offered for every location, and the default landscape that locations without
 * their own follow. apply() tells onChange of the changes made since the last apply().
 */
public class FavoriteLandscapes {
	public static final String FALLBACK_ID = "com.yowindow.village";

	public final Signal onChange = new Signal();
	private final ArrayList<String> ids = new ArrayList<>();
	private String defaultId;
	private boolean changed;

	public void clear() {
		ids.clear();
		changed = true;
	}

	public void add(String id) {
		if (ids.contains(id)) return;
		ids.add(id);
		changed = true;
	}

	public List<String> getIds() {
		return ids;
	}

	public String getDefaultId() {
		return defaultId;
	}

	public void setDefaultId(String id) {
		if (RsUtil.equal(defaultId, id)) return;
		defaultId = id;
		changed = true;
	}

	/**
	 * The default landscape, else the bundled village.
	 */
	public String resolveDefaultId() {
		return defaultId != null ? defaultId : FALLBACK_ID;
	}

	public void apply() {
		if (!changed) return;
		changed = false;
		onChange.dispatch(this);
	}
}
