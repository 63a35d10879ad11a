/*
 * Feeds the presence-status spinner. Every row is drawn through one fill method, so the closed
 * spinner and its drop-down list differ only in the layout they inflate. The icon is picked from
 * ICONS by position, so the string array passed in must keep the icons' order and have at most
 * three entries.
 */
package it.quaretix.chat.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quaretix.chat.R;

/**
 * Adapter of the status spinner. Positions follow R.array.statusSpinner: 0 available, 1 busy,
 * 2 offline; each row shows the status icon and its label. The closed spinner uses
 * R.layout.spinner_view, the open list the layout given to the constructor.
 */
public class AimStatusArrayAdapter extends ArrayAdapter<String> {

	/**
	 * Indexed by spinner position, so a fourth status would throw ArrayIndexOutOfBoundsException
	 * in fill.
	 */
	private static final int[] ICONS = { R.drawable.ic_online, R.drawable.ic_busy, R.drawable.ic_offline };

	private int dropDownResource;

	public AimStatusArrayAdapter(Context context, int dropDownResource, String[] status) {
		super(context, R.layout.spinner_view, status);
		this.dropDownResource = dropDownResource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return fill(position, convertView, parent, R.layout.spinner_view);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return fill(position, convertView, parent, dropDownResource);
	}

	private View fill(int position, View convertView, ViewGroup parent, int layout) {
		View row = convertView;
		if (row == null) {
			// A recycled row is reused as it is. Both layouts must contain spinner_item and
			// spinner_pic, because the same lookups run on either one.
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		((TextView) row.findViewById(R.id.spinner_item)).setText(getItem(position));
		((ImageView) row.findViewById(R.id.spinner_pic)).setImageResource(ICONS[position]);
		return row;
	}
}
