/*
 * Holds one chat line: its text, whether this user sent it, optional LIS glosses and translation,
 * and a displayed flag. The flag is later set through ChatList.setDisplayed. The two shorter
 * constructors forward to the full one and pass null for the parts they leave out.
 */
package it.quaretix.chat.models;

/**
 * One message of a conversation. Sent messages carry the id the XMPP service gave them, so the
 * peer's "displayed" event can be matched; received ones have an empty id.
 */
public class ChatMessage {

	private String id;
	private String text;
	private String lis;
	private String translation;
	private boolean sender;
	/**
	 * Starts false for every message, sent or received.
	 */
	private boolean displayed = false;

	/**
	 * Leaves both lis and translation null.
	 */
	public ChatMessage(String id, String text, boolean sender) {
		this(id, text, null, null, sender);
	}

	public ChatMessage(String id, String text, String lis, boolean sender) {
		this(id, text, lis, null, sender);
	}

	public ChatMessage(String id, String text, String lis, String translation, boolean sender) {
		this.id = id;
		this.text = text;
		this.lis = lis;
		this.translation = translation;
		this.sender = sender;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/** The LIS glosses of a received message, or null. */
	public String getLis() {
		return lis;
	}

	/** The translation of a received message, or null. */
	public String getTranslation() {
		return translation;
	}

	/** True for a message this user sent. */
	public boolean isSender() {
		return sender;
	}

	/** True once the peer has reported the message as displayed. */
	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}
}
