package it.quaretix.chat.models;

import android.content.Context;

import it.quaretix.chat.tools.User;

public class Call extends Contact {

	/** Intero corrispondente al tipo della chiamata */
	private int type;

	/** Durata della chiamata */
	private int duration;

	/** formato LONG del Timestamp corrispondente alla data di inizio */
	private long date;

	/** Full jid relativo all'utente in corso di chiamata */
	private String fulljid;

	/** Rappresenta l'id con cui la chiamata è registrata nel database */
	private int db_id;

	/**
	 * Used when reading the calls table. db_id is the row's _id, which deleteChiamata needs.
	 */
	public Call(Context c, int db_id, String fulljid, int type, int duration, long date) {
		super(c, User.getJid(fulljid));
		this.db_id = db_id;
		this.fulljid = fulljid;
		this.type = type;
		this.duration = duration;
		this.date = date;
	}

	/**
	 * For calls not yet stored; db_id stays 0.
	 */
	public Call(Context c, String fulljid, int type, int duration, long date) {
		super(c, User.getJid(fulljid));
		this.fulljid = fulljid;
		this.type = type;
		this.duration = duration;
		this.date = date;
	}

	/**
	 * Returns the jid given to Contact, User.getJid(fulljid), not the full jid that setChiamata
	 * stores as callee.
	 */
	public String getCallee() {
		return getJid();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getDate() {
		return date;
	}

	public String getFullJid() {
		return fulljid;
	}

	public int getDbId() {
		return db_id;
	}

	public void setDate(long date) {
		this.date = date;
	}

}
