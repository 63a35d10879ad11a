package it.quaretix.chat.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.quaretix.chat.R;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.models.Contact;
import it.quaretix.chat.tools.ContactResource;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

import java.util.ArrayList;

/**
 * Classe deputata all'accesso al database dell'applicazione
 *
 */
public class DbConnector extends SQLiteOpenHelper {

	/** Tag per LogCat */
	private static final String TAG = "DbConnector";

	/** Nome del database */
	public static final String DB_NAME = "db_comunico_io";

	/** Versione del database */
	public static final int DB_VERSION = 3;

	/** Istanza singleton aggiornata */
	public static DbConnector dbConnectorIstance = null;

	/** Db sincronizzazione accesso */
	private static String Lock = "dbLock";

	/** Istanza al database */
	public SQLiteDatabase db;

	/** Refenrence ad un Context dell'applicazione */
	private Context ctx;

	/** Crea, ed in caso aggiorna, il database dell'applicazione secondo il numero della sua versione */
	private DbConnector(Context context) {

		// getWritableDatabase on this helper runs onCreate or onUpgrade before returning, so the
		// first open() after a version bump performs the upgrade.
		super(context, DB_NAME, null, DB_VERSION);
		ctx = context;
	}

	/** Restituisce l'instanza singleton corrente del database aggiornata al contesto specificato */
	public static DbConnector getDatabaseIstance(Context context) {

		// Only the first call creates the helper. Later calls just swap in the caller's context,
		// so ctx is always the most recent caller's context, which onUpgrade, getChiamate and
		// getUtenti read.
		if (dbConnectorIstance == null) {

			dbConnectorIstance = new DbConnector(context);

		} else {

			dbConnectorIstance.ctx = context;
		}

		return dbConnectorIstance;
	}

	/**
	 * Crea le due tabelle previste dall'applicazione (calls e users)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// TABLE calls: ID della chiamata, callee (full jid), tipo,
		// data di inizio e durata
		String CALLS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS calls"
		        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "callee STRING," + "type INTEGER," + "date LONG,"
		        + "duration INTEGER);";
		// Both statements use IF NOT EXISTS, so onUpgrade can call this while calls still exists.
		// The calls table is never dropped, so call history survives an upgrade.
		db.execSQL(CALLS_TABLE_CREATE);

		String USERS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS users"
		        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "jid STRING," + "name STRING," + "resource STRING);";
		db.execSQL(USERS_TABLE_CREATE);

		LogCustom.i(TAG, "Tables created");

	}

	/**
	 * Aggiorna il database al numero di versione specificato
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Before version 3, users is dropped and recreated empty, and the show-offline preference
		// is reset to true, so every stored user is listed again.
		synchronized (Lock) {

			// se la vecchia versione è inferiore alla 3, è necessario
			// cancellare le vecchie tabelle presenti nel database,
			// e reimpostare la preferenza di visualizzazione dei contatti offline
			if (oldVersion < 3) {

				// drop old tables
				db.execSQL("DROP TABLE IF EXISTS settings;");
				db.execSQL("DROP TABLE IF EXISTS openConversations;");
				db.execSQL("DROP TABLE IF EXISTS loggedMessages;");
				db.execSQL("DROP TABLE IF EXISTS buddies;");
				db.execSQL("DROP TABLE IF EXISTS groups;");
				db.execSQL("DROP TABLE IF EXISTS statusMessages;");
				db.execSQL("DROP TABLE IF EXISTS users;");
				LogCustom.i(TAG, "Tables deleted");

				// settings
				Preference.set(ctx, ctx.getString(R.string.prefShowOfflineKey), true);
			}

			// Ricrea le tabelle del database
			onCreate(db);
		}
	}

	/**
	 * Apre il database di comunico.io in modalità scrittura
	 */
	public void open() {

		// db stays null until this runs, so close() before any open() throws NullPointerException.
		db = this.getWritableDatabase();
	}

