// Stand-in for the ad network's rewarded video ad, which does not run here: show() "plays" for
// VideoUnlocker.countdownMillis, calling its listener's onStart, then onFinish(true); cancel() ends
// it unrewarded; pause() and resume() hold the time left.
package yo.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class VideoAd {
	public interface Listener {
		void onStart();

		void onFinish(boolean rewarded);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private boolean playing;
	private boolean paused;
	private long remaining;
	private long playedSince;

	private final Runnable end = new Runnable() {
		@Override
		public void run() {
			finish(true);
		}
	};

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void show() {
		playing = true;
		paused = false;
		remaining = VideoUnlocker.countdownMillis;
		if (listener != null) listener.onStart();
		play();
	}

	public void cancel() {
		if (playing) finish(false);
	}

	public void pause() {
		if (!playing || paused) return;
		paused = true;
		handler.removeCallbacks(end);
		remaining -= SystemClock.uptimeMillis() - playedSince;
	}

	public void resume() {
		if (!playing || !paused) return;
		paused = false;
		play();
	}

	private void play() {
		playedSince = SystemClock.uptimeMillis();
		handler.postDelayed(end, remaining);
	}

	private void finish(boolean rewarded) {
		playing = false;
		handler.removeCallbacks(end);
		if (listener != null) listener.onFinish(rewarded);
	}
}
