package yo.lib.skyeraser.ui.hint;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Pulses a view (fades it out and in) until stopped, to point at it.
 */
public class HintAnimator {
	private static final long HALF_PERIOD = 600;
	private static final float FADED_ALPHA = 0.3f;

	private final View anchor;
	private final boolean offset;
	private ObjectAnimator animator;

	public HintAnimator(View anchor) {
		this(anchor, false);
	}

	/**
	 * @param offset starts half a period later, so that two animators alternate
	 */
	public HintAnimator(View anchor, boolean offset) {
		this.anchor = anchor;
		this.offset = offset;
	}

	public void start() {
		animator = offset ? ObjectAnimator.ofFloat(anchor, View.ALPHA, FADED_ALPHA, 1f) : ObjectAnimator.ofFloat(anchor, View.ALPHA, 1f, FADED_ALPHA);
		animator.setDuration(HALF_PERIOD);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.start();
	}

	public void stop() {
		animator.cancel();
		anchor.setAlpha(1f);
	}

	public View getAnchor() {
		return anchor;
	}
}