	/**
	 * Chiude il database di comunico.io
	 */
	@Override
	public void close() {

		db.close();
	}

	/**
	 * Salva la chiamata e restituisce true se l'inserimento ha avuto successo
	 */
	public boolean setChiamata(Call c) {

		boolean ret = false;
		long result = -1;
		// Every method here synchronizes on the same static lock, so one thread's open/close pair
		// cannot close db under another thread's query.
		synchronized (Lock) {

			// A call without a full jid is not stored and false is returned.
			if (c.getFullJid() != null) {

				LogCustom.i(TAG, "insert_call: " + c.getPhoneNumber() + " (" + c.getFullJid() + ") " + c.getType()
				        + " " + c.getDate() + " " + c.getDuration());

				open();

				// inserisci chiamata
				ContentValues values = new ContentValues(4);
				values.put("callee", c.getFullJid());
				values.put("type", c.getType());
				values.put("date", c.getDate());
				values.put("duration", c.getDuration());

				// SQLiteDatabase.insert returns the new row id, or -1 on error; only -1 counts as
				// failure.
				result = db.insert("calls", null, values);
				LogCustom.i(TAG, "insert_call finish ");

				close();

				if (result != -1) {
					ret = true;
				}
			}
			return ret;
		}

	}

	/**
	 * Carica le ultime 50 chiamate in tabella
	 */
	public ArrayList<Call> getChiamate() {

		synchronized (Lock) {

			// Ordinate dalla più recente
			open();
			// The LIMIT goes in the orderBy argument because query places it after ORDER BY.
			// Highest _id first means the most recently inserted calls, at most 50.
			Cursor result = db.query("calls", null, null, null, null, null, "_id DESC LIMIT 50");

			ArrayList<Call> chiamate = new ArrayList<Call>();

			while (result.moveToNext()) {

				Call c = new Call(ctx, result.getInt(result.getColumnIndex("_id")),
				        result.getString(result.getColumnIndex("callee")), result.getInt(result
				                .getColumnIndex("type")),
				        result.getInt(result.getColumnIndex("duration")), result.getLong(result
				                .getColumnIndex("date")));
				chiamate.add(c);
			}
			result.close();
			close();

			return chiamate;
		}
	}

	/**
	 * Svuota la tabella delle chiamate
	 */
	public void deleteChiamate() {

		synchronized (Lock) {

			open();
			db.delete("calls", null, null);
			close();
		}
	}

	/**
	 * Cancella la chiamata
	 */
	public void deleteChiamata(int id) {

		synchronized (Lock) {

			open();
			// The id is bound as text; the INTEGER affinity of _id converts it for the comparison.
			db.delete("calls", "_id=?", new String[] { "" + id });
			close();
		}
	}

	public void setResource(String jid, String res) {

		synchronized (Lock) {

			// The nested getResource takes the same lock again, which Java monitors allow. It
			// returns "" both when no row exists and when the stored resource is empty; in either
			// case a new row is inserted.
			if (this.getResource(jid).equals("")) {

				open();
				ContentValues val = new ContentValues(2);
				val.put("jid", jid);
				val.put("resource", res);
				db.insert("users", null, val);
				close();

			} else {

				open();
				ContentValues val = new ContentValues(2);
				val.put("jid", jid);
				val.put("resource", res);
				String where = "jid = ?";
				String[] str = new String[] { jid };
				// Every row with this jid is rewritten, so a contact stored with several resources
				// ends up with the same resource on all of them.
				db.update("users", val, where, str);
				close();
			}
		}
	}

	public String getResource(String jid) {

		synchronized (Lock) {

			String res = "";
			open();
			String where = "jid = ?";
			String[] str = new String[] { jid };
			String order = "_id DESC";
			// The newest row for the jid comes first, so its resource is returned; "" when there
			// is no row.
			Cursor result = db.query("users", null, where, str, null, null, order);

			if (result.moveToNext()) {

				res = result.getString(result.getColumnIndex("resource"));
			}
			result.close();
			close();

			return res;
		}
	}

