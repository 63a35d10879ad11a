/*
 * Reads the address book through ContentResolver queries and converts between its entries and the
 * numbers the chat uses as identities. The two list methods run the same query ordered by row id,
 * so their results line up index by index. Lookups by number go through PhoneLookup, and photo
 * lookups then open the matched contact's picture. Every cursor is closed before returning. A
 * failed lookup falls back to the number, an empty string or a default picture.
 */
package it.quaretix.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import it.quaretix.chat.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The phone's address book, through ContactsContract.
 * Numbers are given in the form a JID's local part has: the country prefix with '+' and the
 * digits, nothing else. For example "333 123-4567" becomes "+393331234567" with the stored
 * prefix "+39", and "0039 333 1234567" becomes "+393331234567".
 */
public class Rubrica {

	private static final String TAG = "Rubrica";

	/**
	 * Every phone number in the address book, one per phone row, in JID form.
	 * getAllNameContacts gives the names in the same order.
	 */
	public static ArrayList<String> getAllPhoneContacts(Context context) {
		ArrayList<String> numbers = new ArrayList<String>();
		// The settings' prefix is read once per call and added to numbers written without one.
		// "+39" is used when none is stored.
		String prefix = Preference.getString(context, context.getString(R.string.prefPrefixKey), "+39");
		// Ordered by Phone._ID, like getAllNameContacts, so the two lists pair up. A contact with
		// two numbers appears twice.
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, Phone._ID);
		// query can return null; in that case the list stays empty.
		if (c != null) {
			while (c.moveToNext()) {
				numbers.add(toJidNumber(c.getString(0), prefix));
			}
			c.close();
		}
		LogCustom.d(TAG, "numbers: " + numbers.size());
		return numbers;
	}

	/**
	 * The contact name of every phone row, in the order of getAllPhoneContacts.
	 */
	public static ArrayList<String> getAllNameContacts(Context context) {
		ArrayList<String> names = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME }, null, null, Phone._ID);
		if (c != null) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			c.close();
		}
		return names;
	}

	/**
	 * The name of the contact with this number, or the number itself when no contact has it.
	 */
	public static String getNameFromNumber(Context context, String number) {
		// Starts as the number, so when nothing matches the number itself is the answer.
		String name = number;
		// the contacts provider refuses a lookup without a number: an empty one has no contact
		if (number == null || number.length() == 0)
			return name;
		// The number is encoded as a single path segment, so '+' and other reserved characters
		// reach the provider intact.
		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			// When several contacts match, the first row's name is used.
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	/**
	 * The contact's thumbnail, or the default person icon.
	 */
	public static Bitmap getPhotoFromNumber(Context context, String number) {
		Bitmap photo = readPhoto(context, number, false);
		// The fallback icon is decoded again from resources each time it is needed.
		return photo != null ? photo : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person);
	}

	/**
	 * The contact's large photo (the thumbnail when there is no large one), or the default
	 * large contact picture.
	 */
	public static Bitmap getBigPhotoFromNumber(Context context, String number) {
		Bitmap photo = readPhoto(context, number, true);
		return photo != null ? photo : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_big);
	}

	/**
	 * The number of a call URI: "tel:+393331234567@host/Android" and "tel:+393331234567" both give
	 * "+393331234567".
	 */
	public static String getPhoneFromUri(Uri uri) {
		String ssp = uri.getSchemeSpecificPart();
		int at = ssp.indexOf("@");
		return at != -1 ? ssp.substring(0, at) : ssp;
	}

	/**
	 * What follows "tel:", handed to the service's sendCall: a full JID with resource, or a bare
	 * number that the service completes with the domain.
	 */
	public static String getJidFromUri(Uri uri) {
		return uri.getSchemeSpecificPart();
	}

	/**
	 * A picked contact as text: its name and its numbers, for example
	 * "Mario Rossi: 333 1234567, 06 123456".
	 */
	public static String getContactInfoFromUri(Context context, Uri contactUri) {
		ContentResolver cr = context.getContentResolver();
		String id = null;
		String name = "";
		// The picked contact URI gives the id and name. When there is no row, the result is "" and
		// no numbers are looked up.
		Cursor c = cr.query(contactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getString(0);
				name = c.getString(1);
			}
			c.close();
		}
		if (id == null) {
			return "";
		}
		StringBuilder info = new StringBuilder(name);
		// Numbers are looked up by contact id in row order and kept as stored, not converted to
		// JID form.
		c = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?", new String[] { id }, Phone._ID);
		if (c != null) {
			// The separator changes after the first number, which gives "Name: n1, n2". A contact
			// with no numbers gives just the name.
			String sep = ": ";
			while (c.moveToNext()) {
				info.append(sep).append(c.getString(0));
				sep = ", ";
			}
			c.close();
		}
		return info.toString();
	}

	private static Bitmap readPhoto(Context context, String number, boolean big) {
		// A null or empty number cannot be looked up, as in getNameFromNumber.
		if (number == null || number.length() == 0)
			return null;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup._ID }, null, null, null);
		long id = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}
		// -1 marks that no contact matched.
		if (id == -1) {
			return null;
		}
		InputStream in = Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, id), big);
		// BitmapFactory returns null for data it cannot decode, and the callers then use the
		// default picture.
		return in != null ? BitmapFactory.decodeStream(in) : null;
	}

	private static String toJidNumber(String number, String prefix) {
		StringBuilder digits = new StringBuilder();
		for (char ch : number.toCharArray()) {
			// Digits are kept, and '+' only as the first kept character. Spaces, dashes, brackets
			// and any later '+' are dropped, so "(06) 123-456" gives "06123456".
			if ((ch >= '0' && ch <= '9') || (ch == '+' && digits.length() == 0)) {
				digits.append(ch);
			}
		}
		String n = digits.toString();
		// A leading "00" becomes '+': "0041 79 1234567" gives "+41791234567".
		if (n.startsWith("00")) {
			return "+" + n.substring(2);
		}
		// A number starting with '+' is kept; any other gets the prefix, so "06123456" with "+39"
		// becomes "+3906123456". A number with no digits gives just the prefix.
		return n.startsWith("+") ? n : prefix + n;
	}
}
