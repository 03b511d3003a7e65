package yo.host.ui.landscape;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import rs.lib.event.Signal;

import yo.app.R;

/**
 * The organizer's grid of landscapes: one square cell per item, the selected one activated.
 */
public class LandscapeAdapter extends BaseAdapter {
	/**
	 * Dispatched on every notifyDataSetChanged().
	 */
	public final Signal changed = new Signal();

	private final LayoutInflater inflater;
	private final ArrayList<LandscapeOrganizerActivity.LandscapeItem> items;
	private int columnWidth;
	private int selectedPosition = -1;

	public LandscapeAdapter(Context context, ArrayList<LandscapeOrganizerActivity.LandscapeItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		changed.dispatch(null);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.landscape_organizer_grid_item, parent, false);
		// The grid gives the cell its column's width; before the grid is laid out the width is unknown.
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnWidth > 0 ? columnWidth : ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(items.get(position).title);
		// Marked on the title: the grid's single choice mode resets the cell's own activated state.
		title.setActivated(position == selectedPosition);
		return view;
	}
}
