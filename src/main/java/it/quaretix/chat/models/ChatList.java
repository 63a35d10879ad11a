/*
 * Keeps a conversation's messages in display order and answers questions about the ones this user
 * sent, matching them by the id the service assigned. Each lookup checks isSender first, so
 * received messages never match.
 */
package it.quaretix.chat.models;

import java.util.ArrayList;

/**
 * The messages of a conversation in the order they were shown.
 */
public class ChatList extends ArrayList<ChatMessage> {

	private static final long serialVersionUID = 1L;

	/**
	 * The text of the last message this user sent, or "" when none was sent.
	 */
	public String getLastSentMessage() {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i).isSender()) {
				return get(i).getText();
			}
		}
		return "";
	}

	/**
	 * True when some sent message carries this id. Received messages are skipped.
	 */
	public boolean isPresentId(String id) {
		for (ChatMessage m : this) {
			if (m.isSender() && m.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the sent message with this id as displayed by the peer.
	 */
	public void setDisplayed(String id) {
		for (ChatMessage m : this) {
			if (m.isSender() && m.getId().equals(id)) {
				m.setDisplayed(true);
			}
		}
	}
}
