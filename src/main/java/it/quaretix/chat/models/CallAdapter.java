/*
 * Shows the stored call history as list rows. The constructor and update() fetch up to 50 calls
 * from DbConnector.getChiamate(), newest _id first, and getCount and getView read that list
 * instead of the ArrayAdapter's own storage. getView inflates a row or reuses a recycled one,
 * keeps its child views in a ViewHolder tag, and fills in the name, start time, photo, device
 * icons and type icon. Calling update() after calls are saved or deleted re-reads the table.
 */
package it.quaretix.chat.models;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quaretix.chat.R;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.tools.User;
import it.quaretix.utils.Data;
import it.quaretix.utils.Rubrica;

import java.util.Date;
import java.util.List;

/**
 * Rows come only from the calls field, so add() or clear() on the ArrayAdapter superclass do not
 * change what is shown.
 */
public class CallAdapter extends ArrayAdapter<String> {

	private final String tag = CallAdapter.class.getSimpleName();
	protected Activity context;
	private List<Call> calls;

	/**
	 * Child views of one row, found once when the row is inflated and stored as its tag, so
	 * recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView typeView;
		public TextView resourceView;
		public ImageView iconView;
		public TextView labelView;
		public ImageView ivAndroid;
		public ImageView ivWindows;
		public ImageView ivPSTN;
	}

	public CallAdapter(Context context) {
		super(context, R.layout.calllist_item);
		// The cast needs an Activity, and any other Context throws ClassCastException; the
		// Activity later supplies getLayoutInflater().
		this.context = (Activity) context;
		calls = DbConnector.getDatabaseIstance(context).getChiamate();
	}

	public void update() {
		// The whole list is replaced, and notifyDataSetChanged makes the ListView call getCount
		// and getView again.
		calls = DbConnector.getDatabaseIstance(context).getChiamate();
		notifyDataSetChanged();
	}

	public int getCount() {
		return calls.size();
	}

	public Call getCall(int position) {
		return calls.get(position);
	}

	/**
	 * Returns the _id read from the calls table by getChiamate, the value deleteChiamata expects.
	 */
	public int getDatabaseId(int position) {
		return calls.get(position).getDbId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View contactRow = convertView;

		// Only a fresh row is inflated and tagged; a recycled convertView already carries its
		// ViewHolder.
		if (contactRow == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			contactRow = layoutInflater.inflate(R.layout.calllist_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.labelView = (TextView) contactRow.findViewById(R.id.calllist_name);
			viewHolder.resourceView = (TextView) contactRow.findViewById(R.id.calllist_res);
			viewHolder.iconView = (ImageView) contactRow.findViewById(R.id.calllist_pic);
			viewHolder.ivAndroid = (ImageView) contactRow.findViewById(R.id.calllist_res_android);
			viewHolder.ivWindows = (ImageView) contactRow.findViewById(R.id.calllist_res_windows);
			viewHolder.ivPSTN = (ImageView) contactRow.findViewById(R.id.calllist_res_pstn);
			viewHolder.typeView = (ImageView) contactRow.findViewById(R.id.calllist_type);
			contactRow.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) contactRow.getTag();
		Call call = calls.get(position);

		call.getDuration();
		long date = call.getDate();

		holder.labelView.setText(call.getPhoneName());
		// The stored date is handed to Date as milliseconds since the epoch and then formatted by
		// Data.getDataOra.
		holder.resourceView.setText(Data.getDataOra(new Date(date)));
		holder.iconView.setImageBitmap(Rubrica.getPhotoFromNumber(context, call.getPhoneNumber()));

		if (User.isAndroid(call.getFullJid())) {
			// Each icon is set both ways because a recycled row keeps what the
			// previous item set.
			holder.ivAndroid.setVisibility(View.VISIBLE);
		} else {
			holder.ivAndroid.setVisibility(View.GONE);
		}

		if (User.isPC(call.getFullJid())) {
			holder.ivWindows.setVisibility(View.VISIBLE);
		} else {
			holder.ivWindows.setVisibility(View.GONE);
		}
		
		if (User.isPSTN(call.getFullJid())) {
			holder.ivPSTN.setVisibility(View.VISIBLE);
		} else {
			holder.ivPSTN.setVisibility(View.GONE);
		}

		// Types 0 to 4 each pick one icon; any other value leaves typeView showing its earlier
		// image.
		switch (call.getType()) {
		case 0:

			holder.typeView.setImageResource(R.drawable.ic_call_0);
			break;

		case 1:

			holder.typeView.setImageResource(R.drawable.ic_call_1);
			break;

		case 2:

			holder.typeView.setImageResource(R.drawable.ic_call_2);
			break;

		case 3:

			holder.typeView.setImageResource(R.drawable.ic_call_3);
			break;
			
		case 4:

			holder.typeView.setImageResource(R.drawable.ic_call_4);
			break;
		}

		return contactRow;
	}
}
