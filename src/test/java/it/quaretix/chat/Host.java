package it.quaretix.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.stubs.AddressBookProvider;
import it.quaretix.utils.Preference;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in tests, what Android does for the app: the contacts provider (the stand-in
 * from stubs/), starting and binding XMPPConnectionService; plus accounts on the local Prosody
 * (through the registration stand-in) and plain Smack clients as the other side of a call.
 */
public final class Host {

	private Host() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the address book stand-in (once per test) and adds a contact to it. */
	public static void addressBook(String name, String number) {
		if (app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null)
			Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
		if (name != null)
			AddressBookProvider.addContact(app(), name, number);
	}

	/** Gives the account phone@localhost this password, creating it if needed. */
	public static void account(String phone, String password) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8081/Register?phone=" + phone.replace("+", "%2B") + "&password=" + password).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").equals("OK"));
		}
	}

	/** Stores the credentials as LogInActivity does after a login on the "nuvola" server. */
	public static void credentials(String phone, String password) {
		Application a = app();
		Preference.set(a, a.getString(R.string.prefServerKey), a.getString(R.string.serverDefault_nuvola));
		Preference.set(a, a.getString(R.string.prefDomainNameKey), a.getString(R.string.domainName_nuvola));
		Preference.set(a, a.getString(R.string.prefJabberIdKey), phone + "@" + a.getString(R.string.domainName_nuvola));
		Preference.set(a, a.getString(R.string.prefPasswordKey), password);
		Preference.set(a, a.getString(R.string.prefResourceKey), "Android");
		Preference.set(a, a.getString(R.string.prefPrefixKey), "+39");
	}

	/** Creates XMPPConnectionService (it connects when credentials are stored) and binds it as the system would. */
	public static ServiceController<XMPPConnectionService> service() {
		ServiceController<XMPPConnectionService> controller = Robolectric.buildService(XMPPConnectionService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XMPPConnectionService.class),
				controller.get().onBind(new Intent(app(), XMPPConnectionService.class)));
		return controller;
	}

	/** Runs the main looper until the condition holds, for at most 20 s of real time. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A plain Smack client logged in as phone@localhost, the other side of a conversation. */
	public static XMPPConnection peer(String phone, String password) throws XMPPException {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection con = new XMPPConnection(cc);
		con.connect();
		con.login(phone, password, "Android");
		return con;
	}
}
