/*
 * Static helpers that tests call in a fixed order: register the contacts provider and the server
 * accounts, store credentials, then create and bind the service, then poll with await or settle
 * while the service's own threads and plain Smack connections exchange traffic through the local
 * server. Every wait goes through await, which drains Robolectric's main looper between checks so
 * broadcasts and handler posts reach the activities under test. The helpers keep no state of their
 * own; they read Robolectric's current application, its record of broadcasts and started services,
 * and the app's database singleton.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.stubs.AddressBookProvider;
import it.quaretix.utils.Preference;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part in tests, what Android does for the app: the contacts provider (the stand-in
 * from stubs/), starting and binding XMPPConnectionService; plus accounts on the local Prosody
 * (through the registration stand-in) and plain Smack clients as the other side of a call.
 */
public final class Host {

	/**
	 * Lets TabHost run its own code, as on a device: Robolectric's default TabHost shadow keeps tabs
	 * in a list of its own, so the TabWidget gets no tab views and the tab contents are never
	 * switched, and it calls the tab listener even for the tab already shown.
	 */
	@Implements(TabHost.class)
	public static class PlainTabHost extends ShadowViewGroup {
	}

	/**
	 * Paired with PlainTabHost: a shadow with no implementation methods lets TabSpec's own code
	 * run, so the indicators and contents the app sets reach the real TabHost.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}

	/**
	 * Only static helpers, so the class is never instantiated.
	 */
	private Host() {}

