/*
 * Compound row view that inflates a title TextView and a summary TextView into itself and exposes
 * them, either for setting text or for styling them directly.
 */
package yo.host.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

/**
 * View showing a title text and a summary text.
 */
public class PropertyView extends LinearLayout {

	private TextView mTitleView;
	private TextView summaryView;

	/**
	 * All three constructors chain to the three-argument one, so inflation runs once however the
	 * view is built, including from XML.
	 */
	public PropertyView(Context context) {
		this(context, null, 0);
	}

	public PropertyView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PropertyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateViews();
	}

	/**
	 * Inflates with attachToRoot set to true, so the layout's children become children of this
	 * LinearLayout; the layout must contain views with the ids title and summary, or the fields
	 * stay null.
	 */
	private void inflateViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.property_view_layout, this, true);
		mTitleView = (TextView) findViewById(R.id.title);
		summaryView = (TextView) findViewById(R.id.summary);
	}

	/**
	 * Returns the TextView itself so callers can adjust it, for example to limit its line count.
	 */
	public TextView getSummary() {
		return summaryView;
	}

	public TextView getTitle() {
		return mTitleView;
	}

	public void setTitle(CharSequence text) {
		mTitleView.setText(text);
	}

	public void setSummary(CharSequence summary) {
		summaryView.setText(summary);
	}
}