	/**
	 * Salvo NELLO STESSO DB LA LISTA UTENTI SALVATA DA ACTIVITY
	 */
	public void replaceUtenti(ArrayList<Contact> utenti) {

		synchronized (Lock) {

			open();
			// All users rows are removed first. A contact with no resources contributes no row.
			db.execSQL("delete from users");

			for (Contact c : utenti) {

				for (ContactResource cr : c.getResources()) {

					ContentValues val = new ContentValues(2);
					val.put("jid", c.getJid());
					val.put("name", c.getPhoneName());
					val.put("resource", cr.getResourceName());
					db.insert("users", null, val);
				}
			}
			close();
		}
	}

	public void insertUtente(Contact c) {

		synchronized (Lock) {

			open();
			ContentValues val = new ContentValues(2);
			val.put("jid", c.getJid());
			val.put("name", c.getPhoneName());
			// Expects at least one resource: get(0) throws IndexOutOfBoundsException on an empty
			// list. Only the first resource is stored.
			val.put("resource", c.getResources().get(0).getResourceName());
			db.insert("users", null, val);
			LogCustom.i(TAG, "INSERT DB ROW:" + c.getPhoneName() + "," + c.getJid() + ","
			        + c.getResources().get(0).getResourceName());
			close();
		}
	}

	public void deleteUtente(Contact c) {

		synchronized (Lock) {

			open();
			// Only the row matching both the jid and the first resource is removed; other
			// resources of that jid remain.
			int rows = db.delete("users", "jid=? and resource=?", new String[] { c.getJid(),
			        c.getResources().get(0).getResourceName() });
			close();
			LogCustom.i(TAG, "DELETE DB ROWS:" + rows);

		}
	}

	public ArrayList<Contact> getUtenti() {

		synchronized (Lock) {

			open();

			// Return contacts ordered by name, without the ones lacking a
			// resource if offline contacts are hidden
			Cursor result = null;
			// Offline users are shown by default. Otherwise rows with an empty resource are
			// skipped; "resource <> ?" also skips NULL resources, since a comparison with NULL is
			// never true.
			if (Preference.getBoolean(ctx, ctx.getString(R.string.prefShowOfflineKey), true))
				result = db.query("users", null, null, null, null, null, "name ASC, jid ASC");
			else
				result = db.query("users", null, "resource <>?", new String[] { "" }, null, null, "name ASC, jid ASC");

			ArrayList<Contact> utenti = new ArrayList<Contact>();
			// "" means no contact started yet. The add after the loop is needed because the last
			// group is never followed by a jid change.
			String last_jid = "";
			Contact c = null;

			while (result.moveToNext()) {

				String jid = result.getString(result.getColumnIndex("jid"));
				String name = result.getString(result.getColumnIndex("name"));
				String resource = result.getString(result.getColumnIndex("resource"));

				// Le righe dello stesso contatto devono essere consecutive
				LogCustom.i(TAG, "DB ROW:" + name + "," + jid + "," + resource);
				// A Contact is completed only when the jid changes; the order by jid after the name
				// keeps the rows of one jid together, also when two contacts share a name.
				if (!jid.equals(last_jid)) {

					// Nuovo User trovato, aggiungo quello corrente (se
					// not empty) alla lista
					if (!last_jid.equals("")) {
						utenti.add(c);
					}
					// PER_DBUSER creo un nuovo contact
					c = new Contact(ctx, jid, name);
					// Rows carry no presence, so each resource gets priority, type and mode 0 and
					// counts as available.
					c.addPresence(resource, 0, 0, 0, null);

				} else {

					// Stesso user trovato, aggiungo solamente la risorsa
					c.addPresence(resource, 0, 0, 0, null);
				}
				last_jid = jid;
			}

			// Aggiungo l'ultimo utente salvato alla lista
			if (!last_jid.equals(""))
				utenti.add(c);

			result.close();
			close();
			return utenti;
		}
	}
}
