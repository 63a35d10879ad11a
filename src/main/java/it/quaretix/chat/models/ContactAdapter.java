/*
 * Lists the contacts stored in the users table. The constructor and update() read them through
 * DbConnector.getUtenti(), which groups rows by jid and leaves out rows with an empty resource
 * when the show-offline preference is false. getCount, getView and clear all work on the contacts
 * field. Each row shows the name, the jid's part before the @ as text and photo, and Android and
 * PC icons from the contact's resources.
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
import it.quaretix.utils.Rubrica;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Creo la classe Contatti in questo modo, quindi se dovrò refreshare l'activity per modificare le amicizie, chiamo il
 * metodo update()
 *
 */
public class ContactAdapter extends ArrayAdapter<String> {

	private final String tag = ContactAdapter.class.getSimpleName();
	protected Activity context;
	/**
	 * Replaced by update() and emptied by clear(); protected so subclasses use the same list.
	 */
	protected List<Contact> contacts;

	static class ViewHolder {
		public TextView resourceView;
		public ImageView iconView;
		public TextView labelView;
		public ImageView ivAndroid;
		public ImageView ivWindows;
	}

	public ContactAdapter(Context context) {
		super(context, R.layout.contactlist_item);
		this.context = (Activity) context;
		// The cast needs an Activity; any other Context throws ClassCastException here.
		contacts = DbConnector.getDatabaseIstance(context).getUtenti();
	}

	public void update() {
		contacts = DbConnector.getDatabaseIstance(context).getUtenti();
		notifyDataSetChanged();
	}

	// the rows come from contacts, not from ArrayAdapter's own list, so clear() must empty contacts
	public void clear() {
		contacts.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return contacts.size();
	}

	public Contact getContact(int position) {
		// Reads the element one before position, so position 1 gives the first contact and
		// position 0 throws.
		return contacts.get(position - 1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View contactRow = convertView;
		// The contact is read before the row is built, so position must be below getCount().
		Contact contact = contacts.get(position);

		if (contactRow == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			contactRow = layoutInflater.inflate(R.layout.contactlist_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.labelView = (TextView) contactRow.findViewById(R.id.contactlist_name);
			viewHolder.resourceView = (TextView) contactRow.findViewById(R.id.contactlist_res);
			viewHolder.iconView = (ImageView) contactRow.findViewById(R.id.contactlist_pic);
			viewHolder.ivAndroid = (ImageView) contactRow.findViewById(R.id.contactlist_res_android);
			viewHolder.ivWindows = (ImageView) contactRow.findViewById(R.id.contactlist_res_windows);
			contactRow.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) contactRow.getTag();
		// Text and photo both use the jid's part before the @, not getPhoneNumber(), so
		// setPhoneNumber does not change the row.
		holder.resourceView.setText(StringUtils.parseName(contact.getJid()));
		holder.labelView.setText(contact.getPhoneName());
		holder.iconView.setImageBitmap(Rubrica.getPhotoFromNumber(context, StringUtils.parseName(contact.getJid())));

		// The Android icon needs a resource named Android, in any case, with presence type 0; the
		// mode is ignored.
		if (contact.isResourceAndroidPresent()) {
			// Both states are set because convertView may be a recycled row.
			holder.ivAndroid.setVisibility(View.VISIBLE);
		} else {
			holder.ivAndroid.setVisibility(View.GONE);
		}

		if (contact.isResourceWindowsPresent()) {
			holder.ivWindows.setVisibility(View.VISIBLE);
		} else {
			holder.ivWindows.setVisibility(View.GONE);
		}

		return contactRow;
	}
}
