package it.quaretix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's contacts provider (ContactsContract, authority
 * "com.android.contacts"), which Robolectric does not have. Register it under
 * ContactsContract.AUTHORITY, for example with
 * Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 *
 * It keeps contacts in an in-memory SQLite database, one number and an optional photo each,
 * and answers the queries the app makes:
 * - data/phones (Phone.CONTENT_URI): columns _id, contact_id, display_name, data1 (the number),
 *   with any selection on them, such as "contact_id=?";
 * - phone_lookup/NUMBER (PhoneLookup.CONTENT_FILTER_URI): columns _id (the contact id),
 *   display_name, number; numbers match as PhoneNumberUtils.compare matches them, so
 *   "+393331234567" finds "333 1234567";
 * - contacts/ID (a picked contact): columns _id, display_name;
 * - contacts/ID/photo (read by Contacts.openContactPhotoInputStream): column data15, no row
 *   when the contact has no photo. There is no large photo (display_photo), so callers fall
 *   back to this one.
 *
 * Contacts are added with insert on Contacts.CONTENT_URI (values display_name, data1 and
 * optionally data15 with the photo's bytes), or with addContact; a contact without data1 has no
 * phone row. A further number is added with insert on Phone.CONTENT_URI (contact_id, data1).
 */
public class AddressBookProvider extends ContentProvider {

	private static final int PHONES = 1;
	private static final int PHONE_LOOKUP = 2;
	private static final int CONTACTS = 3;
	private static final int CONTACT = 4;
	private static final int CONTACT_PHOTO = 5;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteDatabase db;

	/**
	 * Adds a contact with one number to the registered provider and returns its contact Uri.
	 */
	public static Uri addContact(Context context, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		return context.getContentResolver().insert(Contacts.CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
		db.execSQL("CREATE VIEW phone_rows AS SELECT phones._id AS _id, phones.contact_id AS contact_id,"
				+ " contacts.display_name AS display_name, phones.number AS data1"
				+ " FROM phones JOIN contacts ON contacts._id = phones.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case PHONES:
			return db.query("phone_rows", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONE_LOOKUP:
			return lookup(uri.getLastPathSegment(), projection);
		case CONTACT:
			// Projection, selection and sort order are ignored here, and the cursor always has
			// just _id and display_name, whereas the Android contacts provider honours the
			// caller's projection.
			return db.query("contacts", new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, "_id=?",
					new String[] { uri.getLastPathSegment() }, null, null, null);
		case CONTACT_PHOTO:
			return db.rawQuery("SELECT photo AS " + Photo.PHOTO + " FROM contacts WHERE _id=? AND photo IS NOT NULL",
					new String[] { uri.getPathSegments().get(1) });
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Cursor lookup(String number, String[] projection) {
		if (projection == null) {
			projection = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER };
		}
		MatrixCursor result = new MatrixCursor(projection);
		Cursor rows = db.query("phone_rows", new String[] { "contact_id", "display_name", "data1" }, null, null,
				null, null, "_id");
		while (rows.moveToNext()) {
			if (!PhoneNumberUtils.compare(number, rows.getString(2))) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(PhoneLookup._ID)) {
					row[i] = rows.getLong(0);
				} else if (projection[i].equals(PhoneLookup.DISPLAY_NAME)) {
					row[i] = rows.getString(1);
				} else if (projection[i].equals(PhoneLookup.NUMBER)) {
					row[i] = rows.getString(2);
				} else {
					// Only these three columns are known, while the Android provider serves many
					// more PhoneLookup columns.
					throw new IllegalArgumentException("Unknown column " + projection[i]);
				}
			}
			result.addRow(row);
		}
		rows.close();
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) == PHONES) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", values.getAsLong(Phone.CONTACT_ID));
			phone.put("number", values.getAsString(Phone.NUMBER));
			return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phones", null, phone));
		}
		// Android's contacts provider refuses inserts on Contacts.CONTENT_URI, since it builds
		// aggregate contacts from raw contacts itself; this stub accepts them.
		if (MATCHER.match(uri) != CONTACTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues contact = new ContentValues();
		contact.put("display_name", values.getAsString(Contacts.DISPLAY_NAME));
		if (values.containsKey(Photo.PHOTO)) {
			contact.put("photo", values.getAsByteArray(Photo.PHOTO));
		}
		long id = db.insert("contacts", null, contact);
		if (values.getAsString(Phone.NUMBER) != null) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("number", values.getAsString(Phone.NUMBER));
			db.insert("phones", null, phone);
		}
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas the Android contacts provider returns a MIME type for each of
		// its URIs.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The Android provider supports updates and deletes; in this stub both always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