	/*
	 * On a device a crash in a background thread ends the app's process: the crash reporter's
	 * dialog mode calls System.exit(10). Here the process is the JVM that all tests share, and
	 * a service thread may outlive its test once Robolectric has reset the application; that
	 * exit is refused so that it cannot end the other tests.
	 */
	static {
		// Installed once, when the class is first loaded, for the whole JVM; checkPermission is
		// left empty so every other permission check passes and only the exit below is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Any other status still exits; only status 10 becomes a SecurityException thrown
				// on the thread that asked to exit.
				if (status == 10)
					throw new SecurityException("the crash reporter's exit is the test JVM's");
			}
		});
	}

	public static Application app() {
		// Robolectric creates this application anew for each test, so anything registered on it
		// lasts for one test only.
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the address book stand-in (once per test) and adds a contact to it. */
	public static void addressBook(String name, String number) {
		// A null client means no provider holds the contacts authority yet; a second call in the
		// same test finds one and skips the registration.
		if (app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null)
			Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
		// A null name only registers the provider and adds nothing, which is how the tests' setUp
		// methods start from an empty address book.
		if (name != null)
			AddressBookProvider.addContact(app(), name, number);
	}

	/**
	 * Gives the account phone@localhost this password, creating it if needed; the server puts every
	 * account in the roster group that all registered users share.
	 */
	public static void account(String phone, String password) throws Exception {
		// A plus sign in a query string is read as a space, so it is escaped; for +393331000021
		// the server receives the number with its plus. The body must be exactly OK, or the
		// assertion fails the test.
		try (InputStream in = new URL("http://127.0.0.1:8081/Register?phone=" + phone.replace("+", "%2B") + "&password=" + password).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").equals("OK"));
		}
	}

	/** Stores the credentials as LogInActivity does after a login on the "nuvola" server. */
	public static void credentials(String phone, String password) {
		// The server key, the domain key and the domain part of the JID all come from the same
		// resources, so the JID is always phone@domain; the resource Android and the prefix +39
		// are fixed values the tests compare against.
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
		// create() runs onCreate only; the binder from a single onBind call is then registered for
		// the service's component, so every later bindService from an activity receives this same
		// binder instead of starting another service.
		ServiceController<XMPPConnectionService> controller = Robolectric.buildService(XMPPConnectionService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XMPPConnectionService.class),
				controller.get().onBind(new Intent(app(), XMPPConnectionService.class)));
		// The caller owns the controller and must destroy it, as the tests' tearDown methods do.
		return controller;
	}

	/** Runs the main looper until the condition holds, for at most 20 s of real time. */
	public static void await(String what, BooleanSupplier condition) {
		// A wall-clock deadline, because what is awaited runs on the service's threads and on the
		// server, not on Robolectric's scheduler.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Draining the main looper before each check delivers the broadcasts and posts the
			// service's threads have queued, which the condition usually depends on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean())
					return;
			} catch (ConcurrentModificationException e) {
				// the service thread changed a list the condition reads: look again
			}
			// Checked only after a failing look, so a condition that turns true on the last poll
			// still passes; the test fails once 20000 ms have gone by.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// Polling every 50 ms leaves the background threads and the server time to
				// progress between checks.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Rethrown unchecked because callers do not declare InterruptedException.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the main looper until no broadcast has been sent for half a second (at most 20 s), as a
	 * user waits between taps for the echoes of the last one (presence, login, connection closed).
	 */
	public static void settle() {
		// Single-element arrays so the lambda can update them; seen starts at -1, which no count
		// equals, so the first poll records the count and starts the quiet period.
		int[] seen = { -1 };
		long[] quietSince = { 0 };
		await("the app to settle", () -> {
			int sent = shadowOf(app()).getBroadcastIntents().size();
			// Any new broadcast restarts the 500 ms quiet period: with counts 3, 3, 4 on
			// successive polls the clock restarts at the third poll, and the condition holds only
			// once 4 has stayed unchanged for more than 500 ms.
			if (sent != seen[0]) {
				seen[0] = sent;
				quietSince[0] = System.currentTimeMillis();
				return false;
			}
			return System.currentTimeMillis() - quietSince[0] > 500;
		});
	}

	/**
	 * Waits until the app's service has written its roster (ROSTER_STATS) and holds the peer's
	 * presence. The roster's table write may overwrite a presence that came in meanwhile, so the
	 * peer announces itself again.
	 */
	public static void peerSeen(XMPPConnection peer, String phone) {
		// The recorded broadcasts stay for the whole test, so a ROSTER_STATS sent before this call
		// also satisfies the wait.
		await("roster", () -> shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> "it.quaretix.android.androidim.ROSTER_STATS".equals(i.getAction())));
		// Sent after the roster write, so this presence lands on a table the roster will not
		// overwrite again.
		peer.sendPacket(new Presence(Presence.Type.available));
		// The resource is the part of the peer's full JID after the slash; without a slash indexOf
		// gives -1 and the whole user string is compared.
		await("peer's presence", () -> DbConnector.getDatabaseIstance(app()).getUtenti().stream()
				.anyMatch(c -> c.getJid().equals(phone + "@localhost") && c.getResources().stream()
						.anyMatch(r -> r.getResourceName().equals(peer.getUser().substring(peer.getUser().indexOf('/') + 1)))));
	}

	/** A plain Smack client logged in as phone@localhost, the other side of a conversation. */
	public static XMPPConnection peer(String phone, String password) throws XMPPException {
		// Android matches the resource credentials() stores for the app.
		return peer(phone, password, "Android");
	}

	/** A plain Smack client logged in as phone@localhost/resource; a login the server leaves unanswered is tried again. */
	public static XMPPConnection peer(String phone, String password, String resource) throws XMPPException {
		// At most three attempts: a failure carrying an XMPP error means the server answered, for
		// example by rejecting the login, and is thrown at once, while a failure without one is
		// retried until the third is thrown.
		for (int attempt = 1;; attempt++) {
			// Plain TCP to the local server on port 5222 with security disabled, so the client
			// needs no certificate.
			ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
			cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			XMPPConnection con = new XMPPConnection(cc);
			try {
				con.connect();
				con.login(phone, password, resource);
				return con;
			} catch (XMPPException e) {
				// Closes the half-open connection before the next attempt opens a new one.
				con.disconnect();
				if (attempt == 3 || e.getXMPPError() != null)
					throw e;
			}
		}
	}

	/** Whether the app's service says it is logged in, through its binder. */
	public static boolean loggedIn(XMPPConnectionServiceCall service) {
		try {
			// The binder call declares a checked exception, which a BooleanSupplier given to await
			// cannot throw, so any failure is rethrown unchecked.
			return service.isLoggedIn();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The number of conversations the statistics stand-in has stored. */
	public static int conversations() {
		try {
			// A POST with no body; the answer is JSON whose data object holds num_conversazioni,
			// read as an int.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8085/GetStats").openConnection();
			c.setRequestMethod("POST");
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getInt("num_conversazioni");
			}
		} catch (Exception e) {
			// Any I/O or JSON failure becomes unchecked, so the call can sit inside an await
			// condition.
			throw new RuntimeException(e);
		}
	}

	/** The text of a TextView of the activity. */
	public static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView and NullPointerException if the
		// activity has no view with that id.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the GlowPad handle from the centre onto a target, as a finger does. */
	public static void drag(View pad, int target) {
		// Target 0 lies to the right of the centre and each next index a quarter turn
		// counterclockwise, at 70% of half the shorter side. For a 400x300 pad: centre (200,150),
		// d = 105, so target 0 ends at (305,150) and target 1 at (200,45), since screen y grows
		// downward and the sine is subtracted.
		float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
		float d = Math.min(pad.getWidth(), pad.getHeight()) / 2f * 0.7f;
		float x = cx + (float) (d * Math.cos(target * Math.PI / 2)), y = cy - (float) (d * Math.sin(target * Math.PI / 2));
		// Down, move and up at 0, 10 and 20 ms of event time make one gesture; the pad must be
		// laid out first, since a zero size puts every target on the centre.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
	}
}
