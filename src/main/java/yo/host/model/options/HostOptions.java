/*
 * Stores the host app's settings as one JSON tree, copying each section into the live models on
 * load and back out when those models change. load() reads the text from an asset or from
 * filePath, with filePath + ".oldFile" as a fallback. readAll() then pushes each section into the
 * location, unit, favorite, widget, landscape and weather models, with built-in defaults where a
 * section is missing. Listeners attached by addListeners() rewrite the sections whose models
 * changed and call invalidate(). doValidate() then refreshes the sections that have no listener
 * and saves. Saving runs one JsonSaveTask at a time, with at most one more queued, and nearly
 * every entry point throws off the main thread.
 */
package yo.host.model.options;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsConfig;
import rs.lib.RsLog;
import rs.lib.RsSystem;
import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.util.RsUtil;
import rs.lib.util.UriUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;
import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.skyeraser.files.ImageFileFactory;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.widget.WidgetManager;

/**
 * getData() is the single in-memory tree that every read and write method below edits section by
 * section, and the save tasks are handed that tree.
 */
public class HostOptions extends rs.lib.json.JsonModel {
	/**
	 * Assigned only by getInstance() after construction, so the constructor's check fires only for
	 * constructions made after the singleton exists.
	 */
	private static HostOptions instance;
	/**
	 * Non-null exactly while a save task runs; save() uses it as the busy flag and
	 * saveFinishListener clears it.
	 */
	private rs.lib.json.JsonSaveTask saveTask;
	/**
	 * Collapses any number of save() calls made during a running task into one follow-up save.
	 */
	private boolean savePending;

	/**
	 * Detaches itself and clears saveTask, then starts a new task only if a save was requested
	 * meanwhile. For example, three save() calls during one task yield exactly one follow-up task,
	 * not three.
	 */
	private rs.lib.event.EventListener saveFinishListener = new rs.lib.event.EventListener() {
		@MainThread
		@Override
		public void onEvent(rs.lib.event.Event e) {
			saveTask.onFinishSignal.remove(saveFinishListener);
			saveTask = null;
			if (!savePending) return;
			savePending = false;
            // getData() is taken at this point, so the follow-up writes every change made while
            // the previous task was running.
            saveTask = new rs.lib.json.JsonSaveTask(filePath, getData());
            saveTask.onFinishSignal.add(saveFinishListener);
            saveTask.start();
		}
	};

