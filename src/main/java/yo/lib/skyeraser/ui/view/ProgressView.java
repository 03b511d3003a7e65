/*
 * A horizontal row holding a spinning ProgressBar and a TextView; setText changes only the text,
 * and centring on the vertical axis lines the two up.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress bar with a line of text beside it.
 */
public class ProgressView extends LinearLayout {
	private final TextView text;

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout lays out in a row by default, so the bar comes first and the text follows
		// it on the same line.
		setGravity(Gravity.CENTER_VERTICAL);
		addView(new ProgressBar(context));
		text = new TextView(context);
		addView(text);
	}

	public void setText(CharSequence s) {
		text.setText(s);
	}
}
