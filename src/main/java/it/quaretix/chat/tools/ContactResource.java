/*
 * Holds one resource of a contact together with its last known presence. The name is fixed at
 * construction. Priority, type, mode and status message have setters, so a newer presence can
 * update the same object in place.
 */
package it.quaretix.chat.tools;

/**
 * One XMPP resource of a contact (for example "Android" or "PC") with its presence: type 0 is
 * available, mode 0 is available too, as XMPPConnectionService maps them.
 */
public class ContactResource {

	private String resourceName;
	/**
	 * The priority the resource announced. This class stores it but never compares or sorts by it.
	 */
	private int resourcePriority;
	private int presenceType;
	private int presenceMode;
	/**
	 * The free-text status of the presence. Nothing here checks it, so it may be null.
	 */
	private String presenceMessage;

	public ContactResource(String resourceName, int resourcePriority, int presenceType, int presenceMode,
	        String presenceMessage) {
		this.resourceName = resourceName;
		this.resourcePriority = resourcePriority;
		this.presenceType = presenceType;
		this.presenceMode = presenceMode;
		this.presenceMessage = presenceMessage;
	}

	public String getResourceName() {
		return resourceName;
	}

	public int getResourcePriority() {
		return resourcePriority;
	}

	public void setResourcePriority(int resourcePriority) {
		this.resourcePriority = resourcePriority;
	}

	public int getPresenceType() {
		return presenceType;
	}

	public void setPresenceType(int presenceType) {
		this.presenceType = presenceType;
	}

	public int getPresenceMode() {
		return presenceMode;
	}

	public void setPresenceMode(int presenceMode) {
		this.presenceMode = presenceMode;
	}

	public String getPresenceMessage() {
		return presenceMessage;
	}

	public void setPresenceMessage(String presenceMessage) {
		this.presenceMessage = presenceMessage;
	}
}