	/**
	 * A location manager change can alter both the favorite/recent lists and which locations are
	 * collected, so both sections are rebuilt before invalidate() schedules a save.
	 */
	private rs.lib.event.EventListener locationChangeListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			// The JSON tree and save state are edited without synchronization, so an event from
			// any other thread fails fast instead of racing.
			if (RsSystem.geti().mainThread.getThread() != Thread.currentThread()) {
				throw new RuntimeException("Not a main thread");
			}
			getMainInstance().writeLocationManager();
			getMainInstance().writeLocations();
			getMainInstance().invalidate();
		}
	};

    /**
     * Only the location infos changed here, so only the "locations" section is rebuilt.
     */
    private rs.lib.event.EventListener locationCollectionListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            if (RsSystem.geti().mainThread.getThread() != Thread.currentThread()) {
                throw new RuntimeException("Not a main thread");
            }

            getMainInstance().writeLocations();
            getMainInstance().invalidate();
        }
    };

    /**
     * Local landscape changes rewrite the "landscapes" section, which holds both the default id
     * and the whole landscape info collection.
     */
    private rs.lib.event.EventListener landscapeChangeListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            if (RsSystem.geti().mainThread.getThread() != Thread.currentThread()) {
                throw new RuntimeException("Not a main thread");
            }

            getMainInstance().writeFavoriteLandscapes();
            getMainInstance().invalidate();
        }
    };

    /**
     * Favorite changes share the "landscapes" section with the collection, so the same writer
     * serves both listeners.
     */
    private rs.lib.event.EventListener favoriteLandscapesListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            if (RsSystem.geti().mainThread.getThread() != Thread.currentThread()) {
                throw new RuntimeException("Not a main thread");
            }

            getMainInstance().writeFavoriteLandscapes();
            getMainInstance().invalidate();
        }
    };

	/**
	 * Must be set before load(), which throws without it. save() logs and skips when it is null.
	 * Saves always go here, even when assetPath supplied the loaded data.
	 */
	public String filePath = null;
	/**
	 * When non-null, load() reads its JSON from the app assets and never touches filePath or its
	 * ".oldFile" copy.
	 */
	public String assetPath = null;

	/**
	 * A duplicate construction is only logged; the object is still built and does not replace the
	 * singleton.
	 */
	public HostOptions() {
		if (instance != null) {
			RsLog.error("Options already created");
		}
	}

	/**
	 * Runs when the model is invalidated: the settings sections that have no change listener are
	 * refreshed first so the saved file matches the live unit system, widgets and weather providers.
	 */
	@MainThread
	@Override
	protected void doValidate() {
		if (Thread.currentThread() != RsSystem.geti().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		// The settings sections are written before save() so the tree passed to the save task
		// already carries them.
		writeSettingsSections();
		save();
	}

	/**
	 * Writes are single-flight: a call made while a task runs only sets savePending, and
	 * saveFinishListener starts the queued save.
	 */
	@MainThread
	private void save() {
		RsLog.log("Options.save()");
		if (Thread.currentThread() != RsSystem.geti().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (filePath == null) {
			RsLog.error("Options.save(), path missing, skipped");
			return;
		}

		// Starting a second task here would run two writes of the same file at once, so the
		// request is deferred instead.
		if (saveTask != null) {
			RsLog.log("Options.save(), Attemt to save while saving");
			savePending = true;
			return;
		}

        saveTask = new rs.lib.json.JsonSaveTask(filePath, getData());
		saveTask.onFinishSignal.add(saveFinishListener);
		saveTask.start();
	}

	/**
	 * Returns null on every path shown. Read and parse failures are logged and leave json null, so
	 * the defaults in readAll() take over rather than load() failing. Exceptions from readAll()
	 * still propagate.
	 */
	public Error load() {
		if (Thread.currentThread() != RsSystem.geti().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (filePath == null) throw new RuntimeException("Options.load(), path missing, skipped");

		JSONObject json = null;
		
		// The asset text is decoded as UTF-8. A parse error only prints a stack trace, so json
		// stays null and defaults apply.
		if (assetPath != null) {
			InputStream stream = null;
			try {
				stream = RsSystem.geti().getAssets().open(assetPath);
				int size = stream.available();
				byte[] buffer = new byte[size];
				stream.read(buffer);
				String text = new String(buffer, "UTF-8");
				try {
					json = new JSONObject(text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				RsLog.logException(e);
			}
		} else {
			File file = new File(filePath);
			// If the main file is missing, a file at filePath + ".oldFile" is read instead. If
			// neither exists, nothing is parsed and every section falls back to its default.
			if (!file.exists()) {
				File otherFile = new File(filePath + ".oldFile");
				if (otherFile.exists()) {
					file = otherFile;
				}
			}
			if (file.exists()) {
				String text = null;
				try {
					FileReader reader = new FileReader(file);
					// The buffer is sized from file.length(), so one read call fills it with the
					// whole file's characters.
					char[] buffer = new char[(int) file.length()];
					reader.read(buffer);
					text = new String(buffer);
					reader.close();
				} catch (FileNotFoundException e) {
					// Debug builds crash on read errors; other builds log them and continue with
					// text still null.
					if (RsLog.isDebug) throw new RuntimeException(e);
					RsLog.logException(e);
				} catch (IOException e) {
					if (RsLog.isDebug) throw new RuntimeException(e);
					RsLog.logException(e);
				}

				// An empty file is severe but not fatal outside debug runs (and always non-fatal
				// while testing); json stays null so defaults are used.
				if ("".equals(text)) {
					if ((RsLog.isDebug) && (!RsLog.isTesting))
						throw new RuntimeException("Options, text is \"\"\n");
					RsLog.severe("Options, text is \"\"\n");
				} else {
					try {
						json = new JSONObject(text);
					} catch (NullPointerException e) {
						RsLog.severeWithText("Options read NPE", text);
					} catch (JSONException e) {
						RsLog.logException(e);
						RsLog.severeWithText("Options read, jsonException", text);
					}
				}
			}
		}

		// readAll() runs whether or not anything was parsed. migrateWeatherProviders() follows
		// readAll() so the provider ids it moves overwrite whatever readWeather() restored from
		// the "weather" section.
		if (json != null) setData(json);
		readAll();
		migrateWeatherProviders();

		apply();

		return null;
	}

	private void migrateWeatherProviders() {
        moveProviderIdsToWeather();
	}

    /**
	 * Moves weather provider ids from the geo location info to the weather manager, if present.
	 */
	private void moveProviderIdsToWeather() {
		// Runs after readLocationManager() has filled the geo location info. Each provider id
		// found there is handed to WeatherManager and cleared at its source, so the move happens
		// once.
		WeatherManager wm = WeatherManager.geti();
		HostModel hm = Host.geti().getModel();
		GeoLocationInfo glo = hm.getLocationManager().getGeoLocationInfo();
		String id;
		boolean moved = false;
		id = glo.getCurrentProviderId();
		if (id != null) {
			wm.setCurrentProviderId(id);
			glo.setCurrentProviderId(null);
			moved = true;
		}
		id = glo.getForecastProviderId();
		if (id != null) {
			wm.setForecastProviderId(id);
			glo.setForecastProviderId(null);
			moved = true;
		}
		// The cleared geo location info is written back and saved, or the file would keep the ids.
		if (moved) {
			writeLocationManager();
			invalidate();
		}
	}

	/**
	 * Until this runs, model changes never reach the JSON tree. Each listener rewrites its own
	 * sections and then calls invalidate().
	 */
	public void addListeners() {
		Host.geti().getModel().getLocationManager().onChange.add(locationChangeListener);
		LocationInfoCollection.geti().onChange.add(locationCollectionListener);
        LandscapeInfoCollection.geti().onLocalChange.add(landscapeChangeListener);
		Host.geti().getModel().getFavoriteLandscapes().onChange.add(favoriteLandscapesListener);
	}

	/**
	 * Locations are read before the location manager, and favorite landscapes (which register the
	 * bundled infos) before the stored landscape infos. Any JSONException aborts load() as a
	 * RuntimeException.
	 */
	private void readAll() {
		try {
			readLocations();
			readUnitSystem();
			readLocationManager();
			readFavoriteLandscapes();
			readWidgets();
			readLandscapes();
			readWeather();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike readAll(), a JSONException here is only logged, so save() still runs with whatever
	 * sections were written.
	 */
	private void writeSettingsSections() {
		try {
			writeUnitSystem();
			writeWidgets();
			writeWeather();
		} catch (JSONException e) {
			RsLog.error(rs.lib.util.RsUtil.getStackTrace(e));
		}
	}

	/**
	 * Reads the "locations/location" array, or a built-in demo list when that path is absent. Each
	 * entry's server id is normalized and matched against LocationInfoCollection. Existing infos
	 * are updated in place; new ones are added only if readJson succeeds.
	 */
	private void readLocations() throws JSONException {
		JSONArray array = JsonUtil.findArray(getData(), "locations/location");
		if (array == null) {
			JSONObject jo = new JSONObject("{\n" + "\t\t\"location\" :[\n"
					+ "\t\t{\n"
                    + "         \"landscape\": \"com.yowindow.town\",\n"
                    + "\t\t  \"demo\": \"true\",\n"
                    + "         \"server\": {\n"
					+ "             \"id\": \"gn:3067696\",\n"
					+ "             \"name\": \"Prague\",\n"
					+ "             \"path\": \"3077311/3067695/3067696\",\n"
					+ "             \"latitude\": \"50.09\",\n"
					+ "             \"longitude\": \"14.42\",\n"
					+ "             \"e_time_zone\": \"2:00\",\n"
                    + "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n"
					+ "             \"icao_id\": \"LKKB\",\n"
					+ "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n"
					+ "            }\n"
					+ "        },\n"
					+ "        {\n"
                    + "\t\t     demo: \"true\",\n"
					+ "            server: {\n"
					+ "\"icao_distance\": \"1.82548\",\n"
					+ "\"id\": \"5128581\",\n"
					+ "\"latitude\": \"40.71\",\n"
					+ "\"longitude\": \"-74.01\",\n"
					+ "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n"
					+ "\"p\": \"8175133\",\n"
					+ "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n"
					+ "\"elevation\": \"57\",\n"
					+ "\"e_time_zone\": \"-5:00\",\n"
					+ "\"path\": \"6252001/5128638/5128581\",\n"
					+ "\"landscapes\": {\n"
					+ "\"l\": [\n"
					+ "{\n"
					+ "\"id\": \"640\",\n"
					+ "\"name\": \"Empire State Building\",\n"
					+ "\"v\": \"9\",\n"
					+ "\"geoname_id\": \"5128581\"\n"
					+ "},\n"
					+ "{\n"
					+ "\"id\": \"150\",\n"
					+ "\"name\": \"Liberty Statue\",\n"
					+ "\"geoname_id\": \"5128581\"\n"
					+ "},\n"
					+ "{\n"
					+ "\"id\": \"203\",\n"
					+ "\"name\": \"Lower Manhattan\",\n"
					+ "\"geoname_id\": \"5128581\"\n"
					+ "},\n"
					+ "{\n"
					+ "\"geoname_id\": \"5128581\",\n"
					+ "\"name\": \"New York skyline\",\n"
					+ "\"id\": \"204\"\n"
					+ "},\n"
					+ "{\n"
					+ "\"id\": \"210\",\n"
					+ "\"name\": \"Brooklyn Bridge\",\n"
					+ "\"geoname_id\": \"5128581\"\n"
					+ "},\n"
					+ "{\n"
					+ "\"id\": \"147\",\n"
					+ "\"name\": \"Chrysler Building\",\n"
					+ "\"geoname_id\": \"5128581\"\n"
					+ "}\n"
					+ "]\n"
					+ "},\n"
					+ "\"country_name\": \"United States\",\n"
					+ "\"icao_name\": \"MANHATTAN/DWNTWN\",\n"
					+ "\"name\": \"New York\",\n"
					+ "\"icao_id\": \"KJRB\"\n"
					+ "}\n"
					+ "\t\t  },\n"
					+ "         {\n"
					+ "             \"landscape\": \"com.yowindow.valley\",\n"
                    + "\t\t      \"demo\": \"true\",\n"
                    + "             \"server\": {\n"
                    + "                 \"id\": \"gn:2775220\",\n"
                    + "                 \"name\": \"Innsbruck\",\n"
                    + "                 \"path\": \"2782113/2763586/2775220\",\n"
                    + "                 \"latitude\": \"47.26\",\n"
                    + "                 \"longitude\": \"11.39\",\n"
                    + "                 \"e_time_zone\": \"2:00\",\n"
                    + "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n"
                    + "                 \"icao_id\": \"LOWI\",\n"
                    + "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n"
                    + "                 \"currentProviderId\": \"metar\",\n"
                    + "                 \"forecastProviderId\": \"yrno\"\n"
                    + "             }\n"
					+ "         },\n"
					+ "\n"
                    + "\n"
					+ "        {\n"
					+ "            \"landscape\": \"com.yowindow.oriental\",\n"
                    + "\t\t     \"demo\": \"true\",\n"
                    + "\t\t    \"server\": {\n"
                    + "                \"id\": \"gn:1850147\",\n"
                    + "                \"name\": \"Tokyo\",\n"
                    + "                \"path\": \"1861060/1850144/1850147\",\n"
                    + "                \"latitude\": \"35.61\",\n"
                    + "                \"longitude\": \"139.58\",\n"
                    + "                \"e_time_zone\": \"9:00\",\n"
                    + "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n"
                    + "                \"icao\": \"RJTT\",\n"
                    + "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n"
                    + "            }\n"
					+ "        },\n"
					+ "        {\n"
					+ "            \"landscape\": \"com.yowindow.seaside\",\n"
                    + "\t\t     \"demo\": \"true\",\n"
                    + "\t\t    \"server\": {\n"
                    + "                \"id\": \"gn:5368361\",\n"
                    + "                \"name\": \"Los Angeles\",\n"
                    + "                \"path\": \"6252001/5332921/5368361\",\n"
                    + "                \"latitude\": \"34.05\",\n"
                    + "                \"longitude\": \"-118.24\",\n"
                    + "                \"e_time_zone\": \"-8:00\",\n"
                    + "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n"
                    + "                \"icao\": \"KCQT\",\n"
                    + "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n"
                    + "            }\n"
					+ "        },\n"
					+ "        {\n"
				    + "\t\t     \"demo\": \"true\",\n"
                    + "\t\t    \"server\": {\n"
					+ "                \"id\": \"gn:2643743\",\n"
					+ "                \"name\": \"London\",\n"
					+ "                \"path\": \"2635167/6269131/2643743\",\n"
					+ "                \"latitude\": \"51.51\",\n"
					+ "                \"longitude\": \"-0.13\",\n"
					+ "                \"e_time_zone\": \"0:00\",\n"
					+ "                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n"
					+ "                \"icao\": \"EGRB\",\n"
					+ "                \"e_digest\": \"48d9ed409545983960adac54f78c8802_00:00\",\n"
					+ "landscapes: {\n"
					+ "l: [\n"
					+ "{\n"
					+ "id: \"558\",\n"
					+ "v: \"2\",\n"
					+ "name: \"Parliament\",\n"
					+ "geoname_id: \"2643743\"\n"
					+ "},\n"
					+ "{\n"
					+ "name: \"Saint Paul Cathedral\",\n"
					+ "v: \"2\",\n"
					+ "geoname_id: \"2643743\",\n"
					+ "id: \"504\"\n"
					+ "},\n"
					+ "{\n"
					+ "name: \"Tower Bridge\",\n"
					+ "v: \"2\",\n"
					+ "geoname_id: \"2643743\",\n"
					+ "id: \"506\"\n"
					+ "},\n"
					+ "{\n"
					+ "id: \"505\",\n"
					+ "name: \"Tower\",\n"
					+ "geoname_id: \"2643743\"\n"
					+ "},\n"
					+ "{\n"
					+ "name: \"London skyline\",\n"
					+ "geoname_id: \"2643743\",\n"
					+ "id: \"502\"\n"
					+ "},\n"
					+ "{\n"
					+ "id: \"501\",\n"
					+ "name: \"Buckingham Palace\",\n"
					+ "geoname_id: \"2643743\"\n"
					+ "}\n"
					+ "]\n"
					+ "}\n"
					+ "            }\n"
					+ "       }\n"
                    + "\t    ]\n"
                    + "       }");
			// The demo JSON wraps its entries in a "location" array, the same shape the stored
			// path ends in.
			array = jo.getJSONArray("location");
		}
		// Records whether the stored or demo array already held the id checked below, so that
		// location is added at most once here.
		boolean containsOxford = false;
		for (int i = 0; i < array.length(); i++) {
			JSONObject jo = array.getJSONObject(i);
			JSONObject server = JsonUtil.getNode(jo, "server", false);
            String locationId = JsonUtil.getAttribute(server, "id");
            // Normalizing makes differently written forms of the same id map to one collection
            // key.
            locationId = LocationUtil.normalizeId(locationId);
			if (RsUtil.equal(locationId, "gn:2640729")) {
				containsOxford = true;
			}
			LocationInfo li = LocationInfoCollection.geti().get(locationId);
			boolean isNew = false;
			if (li == null) {
				isNew = true;
				li = new LocationInfo(null);
			}
			boolean ok = li.readJson(jo);
			// A new info whose readJson fails is dropped. An existing info is kept even if the
			// read fails.
			if (isNew && ok) {
				LocationInfoCollection.geti().put(li);
			}
		}
		// Added even to files that have a locations array, whenever that array lacks the id.
		// Unlike the loop above, a failed read here throws.
		if (!containsOxford) {
			JSONObject jo = new JSONObject("        {\n"
                    + "            \"landscape\": \"com.yowindow.village\",\n"
                    + "\t\t    \"server\": {\n"
					+ "                \"id\": \"gn:2640729\",\n"
					+ "                \"name\": \"Oxford\",\n"
					+ "                \"path\": \"2635167/6269131/2640729\",\n"
					+ "                \"latitude\": \"51.75\",\n"
					+ "                \"longitude\": \"-1.26\",\n"
					+ "                \"e_time_zone\": \"01:00\",\n"
					+ "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n"
					+ "                \"icao\": \"EGTK\",\n"
					+ "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n"
					+ "            }\n"
					+ "        }\n"
                    + "\t    ]\n"
                    + "    }");
			LocationInfo li = new LocationInfo(null);
			boolean ok = li.readJson(jo);
			if (!ok) throw new RuntimeException("oxford data are broken");
			LocationInfoCollection.geti().put(li);
		}
	}

	/**
	 * Rebuilds the "locations" section from scratch: the old node is removed, so ids no longer
	 * collected vanish from the file. As a side step, it purges landscape files and download
	 * folders that are no longer referenced.
	 */
	public void writeLocations() {
        HostModel hostModel = Host.geti().getModel();

		JsonUtil.removeNode(getData(), "locations");

		JSONObject parent = new JSONObject();
		JsonUtil.putNode(getData(), "locations", parent);
		
		JSONArray array = new JSONArray();
		JsonUtil.putArray(parent, "location", array);
		
		// Two different sets are used. validIds filters what is written, while the collection's
		// collected ids decide which files and downloads are kept.
		HashSet<String> validIds = collectLocationIds();
		Set<String> locationIds = LocationInfoCollection.geti().cloneCollectedIds();
		
		purgeLandscapeFiles(locationIds);
		purgeUnusedDownloads(locationIds);
		
		String homeId = hostModel.getLocationManager().getHomeId();
        boolean isHomeValid = false;
		// Each valid id with an info becomes one array entry. Ids without info are logged and
		// skipped, except the home id, which throws instead.
		for (int i = 0; i < validIds.size(); i++) {
			String id = validIds.toArray(new String[] {})[i];
			LocationInfo li = LocationInfoCollection.geti().get(id);
            if (homeId != null && RsUtil.equal(homeId, id)) {
                isHomeValid = true;
                if (li == null) {
                    throw new RuntimeException("no info for home id=" + homeId);
                }
            }
            if (li == null) {
				RsLog.error("writeLocationInfos(), LocationInfo missing, id=" + id);
				continue;
			}
			JSONObject lio = new JSONObject();
			li.writeJson(lio);
			array.put(lio);
		}

        // The home id must be among the collected ids; collectLocationIds adds its normalized
        // form, so a home id that does not match after normalization fails here.
        if (homeId != null && !isHomeValid) {
            throw new RuntimeException("home id was not collected");
        }
	}

	/**
	 * Keeps the short ids of remote landscapes used by the given locations, by the default
	 * favorite and by the wallpaper. It then deletes every other download directory whose
	 * landscape timestamp is at least three days old.
	 */
	private void purgeUnusedDownloads(Set<String> remoteLocationIds) {
		File downloadDir = LandscapeFileDownloadTask.getDownloadDir(RsSystem.geti().getContext());
		if (downloadDir == null || !downloadDir.exists()) return;

		final HashSet<String> allIds = new HashSet<String>();
		LocationInfoCollection infos = LocationInfoCollection.geti();
		for (String id: remoteLocationIds) {
			LocationInfo info = infos.get(id);
			String landscapeId = info.getLandscapeId();
			// Only ids starting with "http" are remote downloads; "#global", null and local ids
			// have no download folder to keep.
			if (landscapeId == null || RsUtil.equal(landscapeId, "#global") || !landscapeId.startsWith("http")) continue;
			String downloadId = PhotoLandscape.parseShortId(landscapeId);
			allIds.add(downloadId);
		}
		String id = Host.geti().getModel().getFavoriteLandscapes().getDefaultId();
		// Ids with the bundled prefix are excluded even if they start with "http".
		if (!TextUtils.isEmpty(id) && !id.startsWith("com.yowindow") && id.startsWith("http")) {
			allIds.add(PhotoLandscape.parseShortId(id));
		}
		id = yo.wallpaper.model.options.WallpaperOptions.getLandscapeId();
		if (!TextUtils.isEmpty(id) && !id.startsWith("com.yowindow") && id.startsWith("http")) {
			allIds.add(PhotoLandscape.parseShortId(id));
		}
		// unused download folders older than 3 days
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File file, String name) {
				if (!new File(file, name).isDirectory()) return false;
				if (allIds.contains(name)) return false;
				long timestamp = LandscapeTimestamps.getTimestamp(PhotoLandscape.composeRemoteLandscapeId(name));
				// Example: a folder not in allIds whose timestamp is four days old gives an age of
				// 4 days ≥ 3 days and is deleted; at two days old it survives.
				return System.currentTimeMillis() - timestamp >= TimeUnit.DAYS.toMillis(3);
			}
		};
		File[] files = downloadDir.listFiles(filter);
        // listFiles returns null when the directory cannot be listed, in which case nothing is
        // purged.
        if (files == null) {
            return;
        }
		int length = files.length;
		if (length > 0) {
			RsLog.logFormatted("Options", "purgeUnusedDownloadedLandscapes: total to remove %d", length);
		}
		for (File file: files) {
			ImageFileFactory.delete(file);
		}
	}

	/**
	 * Starts from the model's used location ids and always adds the normalized home id. It then
	 * adds every collection entry that has a station, a non-"#global" landscape or a name. Entries
	 * with none of these are left out of the saved file.
	 */
	public HashSet<String> collectLocationIds() {
        HostModel hostModel = Host.geti().getModel();
		HashSet<String> result = hostModel.getUsedLocationIds();
		String homeId = hostModel.getLocationManager().getHomeId();
        if (homeId != null) {
            // home is always collected
            result.add(LocationUtil.normalizeId(homeId));
        }
		// collect locations that have a station, a landscape or a name
		for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.geti().getMap().entrySet()) {
			String id = LocationUtil.normalizeId(entry.getKey());
			LocationInfo info = entry.getValue();
			
			String landscapeId = info.getLandscapeId();
			if ((info.getStationInfo() != null
                    || (landscapeId != null && !RsUtil.equal(landscapeId, "#global"))
                    || info.getName() != null)
                    && !result.contains(id)) {
                result.add(id);
            }
		}
		return result;
	}

	/**
	 * Deletes local landscape files that are no longer referenced by locations, the default landscape or the wallpaper.
	 */
	private void purgeLandscapeFiles(Set<String> validIds) {
		final HashSet<String> validFileSet = new HashSet<String>();
		for (String id : validIds) {
			LocationInfo li = LocationInfoCollection.geti().get(id);
			String landscapeId = li.getLandscapeId();
            if (RsUtil.equal(landscapeId, "#global")) {
                continue;
            }
            if (TextUtils.isEmpty(landscapeId)) {
                continue;
            }

            if (UriUtil.isFileUri(landscapeId) || landscapeId.startsWith("/")) {
                if (UriUtil.isFileUri(landscapeId)) {
                    landscapeId = landscapeId.replace("file://", "");
                }
                validFileSet.add(landscapeId);
            }
		}
		String defaultLandscapeId = Host.geti().getModel().getFavoriteLandscapes().getDefaultId();

		// The default favorite and the wallpaper landscape are protected the same way, even if no
		// location uses them.
		if (!TextUtils.isEmpty(defaultLandscapeId) && (UriUtil.isFileUri(defaultLandscapeId) || defaultLandscapeId.startsWith("/"))) {
            validFileSet.add(defaultLandscapeId.replace("file://", ""));
        }
		String homescreenWallpaper = yo.wallpaper.model.options.WallpaperOptions.getLandscapeId();
		if (!TextUtils.isEmpty(homescreenWallpaper) && (UriUtil.isFileUri(homescreenWallpaper) || homescreenWallpaper.startsWith("/"))) {
			validFileSet.add(homescreenWallpaper.replace("file://", ""));
		}

        Host host = Host.geti();
        SkyEraserFileCache cache = new SkyEraserFileCache(host);
        // Only this one cache directory is scanned; if it does not exist there is nothing to
        // purge.
        String pathPrefix = cache.getDirPath(4);
        File prefixDir = new File(pathPrefix);
        if (!prefixDir.exists()) {
            return;
        }
        File[] files = prefixDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Every entry whose absolute path is not in the kept set is selected for deletion.
                return !validFileSet.contains(file.getAbsolutePath());
            }
        });

        if (files == null || files.length <= 0) {
            return;
        }
        for (File file: files) {
            RsLog.log("purging landscape, file: " + file.getPath());
            file.delete();
        }
    }

	/**
	 * Restores the recent and favorite location lists. When only favorites exist in the file, the
	 * recent list is seeded from them using RsConfig.favoritesMigration. Otherwise each missing
	 * list gets the built-in demo id list. Example: a file with neither section gets the demo ids
	 * for both; a file with only recentLocations keeps them and gets demo favorites.
	 */
	private void readLocationManager() throws JSONException {
        HostModel hostModel = Host.geti().getModel();
		LocationManager lm = hostModel.getLocationManager();

		JSONObject rjo = (JSONObject)JsonUtil.getValue(getData(), "recentLocations");
		JSONObject fjo = (JSONObject)JsonUtil.getValue(getData(), "favoriteLocations");
		boolean migrateRecent = fjo != null && rjo == null;
		RsLog.logFormatted("Options", "readLocationManager: migrationNeeded=%b, hasFavorites=%b", migrateRecent, fjo != null);

		if (!migrateRecent) {
			if (rjo == null) {
				rjo = new JSONObject("\t\t    {\t\t" +
						"      location: [ \t\t\t\t{id:\"gn:3067696\"},\n" +
						"\t\t\t\t{id:\"gn:5128581\"},\n" + // New York
						"\t\t\t\t{id:\"gn:2775220\"},\n" + // Innsbruck
						"\t\t\t  \t{ id:\"gn:1850147\"},\n" + // Tokyo
						"\t\t\t  \t{ id:\"gn:5368361\"},\n" + // LA
						"\t\t      \t{ id:\"gn:2643743\"}\n" + // London
						"\t\t\t\t]\n\t\t    }");
			}
			
			if (fjo == null) {
				fjo = new JSONObject("\t\t    {\t\t" +
						"      location: [ \t\t\t\t{id:\"gn:3067696\"},\n" +
						"\t\t\t\t{id:\"gn:5128581\"},\n" + // New York
						"\t\t\t\t{id:\"gn:2775220\"},\n" + // Innsbruck
						"\t\t\t  \t{ id:\"gn:1850147\"},\n" + // Tokyo
						"\t\t\t  \t{ id:\"gn:5368361\"},\n" + // LA
						"\t\t      \t{ id:\"gn:2643743\"}\n" + // London
						"\t\t\t\t]\n\t\t    }");
			}
		}

		if (migrateRecent) {
			lm.readRecentLocationsJson(fjo, RsConfig.favoritesMigration);
		} else {
			lm.readRecentLocationsJson(rjo);
		}
		lm.readFavoriteLocationsJson(fjo);

		// apply() runs after both lists are read, and hasHome is set only after it, from the home
		// id the manager then reports.
		lm.apply();

        hostModel.hasHome = lm.getHomeId() != null;
	}

	/**
	 * Both sections are replaced with fresh nodes the manager fills, so entries it no longer holds
	 * disappear from the file.
	 */
	public void writeLocationManager() {
		LocationManager lm = Host.geti().getModel().getLocationManager();

		JsonUtil.removeNode(getData(), "favoriteLocations");
		JSONObject fjo = new JSONObject();
		JsonUtil.putNode(getData(), "favoriteLocations", fjo);
		lm.writeFavoriteLocationsJson(fjo);

		JsonUtil.removeNode(getData(), "recentLocations");
		JSONObject jo = new JSONObject();
		JsonUtil.putNode(getData(), "recentLocations", jo);
		lm.writeRecentLocationsJson(jo);
	}

	/**
	 * Favorites are cleared and the bundled landscapes re-added on every load, so they are always
	 * favorites afterwards. Only the default id comes from the file.
	 */
	private void readFavoriteLandscapes() {
		FavoriteLandscapes fl =  Host.geti().getModel().getFavoriteLandscapes();
		fl.clear();
        addBundledLandscapes();
        JSONObject o = (JSONObject)JsonUtil.getValue(getInstance().getData(), "landscapes");

        String id = JsonUtil.getAttribute(o, "default");
        fl.setDefaultId(id);

        fl.apply();
	}

    /**
     * Bundled items whose info cannot be created are skipped. Each created info is registered in
     * LandscapeInfoCollection before being added to favorites.
     */
    private void addBundledLandscapes() {
        FavoriteLandscapes fl =  Host.geti().getModel().getFavoriteLandscapes();
        yo.lib.bundle.BundledLandscapes.Item[] bundled = yo.lib.bundle.BundledLandscapes.ITEMS;
        for(int i = 0; i < bundled.length; i++) {
            LandscapeInfo info = yo.lib.bundle.BundledLandscapes.createInfo("landscape", bundled[i]);
            if (info == null) {
                continue;
            }
            LandscapeInfoCollection.geti().put(info);
            fl.add(info.getId());
        }
    }

    /**
     * The "landscapes" node is rebuilt with the default id plus the whole landscape info
     * collection in its "landscape" array. readFavoriteLandscapes() and readLandscapes() read
     * those two parts back.
     */
    private void writeFavoriteLandscapes() {
		FavoriteLandscapes landscapes =  Host.geti().getModel().getFavoriteLandscapes();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		JsonUtil.removeNode(getData(), "landscapes");
		JSONObject o = JsonUtil.getNode(getData(), "landscapes", true);
		JsonUtil.setAttribute(o, "default", landscapes.getDefaultId());
		JSONArray array = JsonUtil.getArray(o, "landscape", true);
		collection.writeJson(array);
	}

	/**
	 * A missing "weather" section leaves WeatherManager as it is.
	 */
	private void readWeather() {
		WeatherManager wm = WeatherManager.geti();
		JSONObject jo = (JSONObject)JsonUtil.getValue(getData(), "weather");
        if (jo == null) {
            return;
        }
        wm.readJson(jo);
	}

	/**
	 * Unlike widgets, the weather node is not removed first; WeatherManager writes into the node
	 * that ensureNode returns.
	 */
	private void writeWeather() {
		WeatherManager.geti().writeJson(JsonUtil.ensureNode(getData(), "weather"));
	}

	/**
	 * Runs after readFavoriteLandscapes(), so stored infos are read into a collection that already
	 * contains the bundled ones. Either missing level leaves the collection unchanged.
	 */
	private void readLandscapes() throws JSONException {
		LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
		JSONObject jo = (JSONObject)JsonUtil.getValue(getData(), "landscapes");
		if (jo == null) return;

		JSONArray array = (JSONArray)JsonUtil.getValue(jo, "landscape");
		if (array == null) return;
		infoCollection.readJson(array);
	}

	private void readWidgets() throws JSONException {
		WidgetManager widgets =  Host.geti().getModel().getWidgetManager();
        JSONObject o = (JSONObject)JsonUtil.getValue(getData(), "widgets");
        if (o != null) {
            widgets.readJson(o);
        }
	}

	/**
	 * The widgets node is removed and replaced, so the file holds exactly what WidgetManager
	 * writes.
	 */
	private void writeWidgets() throws JSONException {
		WidgetManager widgets =  Host.geti().getModel().getWidgetManager();
		JsonUtil.removeNode(getData(), "widgets");
        JSONObject o = new JSONObject();
		getData().put("widgets", o);
		widgets.writeJson(o);
	}

    /**
     * Uses the "selected" id, or the manager's default when it is absent. An id the manager does
     * not know is logged and replaced by "us". For "custom", the stored customUnitSystem node is
     * read and applied before select(); if that node is missing, the error is logged and the
     * custom system is selected unchanged.
     */
    private void readUnitSystem() throws JSONException {
        JSONObject uo = JsonUtil.findNode(getData(), "unitSystem");
        String unitSystemId = uo != null ? JsonUtil.getAttribute(uo, "selected") : null;
        if (unitSystemId == null) {
            unitSystemId = UnitManager.geti().getDefaultId();
        }
        UnitSystem unitSystem = UnitManager.geti().getById(unitSystemId);
        if (unitSystem == null) {
            RsLog.error("Unexpected unit system, id=" + unitSystemId);
            unitSystemId = "us";
            unitSystem = UnitManager.geti().getById(unitSystemId);
        }
        if (RsUtil.equal(unitSystemId, "custom")) {
            JSONObject customUnitSystemJson = JsonUtil.findNode(uo, "customUnitSystem");
            if (customUnitSystemJson == null) {
                RsLog.error("customUnitSystem node missing");
            } else {
                unitSystem.readJson(customUnitSystemJson);
                unitSystem.apply();
            }
        }
        UnitManager.geti().select(unitSystemId);
    }

    /**
     * The selected id is always written. The customUnitSystem node is written only when the
     * selected system is the custom one.
     */
    private void writeUnitSystem() throws JSONException {
        JSONObject o = JsonUtil.ensureNode(getData(),"unitSystem");
        UnitSystem unitSystem = UnitManager.geti().getSelected();
        String selected = unitSystem.getId();
        JsonUtil.setAttribute(o, "selected", selected);
        if (selected == "custom") {
            unitSystem.writeJson(JsonUtil.getNode(o, "customUnitSystem", true));
        }
    }

    /**
     * Main-thread entry to the singleton; the change listeners go through it.
     */
    @UiThread
	public static HostOptions getMainInstance() {
		if (Thread.currentThread() != RsSystem.geti().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		return HostOptions.getInstance();
	}

    /**
     * Creates the singleton lazily on first call. Unlike getMainInstance, it does no thread check.
     */
    public static HostOptions getInstance() {
        if (instance == null) {
            instance = new HostOptions();
        }

        return instance;
    }

	/**
	 * Lets callers pick the checked accessor when they know they are on the main thread.
	 */
	public static HostOptions getInstanceOnThread(boolean forMainThread) {
		return forMainThread ? getMainInstance() : getInstance();
	}

	
	/**
	 * Prints the whole current tree, including sections not yet saved.
	 */
	@Override
	public String toString() {
		return JsonUtil.formatJson(getData());
	}

}
