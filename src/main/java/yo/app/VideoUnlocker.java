package yo.app;

import android.app.Activity;

import java.util.Date;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Unlocks a landscape for a watched rewarded video ad: when the ad ends rewarded, the landscape's
 * local info gets an unlock timestamp.
 */
public class VideoUnlocker {
	/**
	 * The ad's length.
	 */
	public static long countdownMillis = 5000;

	private VideoAd ad;
	private String landscapeId;
	private UnlockListener unlockListener;
	private VideoListener videoListener;

	private final VideoAd.Listener adListener = new VideoAd.Listener() {
		@Override
		public void onStart() {
			if (videoListener != null) videoListener.onVideoStart();
		}

		@Override
		public void onFinish(boolean rewarded) {
			String id = landscapeId;
			landscapeId = null;
			if (rewarded) {
				LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
				LandscapeInfo info = collection.get(id);
				if (info == null) {
					info = new LandscapeInfo(id);
					collection.put(info);
				}
				info.getLocalInfo().setUnlockTimestamp(new Date());
			}
			if (videoListener != null) videoListener.onVideoFinish();
			if (rewarded && unlockListener != null) unlockListener.onUnlocked(id);
		}
	};

	public VideoUnlocker(Activity activity) {
		this(activity, null);
	}

	/**
	 * @param ad an ad loaded ahead, or null to load one
	 */
	public VideoUnlocker(Activity activity, VideoAd ad) {
		this.ad = ad;
	}

	/**
	 * Loads an ad when none was given: now, or with loadNow false at unlock().
	 */
	public void prepare(boolean loadNow) {
		if (loadNow && ad == null) ad = new VideoAd();
	}

	/**
	 * Plays the ad; when it ends rewarded, the landscape is unlocked.
	 */
	public void unlock(String landscapeId) {
		if (ad == null) ad = new VideoAd();
		this.landscapeId = landscapeId;
		ad.setListener(adListener);
		ad.show();
	}

	/**
	 * Stops the ad: nothing is unlocked.
	 */
	public void cancel() {
		if (ad != null) ad.cancel();
	}

	public void dispose() {
		if (ad != null) {
			ad.setListener(null);
			ad.cancel();
			ad = null;
		}
		unlockListener = null;
		videoListener = null;
	}

	public void onPause() {
		if (ad != null) ad.pause();
	}

	public void onResume() {
		if (ad != null) ad.resume();
	}

	public void setUnlockListener(UnlockListener listener) {
		unlockListener = listener;
	}

	public void setVideoListener(VideoListener listener) {
		videoListener = listener;
	}

	public interface UnlockListener {
		void onUnlocked(String landscapeId);
	}

	public interface VideoListener {
		void onVideoStart();

		void onVideoFinish();
	}
}
