/*
 * Runs MainActivity against a logged-in XMPPConnectionService and plain Smack peers on the local
 * server: the contact list, the contact dialog's call, dial and SMS actions, the choice between
 * resources, the status spinner, connection failure, the tab extra and the menu. Accounts come
 * from the registration server, whose shared roster group makes every user a contact of every
 * other, and the address book gives them names. loggedIn fixes the order: credentials, then the
 * service, then its login, then the activity, so the screen binds a service that is already
 * online. Every peer connection is kept in peers for tearDown to close.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import it.quaretix.chat.activity.DialerActivity;
import it.quaretix.chat.activity.LogInActivity;
import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Contact;
import it.quaretix.chat.models.ContactAdapter;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.utils.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tab shadows let the real TabHost switch tabs, and DeviceBroadcastReceiver gives each ordered
 * delivery its own result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.PlainTabHost.class, Host.PlainTabSpec.class,
		MainActivityContactsTest.DeviceBroadcastReceiver.class })
public class MainActivityContactsTest {

	/**
	 * Robolectric gives a receiver the result of an ordered broadcast when it is sent, not when it
	 * is delivered, so a receiver that the service's threads send to in quick succession may get a
	 * result that an earlier delivery already finished; on a device each delivery has its own.
	 */
	@Implements(BroadcastReceiver.class)
	public static class DeviceBroadcastReceiver extends ShadowBroadcastReceiver {
		@RealObject
		private BroadcastReceiver receiver;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			// The result left from an earlier delivery; once its future is done it is cleared so
			// it is not handed on to this delivery.
			BroadcastReceiver.PendingResult result = receiver.getPendingResult();
			if (result != null && ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone())
				receiver.setPendingResult(null);
			super.onReceive(context, intent, abort);
		}
	}

	// Every connection opened through login, disconnected in tearDown.
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	private ServiceController<XMPPConnectionService> service;

	@Before
	public void setUp() {
		DbConnector.dbConnectorIstance = null;
		Host.addressBook(null, null);
		// Reports the telephony feature, as a phone has.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		for (XMPPConnection p : peers)
			p.disconnect();
	}

	@Test
	public void registeredUsersSeeEachOtherAndTheContactDialogCalls() throws Exception {
		String me = "+393331000021", peer = "+393331000022";
		// both accounts come from the registration server alone: its shared roster group makes them contacts
		Host.account(me, "21212");
		Host.account(peer, "22222");
		XMPPConnection p = login(peer, "22222", "Android");
		List<Message> inbox = new CopyOnWriteArrayList<Message>();
		// The listener runs on Smack's reader thread while the test reads the list on its own,
		// hence the copy-on-write list.
		p.addPacketListener(m -> inbox.add((Message) m), new PacketTypeFilter(Message.class));
		// Stored without the +39 prefix, as a phone's address book holds it; the dialog still
		// shows the name Peer for the +39 account.
		Host.addressBook("Peer", "3331000022");
		MainActivity a = loggedInMain(me, "21212");
		Host.peerSeen(p, peer);
		ListView list = a.findViewById(R.id.contactList1);
		ContactAdapter contacts = (ContactAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The wrapped adapter does not count the header row, so one contact gives a count of 1.
		Host.await("peer listed online", () -> contacts.getCount() == 1 && contacts.getContact(1).getAvailableResource() != null
				&& contacts.getContact(1).getAvailableResource().getResourceName().equals("Android"));
		Host.await("me online at the peer", () -> p.getRoster().getPresence(me + "@localhost").isAvailable());
		// The registered-users statistic must equal the number of roster entries the peer sees.
		assertEquals("" + p.getRoster().getEntryCount(), ((TextView) a.findViewById(R.id.tv_stats_users_registered)).getText().toString());

		Dialog dialog = tap(list);
		assertEquals("Peer", ((TextView) dialog.findViewById(R.id.tvNome)).getText().toString());
		assertEquals(peer, ((TextView) dialog.findViewById(R.id.tvNumero)).getText().toString());
		// The in-app call starts DialerActivity with the peer's full JID and resource in a tel
		// URI.
		dialog.findViewById(R.id.llCallCio).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("tel:" + peer + "@localhost/Android", call.getDataString());
		// Creating the dialer from that intent is what makes CALL_SEND reach the peer; the dialer
		// is torn down before the next tap.
		ActivityController<DialerActivity> dialer = Robolectric.buildActivity(DialerActivity.class, call).setup();
		Host.await("CALL_SEND at the peer", () -> inbox.stream().anyMatch(m -> m.getProperty(XMPPConnectionService.CALL_SEND) != null));
		dialer.pause().stop().destroy();

		// Each tap opens a fresh dialog; this action hands the plain number to the phone's dialer.
		tap(list).findViewById(R.id.llCallDialer).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + peer, dial.getDataString());

		tap(list).findViewById(R.id.llSMS).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms", sms.getData().getScheme());
		assertEquals(peer, sms.getData().getSchemeSpecificPart());

		// Context item 0 at list position 1, the first contact, asks to add the number to the
		// address book.
		a.onContextItemSelected(contextItem(0, new AdapterContextMenuInfo(null, 1, 0)));
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(peer, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void severalResourcesAskWhichOneToCall() throws Exception {
		String me = "+393331000025", peer = "+393331000026";
		Host.account(me, "25252");
		Host.account(peer, "26262");
		// One account on two resources, so the server reports the contact with two available
		// clients.
		XMPPConnection android = login(peer, "26262", "Android");
		XMPPConnection pc = login(peer, "26262", "PC");
		Host.addressBook("Peer", "3331000026");
		MainActivity a = loggedInMain(me, "25252");
		Host.peerSeen(android, peer);
		// peerSeen for each connection, since each resource's presence must reach the database.
		Host.peerSeen(pc, peer);
		ListView list = a.findViewById(R.id.contactList1);
		// An adapter count of 2 is the header plus one row: both resources belong to the same
		// contact.
		Host.await("peer listed with two resources", () -> list.getAdapter().getCount() == 2
				&& DbConnector.getDatabaseIstance(Host.app()).getUtenti().get(0).isMultipleResourceAvailable());

		tap(list).findViewById(R.id.llCallCio).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second resource, PC; the call URI carries it while the jid extra holds the
		// bare JID.
		shadowOf(chooser).clickOnItem(1);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals("tel:" + peer + "@localhost/PC", call.getDataString());
		assertEquals(peer + "@localhost", call.getStringExtra("jid"));
	}

	@Test
	public void statusSpinnerSendsPresenceDisconnectsAndComesBack() throws Exception {
		String me = "+393331000023", peer = "+393331000024";
		Host.account(me, "23232");
		Host.account(peer, "24242");
		XMPPConnection p = login(peer, "24242", "Android");
		Host.addressBook("Peer", "3331000024");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		// Built but set up only after the service has logged in.
		loggedIn(me, "23232", c);
		Spinner spin = c.get().findViewById(R.id.status);
		// Settling first lets the login's broadcasts pass, so they cannot reset the selection made
		// next.
		Host.settle();
		spin.setSelection(1);
		// Position 1 sends the xa mode and is saved as currentSelection, which the next screen
		// reads back.
		Host.await("peer sees busy", () -> p.getRoster().getPresence(me + "@localhost").getMode() == Presence.Mode.xa
				&& spin.getSelectedItemPosition() == 1 && PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("currentSelection", 0) == 1);
		Host.settle();

		// Destroying the activity leaves the service running, so the new screen binds the same
		// logged-in service.
		c.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spin2 = again.findViewById(R.id.status);
		Host.await("busy shown again", () -> spin2.getSelectedItemPosition() == 1);

		ListView list = again.findViewById(R.id.contactList1);
		// Header plus the online peer.
		Host.await("peer listed", () -> list.getAdapter().getCount() == 2);
		Host.settle();
		// Position 2 logs out: the peer sees the account unavailable and the list keeps only its
		// header.
		spin2.setSelection(2);
		Host.await("peer sees offline", () -> !p.getRoster().getPresence(me + "@localhost").isAvailable());
		Host.await("contacts offline", () -> list.getAdapter().getCount() == 1);
		Host.settle();
		assertFalse(service.get().isUserLoggedIn());

		// "Disponibile" logs in again with that status
		spin2.setSelection(0);
		// Logging in again sends an available presence whose mode is no longer xa.
		Host.await("peer sees available", () -> service.get().isUserLoggedIn() && p.getRoster().getPresence(me + "@localhost").isAvailable()
				&& p.getRoster().getPresence(me + "@localhost").getMode() != Presence.Mode.xa);
		Host.settle();
		assertEquals(0, spin2.getSelectedItemPosition());
		assertTrue(service.get().isUserLoggedIn());
	}

	@Test
	public void unreachableServerShowsConnectionFailed() {
		Host.credentials("+393331000027", "27272");
		// Port 1, with nothing listening, makes the service's connection attempt fail.
		Preference.set(Host.app(), "prefServerPortKey", "1");
		service = Host.service();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.await("connection failed dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Host.app().getString(R.string.ConnectionFailedTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After the failure the status spinner shows position 2, the offline entry.
		assertEquals(2, ((Spinner) a.findViewById(R.id.status)).getSelectedItemPosition());
	}

	@Test
	public void tabExtraOpensThatTab() {
		Intent notification = new Intent(Host.app(), MainActivity.class).putExtra("TAB", 2);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
		// Depends on the plain tab shadows, since the default shadow does not switch tab contents.
		assertEquals(2, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void menuLogoutClearsCredentialsAndExitStopsService() {
		Host.credentials("+393331000028", "28282");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Logout empties both stored credentials, returns to the login screen and finishes.
		shadowOf(c.get()).clickMenuItem(R.id.menuMainLogout);
		assertEquals("", Preference.getString(Host.app(), "prefJabberIdKey", null));
		assertEquals("", Preference.getString(Host.app(), "prefPasswordKey", null));
		assertEquals(LogInActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		// The stop request is read from Robolectric's record after the finishing activity has
		// paused.
		c.pause();
		assertEquals(XMPPConnectionService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());

		Host.credentials("+393331000028", "28282");
		ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
		// Exit also finishes and stops the service, but keeps the credentials for the next start.
		shadowOf(c2.get()).clickMenuItem(R.id.menuMainExit);
		assertTrue(c2.get().isFinishing());
		c2.pause();
		assertEquals(XMPPConnectionService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals("+393331000028@localhost", Preference.getString(Host.app(), "prefJabberIdKey", null));
	}

	/** Two address-book contacts with the same name, each online on two clients, are listed once each. */
	@Test
	public void contactsWithTheSameNameAreListedOnceEach() throws Exception {
		String me = "+393331000291", a = "+393331000292", b = "+393331000293";
		Host.account(me, "29191");
		Host.account(a, "29292");
		Host.account(b, "29393");
		// Each number is logged in on two resources; only the Android connections are kept for
		// peerSeen.
		XMPPConnection aAndroid = login(a, "29292", "Android"), bAndroid = login(b, "29393", "Android");
		login(a, "29292", "PC");
		login(b, "29393", "PC");
		// Two entries with the same display name and different numbers.
		Host.addressBook("Rossi", "3331000292");
		Host.addressBook("Rossi", "3331000293");
		MainActivity act = loggedInMain(me, "29191");
		Host.peerSeen(aAndroid, a);
		Host.peerSeen(bAndroid, b);
		Host.settle();
		ListView list = act.findViewById(R.id.contactList1);
		// Header plus one row per contact: equal names are not merged, and each contact's second
		// resource adds no row.
		assertEquals(3, list.getAdapter().getCount());
		for (Contact c : DbConnector.getDatabaseIstance(Host.app()).getUtenti())
			assertTrue(c.getJid(), c.isMultipleResourceAvailable());
	}

	/** The service logged in with stored credentials, then the main screen bound to it. */
	private MainActivity loggedInMain(String me, String password) throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		loggedIn(me, password, c);
		return c.get();
	}

	private void loggedIn(String me, String password, ActivityController<MainActivity> c) throws Exception {
		// Credentials must come before the service, which connects on create only when they are
		// stored; setup waits for the login so the activity binds an online service.
		Host.credentials(me, password);
		service = Host.service();
		Host.await("service login", () -> service.get().isUserLoggedIn());
		c.setup();
	}

	/** Taps the first contact row (the tutorial header is row 0) and returns the contact dialog. */
	private static Dialog tap(ListView list) {
		// getView(1) supplies a real row view to the click listener; row 1 is the first contact
		// because row 0 is the header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		return ShadowDialog.getLatestDialog();
	}

	private static RoboMenuItem contextItem(int id, ContextMenuInfo info) {
		// onContextItemSelected reads the clicked position from the item's menu info, so the
		// override returns the info passed in.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private XMPPConnection login(String phone, String password, String resource) throws Exception {
		XMPPConnection con = Host.peer(phone, password, resource);
		// Kept so tearDown disconnects it even when the test fails.
		peers.add(con);
		return con;
	}
}
