/*
 * Holds one roster entry: a jid, a phone number taken from the jid, a display name and a list of
 * ContactResource entries. Presence is read only from that list: type 0 counts as online, and type
 * 0 with mode 0 counts as available. Some getters use the resource with the highest priority,
 * others take the smallest type or mode over all resources. compareTo sorts by the smallest
 * presence type first, then by name ignoring case.
 */
package it.quaretix.chat.models;

import android.content.Context;

import it.quaretix.chat.tools.ContactResource;
import it.quaretix.chat.tools.User;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Rubrica;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class Contact implements Comparable<Contact> {

	private Context context;
	private String jid;
	private String phoneName;
	private String phoneNumber;
	/**
	 * Kept in insertion order; addPresence appends even a repeated name, while addOrUpdatePresence
	 * matches on the resource name.
	 */
	private ArrayList<ContactResource> resources;

	public Contact(Context c, String jid) {
		this(c, jid, null);
	}

	/**
	 * phoneNumber is the jid's part before the @, as given by StringUtils.parseName. With no name
	 * passed in, the name is looked up from that number through Rubrica.
	 */
	public Contact(Context c, String jid, String phoneName) {
		context = c;
		this.jid = jid;
		this.phoneNumber = StringUtils.parseName(jid);
		if (phoneName != null) {
			this.phoneName = phoneName;
		} else {
			this.phoneName = Rubrica.getNameFromNumber(c, phoneNumber);
		}
		resources = new ArrayList<ContactResource>();
	}

	/**
	 * The first resource with an equal name is updated in place and the method returns; only when
	 * none matches is a new one appended.
	 */
	public void addOrUpdatePresence(String resourceName, int resourcePriority, int presenceType, int presenceMode,
	        String presenceMessage, String avatarHash) {

		// Cerco se esiste già una risorsa con il nome specificato
		int t = 0;
		while (t < resources.size()) {
			if (resources.get(t).getResourceName().equals(resourceName)) {

				resources.get(t).setResourcePriority(resourcePriority);
				resources.get(t).setPresenceType(presenceType);
				resources.get(t).setPresenceMode(presenceMode);
				resources.get(t).setPresenceMessage(presenceMessage);
				return;
			}
			t++;
		}

		// Se non esiste, l'aggiungo
		resources.add(new ContactResource(resourceName, resourcePriority, presenceType, presenceMode, presenceMessage));
	}

	/**
	 * No check for an existing name, so the same name can appear twice; DbConnector.getUtenti
	 * calls this once per stored row.
	 */
	public void addPresence(String resourceName, int resourcePriority, int presenceType, int presenceMode,
	        String presenceMessage) {

		resources.add(new ContactResource(resourceName, resourcePriority, presenceType, presenceMode, presenceMessage));
	}

	/**
	 * True only for a resource named Android, in any case, whose presence type is 0; the mode is
	 * not checked.
	 */
	public boolean isResourceAndroidPresent() {

		int t = 0;
		while (t < resources.size()) {
			if (resources.get(t).getPresenceType() == 0
			        && resources.get(t).getResourceName().equalsIgnoreCase("Android")) {
				return true;
			}
			t++;
		}

		return false;

	}

	public boolean isResourceWindowsPresent() {

		int t = 0;
		while (t < resources.size()) {
			if (resources.get(t).getPresenceType() == 0
			        && resources.get(t).getResourceName().equalsIgnoreCase("PC")) {
				return true;
			}
			t++;
		}

		return false;

	}

	/**
	 * The strict > keeps the first of equal priorities: priorities 1, 5, 5 give index 1. An empty
	 * list returns null.
	 */
	public ContactResource getHigherResource() {

		if (resources.size() != 0) {

			int higher_priority = Integer.MIN_VALUE;
			int high_priority_index = 0;

			int t = 0;
			while (t < resources.size()) {
				// Cerco la prima risorsa con la priorità maggiore
				if (resources.get(t).getResourcePriority() > higher_priority) {
					// mi salvo come riferiemento la risorsa con la priorità più
					// alta
					higher_priority = resources.get(t).getResourcePriority();
					high_priority_index = t;
				}
				t++;
			}
			return resources.get(high_priority_index);
		} else {
			return null;
		}
	}

	/**
	 * Cerco la prima risorsa con tipo e modo di presenza pari a 0. Se non la trovo torno null
	 */
	public ContactResource getAvailableResource() {

		if (resources.size() != 0) {

			int iResult = -1;
			int t = 0;
			while (t < resources.size()) {
				if (resources.get(t).getPresenceType() == 0
				        && resources.get(t).getPresenceMode() == 0) {
					iResult = t;
					// Setting t to the size ends the loop after the increment, so the first
					// matching resource wins.
					t = resources.size();
				}

				t++;
			}

			if (iResult == -1) {
				return null;
			} else {
				return resources.get(iResult);
			}
		} else {
			return null;
		}
	}

	public boolean isOnline() {

		boolean isOnline = false;
		int t = 0;
		while (t < resources.size()) {
			if (resources.get(t).getPresenceType() == 0) {
				isOnline = true;
				t = resources.size();
			}

			t++;
		}

		return isOnline;
	}

	/**
	 * Controllo se esiste più di una risorsa comunico.io disponibile
	 */
	public boolean isMultipleResourceAvailable() {

		// Counts resources with type 0 and mode 0 whose name User.isComunicoIO accepts; true needs
		// at least two.
		int n = 0;

		int t = 0;
		while (t < resources.size()) {
			if (resources.get(t).getPresenceType() == 0
			        && resources.get(t).getPresenceMode() == 0
			        && User.isComunicoIO(resources.get(t).getResourceName())) {
				LogCustom.d("Contact", getPhoneName() + " " + resources.get(t).getResourceName());
				n++;
			}

			t++;
		}

		return n > 1;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getJid() {
		return jid;
	}

	/**
	 * Message, mode and type below come from the highest-priority resource, with the defaults "",
	 * 0 and 99 when there are no resources.
	 */
	public String getPresenceMessage() {
		ContactResource contactResource = this.getHigherResource();
		return (contactResource != null ? contactResource.getPresenceMessage() : "");
	}

	public int getHighestResourcePresenceMode() {
		ContactResource contactResource = this.getHigherResource();
		return (contactResource != null ? contactResource.getPresenceMode() : 0);
	}

	/**
	 * Smallest mode over all resources, 0 when there are none, ignoring priority: mode 2 at
	 * priority 10 and mode 0 at priority 1 give 0 here but 2 from getHighestResourcePresenceMode.
	 */
	public int getBetterPresenceMode() {

		int presenceMode = Integer.MAX_VALUE;
		int i = 0;

		while (i < resources.size()) {
			if (resources.get(i).getPresenceMode() < presenceMode) {
				presenceMode = resources.get(i).getPresenceMode();
			}
			i++;
		}

		return (presenceMode == Integer.MAX_VALUE ? 0 : presenceMode);
	}

	public int getHigestPresenceType() {
		ContactResource contactResource = this.getHigherResource();
		return (contactResource != null ? contactResource.getPresenceType() : 99);
	}

	/**
	 * Smallest type over all resources, 99 when there are none, so in compareTo a contact with no
	 * resources sorts after any whose type is below 99.
	 */
	public int getBetterPresenceType() {

		int presenceType = Integer.MAX_VALUE;
		int i = 0;

		while (i < resources.size()) {
			if (resources.get(i).getPresenceType() < presenceType) {
				presenceType = resources.get(i).getPresenceType();
			}
			i++;
		}

		return (presenceType == Integer.MAX_VALUE ? 99 : presenceType);
	}

	public int countResources() {
		return resources.size();
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it change this contact.
	 */
	public ArrayList<ContactResource> getResources() {
		return resources;
	}

	/**
	 * Smaller best presence type sorts first, e.g. 0 before 99; equal types fall back to
	 * case-insensitive name order.
	 */
	@Override
	public int compareTo(Contact another) {
		return (getBetterPresenceType() < another.getBetterPresenceType() ? -1
		        : (getBetterPresenceType() > another.getBetterPresenceType() ? 1 : getPhoneName().compareToIgnoreCase(
		                another.getPhoneName())));
	}
}
