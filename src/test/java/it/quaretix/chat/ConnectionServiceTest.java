/*
 * Robolectric tests of XMPPConnectionService against a live XMPP server, with extra accounts
 * logged in through Smack acting as peers. Each test registers accounts and stored credentials
 * through Host, starts the service, and usually binds to it through the XMPPConnectionServiceCall
 * stub. It then waits for effects the service shows only asynchronously: broadcasts caught by
 * record, the run notification's text, presence seen on the peer side, and rows in the database.
 * Network changes are simulated with the connectivity broadcasts built by network. Every peer
 * connection goes into peers so tearDown can close it after the service is destroyed.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Contact;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.chat.tools.ContactResource;
import it.quaretix.utils.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

	private static final String ME = "+393331000011";
	private static final String PEER = "+393331000012";
	/**
	 * Every Smack connection a test opens, so tearDown disconnects them even when an assertion
	 * fails partway through.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	/**
	 * Stays null in tests that never start the service, hence the null check in tearDown.
	 */
	private ServiceController<XMPPConnectionService> service;

	@Before
	public void setUp() {
		// A fresh DbConnector singleton for each test.
		DbConnector.dbConnectorIstance = null;
		Host.addressBook(null, null);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		for (XMPPConnection p : peers)
			p.disconnect();
	}

	@Test
	public void binderLogsInStoresAddressBookRosterAndFollowsPresence() throws Exception {
		String stranger = "+393331000013";
		Host.account(ME, "11111");
		Host.account(PEER, "22222");
		// The stranger is registered and online but is not in the address book.
		Host.account(stranger, "33333");
		XMPPConnection peer = Host.peer(PEER, "22222");
		peers.add(peer);
		peers.add(Host.peer(stranger, "33333"));
		// Stored without the +39 prefix, yet still matched to PEER. The stranger, absent from the
		// address book, gets no stored resources.
		Host.addressBook("Peer", "3331000012");
		Host.credentials(ME, "11111");
		// Registered before the service starts so the first roster broadcast is not missed.
		List<Intent> stats = record("it.quaretix.android.androidim.ROSTER_STATS");
		service = Host.service();
		// The binder from onBind, wrapped in the AIDL interface the way a client activity would
		// use it.
		XMPPConnectionServiceCall call = XMPPConnectionServiceCall.Stub.asInterface(service.get().onBind(null));

		Host.await("login", () -> Host.loggedIn(call));
		Host.await("online notification", () -> "online".equals(runNotification()));
		Host.await("roster stats", () -> !stats.isEmpty());
		// every registered user but oneself, as the server gives any account its roster
		assertEquals(peer.getRoster().getEntryCount(), stats.get(0).getIntExtra("stats_registered_users", 0));
		Host.peerSeen(peer, PEER);
		assertTrue(resources(stranger).isEmpty());

		// xa is the mode the peer then reads back from ME's presence.
		call.setStatus(null, "available", "xa");
		Host.await("peer sees busy", () -> peer.getRoster().getPresence(ME + "@localhost").getMode() == Presence.Mode.xa);

		peer.disconnect();
		// The peer's Android resource leaves the stored contact once its unavailable presence
		// arrives.
		Host.await("peer stored offline", () -> !resources(PEER).contains("Android"));

		call.disconnect();
		// Disconnecting both ends the session and switches the run notification text to offline.
		Host.await("logged out", () -> !Host.loggedIn(call) && "offline".equals(runNotification()));
	}

	@Test
	public void networkBackReconnectsWithSavedStatus() throws Exception {
		String me = "+393331000014";
		Host.account(me, "44444");
		Host.account("+393331000015", "55555");
		XMPPConnection peer = Host.peer("+393331000015", "55555");
		peers.add(peer);
		Host.credentials(me, "44444");
		// Sent sticky, so a connectivity receiver registered later still receives it and finds the
		// network up.
		Host.app().sendStickyBroadcast(network(NetworkInfo.State.CONNECTED));
		service = Host.service();
		XMPPConnectionServiceCall call = XMPPConnectionServiceCall.Stub.asInterface(service.get().onBind(null));
		Host.await("login", () -> Host.loggedIn(call));
		Host.settle();
		// This status is the one expected to come back after the reconnection below.
		call.setStatus(null, "available", "xa");
		Host.await("peer sees busy", () -> peer.getRoster().getPresence(me + "@localhost").getMode() == Presence.Mode.xa);

		call.disconnect();
		Host.await("disconnected", () -> !peer.getRoster().getPresence(me + "@localhost").isAvailable() && "offline".equals(runNotification()));
		// The network goes down and comes back with no new setStatus call. The peer must still see
		// xa, so the service kept the status it had before disconnecting.
		Host.app().sendBroadcast(network(NetworkInfo.State.DISCONNECTED));

		Host.app().sendBroadcast(network(NetworkInfo.State.CONNECTED));
		Host.await("peer sees busy again", () -> peer.getRoster().getPresence(me + "@localhost").getMode() == Presence.Mode.xa);
		Host.await("online notification", () -> "online".equals(runNotification()));
	}

	@Test
	public void unreachableServerAndWrongPasswordAreBroadcast() throws Exception {
		List<Intent> failed = record("it.quaretix.android.androidim.CONNECTION_FAILED");
		List<Intent> loginFailed = record("it.quaretix.android.androidim.LOGIN_FAILED");
		Host.credentials(ME, "11111");
		// Port 1 is expected to be unreachable, so only CONNECTION_FAILED should be broadcast.
		Preference.set(Host.app(), "prefServerPortKey", "1");
		service = Host.service();
		Host.await("connection failed", () -> !failed.isEmpty());
		// Destroyed before the second start, which reassigns service.
		service.destroy();

		Host.account(ME, "11111");
		// The stored password differs from the registered one, so the connection succeeds and the
		// login fails.
		Host.credentials(ME, "99999");
		Preference.set(Host.app(), "prefServerPortKey", "5222");
		service = Host.service();
		Host.await("login failed", () -> !loginFailed.isEmpty());
		assertFalse(service.get().isUserLoggedIn());
		// The count is still one: the wrong password raised LOGIN_FAILED, not a second
		// CONNECTION_FAILED.
		assertEquals(1, failed.size());
	}

	@Test
	public void bootStartsServiceOnlyWithStoredCredentials() {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The condition is already true, so this only passes through Host.await before the started
		// services are read.
		Host.await("boot", () -> true);
		// Without stored credentials the boot broadcast starts no service.
		assertNull(shadowOf(Host.app()).getNextStartedService());

		Host.credentials(ME, "11111");
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.await("boot", () -> true);
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(XMPPConnectionService.class.getName(), started.getComponent().getClassName());
	}

	/** A message from a sender the roster lacks (the user's own account on another client) still arrives; the roster's table write closes the database. */
	@Test
	public void messageFromSenderOutsideTheRosterArrives() throws Exception {
		String me = "+393331000016";
		Host.account(me, "16161");
		Host.credentials(me, "16161");
		List<Intent> messages = record("it.quaretix.android.androidim.NEW_MESSAGE");
		service = Host.service();
		Host.await("login", () -> service.get().isUserLoggedIn());
		Host.settle();
		assertFalse(DbConnector.getDatabaseIstance(Host.app()).db.isOpen());

		// The same account logs in under resource PC, so the sender is the user's own JID on
		// another client, not a roster entry.
		XMPPConnection other = Host.peer(me, "16161", "PC");
		peers.add(other);
		other.sendPacket(message(me + "@localhost/Android", "ciao"));
		Host.await("the message", () -> !messages.isEmpty());
		// The broadcast carries the message body in its message extra.
		assertEquals("ciao", messages.get(0).getStringExtra("message"));
	}

	/** With messages from two peers, the "displayed" receipt to one carries the id of that peer's message. */
	@Test
	public void receiptCarriesTheIdOfThatPeersMessage() throws Exception {
		String me = "+393331000017", a = "+393331000018", b = "+393331000019";
		Host.account(me, "17171");
		Host.account(a, "18181");
		Host.account(b, "19191");
		XMPPConnection pa = Host.peer(a, "18181"), pb = Host.peer(b, "19191");
		peers.add(pa);
		peers.add(pb);
		// Filled on Smack's listener thread while the test thread reads it, hence a concurrent
		// list.
		List<Message> atA = new CopyOnWriteArrayList<Message>();
		pa.addPacketListener(p -> atA.add((Message) p), new PacketTypeFilter(Message.class));
		Host.credentials(me, "17171");
		List<Intent> messages = record("it.quaretix.android.androidim.NEW_MESSAGE");
		service = Host.service();
		XMPPConnectionServiceCall call = XMPPConnectionServiceCall.Stub.asInterface(service.get().onBind(null));
		Host.await("login", () -> Host.loggedIn(call));

		Message fromA = message(me + "@localhost/Android", "da A");
		pa.sendPacket(fromA);
		// Waiting for each broadcast in turn fixes the order: A's message first and B's last. The
		// receipt therefore has to be chosen by peer, not by taking the latest message.
		Host.await("A's message", () -> messages.size() == 1);
		pb.sendPacket(message(me + "@localhost/Android", "da B"));
		Host.await("B's message", () -> messages.size() == 2);
		call.sendEvent(a + "@localhost/Android", XMPPConnectionService.EVENT_DISPLAYED);
		Host.await("receipt at A", () -> !atA.isEmpty());
		// The receipt sent to A reuses the packet id of A's own message.
		assertEquals(fromA.getPacketID(), atA.get(0).getPacketID());
	}

	/** Network back while connected (the resource changed in the settings meanwhile): the old connection goes; disconnect releases the wake lock; presence writes close the database. */
	@Test
	public void networkBackReplacesTheConnectionAndDisconnectReleasesWakeLock() throws Exception {
		String me = "+393331000111", other = "+393331000112";
		Host.account(me, "11100");
		Host.account(other, "11200");
		XMPPConnection peer = Host.peer(other, "11200");
		peers.add(peer);
		Host.addressBook("Peer", "3331000112");
		Host.credentials(me, "11100");
		Host.app().sendStickyBroadcast(network(NetworkInfo.State.CONNECTED));
		service = Host.service();
		XMPPConnectionServiceCall call = XMPPConnectionServiceCall.Stub.asInterface(service.get().onBind(null));
		Host.await("login", () -> Host.loggedIn(call));
		Host.peerSeen(peer, other);
		Host.settle();
		assertFalse(DbConnector.getDatabaseIstance(Host.app()).db.isOpen());

		// Changed while still connected. The next connection uses Tablet as its resource.
		Preference.set(Host.app(), "prefResourceKey", "Tablet");
		Host.app().sendBroadcast(network(NetworkInfo.State.DISCONNECTED));
		Host.app().sendBroadcast(network(NetworkInfo.State.CONNECTED));
		// Both checks read the peer's roster: the Tablet resource is online and the Android one is
		// gone. The old connection was therefore closed, not left open beside the new one.
		Host.await("peer sees the new connection", () -> peer.getRoster().getPresenceResource(me + "@localhost/Tablet").isAvailable());
		Host.await("peer sees the old one gone", () -> !peer.getRoster().getPresenceResource(me + "@localhost/Android").isAvailable());

		call.disconnect();
		// The latest wake lock recorded by ShadowPowerManager must no longer be held once logged
		// out.
		Host.await("wake lock released", () -> !Host.loggedIn(call) && !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** A status set before any connection, and the avatar of a contact without one, crash no thread of the service. */
	@Test
	public void statusBeforeConnectingAndAvatarWithoutPictureCrashNothing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// The previous default handler, restored in finally so later tests keep it.
		Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			// Only throwables whose stack trace mentions XMPPConnectionService are counted, so
			// crashes elsewhere in the process are ignored.
			if (Arrays.toString(e.getStackTrace()).contains("XMPPConnectionService"))
				crashes.add(e);
		});
		try {
			service = Host.service();
			XMPPConnectionServiceCall call = XMPPConnectionServiceCall.Stub.asInterface(service.get().onBind(null));
			// No credentials are stored yet, so this status is set with no connection at all.
			call.setStatus(null, "available", "xa");
			// A fixed sleep, because a crash on another thread raises no event to wait for.
			Thread.sleep(1000);
			// Compared as text so that a failure prints the recorded throwables.
			assertEquals("[]", crashes.toString());
			service.destroy();

			String me = "+393331000113";
			Host.account(me, "11300");
			Host.credentials(me, "11300");
			service = Host.service();
			XMPPConnectionServiceCall logged = XMPPConnectionServiceCall.Stub.asInterface(service.get().onBind(null));
			Host.await("login", () -> Host.loggedIn(logged));
			// The logged-in user's own bare JID, an entry with no picture.
			logged.getAvatar(me + "@localhost");
			Thread.sleep(2000);
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(device);
		}
	}

	/** A Jabber ID saved in the settings without its domain leaves the service offline instead of crashing its start. */
	@Test
	public void jabberIdWithoutDomainLeavesServiceOffline() {
		Host.credentials(ME, "11111");
		// A Jabber ID with no @ and no domain.
		Preference.set(Host.app(), "prefJabberIdKey", ME);
		service = Host.service();
		// Reaching this line means the service's start threw nothing; the service simply stays
		// logged out.
		assertFalse(service.get().isUserLoggedIn());
	}

	private static Message message(String to, String body) {
		// A chat message to a full JID. The sender is whichever connection sends it.
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		return m;
	}

	private static List<Intent> record(String action) {
		List<Intent> intents = new ArrayList<Intent>();
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, new IntentFilter(action));
		return intents;
	}

	/**
	 * Resource names stored for the contact whose JID is phone@localhost. The list is empty when
	 * that contact or its resources are absent.
	 */
	private static List<String> resources(String phone) {
		List<String> names = new ArrayList<String>();
		for (Contact c : DbConnector.getDatabaseIstance(Host.app()).getUtenti())
			if (c.getJid().equals(phone + "@localhost"))
				for (ContactResource r : c.getResources())
					names.add(r.getResourceName());
		return names;
	}

	/**
	 * Text of the service's run notification, or null while none is posted. Tests compare it with
	 * online and offline.
	 */
	private static String runNotification() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(XMPPConnectionService.NOTIFICATION_RUN_ID);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static Intent network(NetworkInfo.State state) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// An available Wi-Fi NetworkInfo whose detailed state matches state: CONNECTED or
		// DISCONNECTED.
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		return intent;
	}
}
