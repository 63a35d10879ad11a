/*
 * Drives incoming calls end to end. A second XMPP connection plays the caller and sends message
 * properties to the app's account; the running XMPPConnectionService opens AnswerActivity; the
 * tests act on that screen. Each test then checks the property the caller gets back, the call type
 * stored in the database and the broadcasts sent. setUp waits for the login, the peer's presence
 * and the roster, and every screen built is kept so tearDown can close it before the service goes.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import it.quaretix.chat.activity.AnswerActivity;
import it.quaretix.chat.activity.VoiceChat;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.service.XMPPConnectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Incoming call: the service opens AnswerActivity on a CALL_SEND from a peer on Prosody. */
@RunWith(RobolectricTestRunner.class)
public class AnswerActivityTest {

	/**
	 * Numbers in JID form, used both as account names and as address-book numbers.
	 */
	private static final String ME = "+393332000011";
	private static final String PEER = "+393332000012";
	private static final String PW = "13579";

	private ServiceController<XMPPConnectionService> service;
	private XMPPConnection peer;
	/**
	 * Filled from the connection's listener thread and read from the test thread, hence a
	 * copy-on-write list.
	 */
	private final List<Message> received = new CopyOnWriteArrayList<Message>();
	/**
	 * Every AnswerActivity built by ring, so tearDown can close each one.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Reset so that no database object from an earlier test is reused.
		DbConnector.dbConnectorIstance = null;
		Host.account(ME, PW);
		Host.account(PEER, PW);
		Host.addressBook("Peer", PEER);
		Host.credentials(ME, PW);
		service = Host.service();
		peer = Host.peer(PEER, PW);
		// Records every Message the peer receives, which is how the app's answers are checked.
		peer.addPacketListener(p -> received.add((Message) p), new PacketTypeFilter(Message.class));
		Host.await("login", () -> service.get().isUserLoggedIn());
		Host.await("peer's presence", () -> DbConnector.getDatabaseIstance(Host.app()).getUtenti().size() > 0);
		// messages that come before the service holds the roster are lost
		Host.await("roster", () -> shadowOf(Host.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "it.quaretix.android.androidim.ROSTER_STATS".equals(i.getAction())));
	}

	@After
	public void tearDown() {
		// activities first: Robolectric finishes an ordered broadcast twice when two reach one
		// receiver before the main looper runs
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		peer.disconnect();
		service.destroy();
	}

	@Test
	public void incomingCallAnsweredOpensVoiceChat() {
		AnswerActivity answer = ring();
		assertEquals("Peer", ((android.widget.TextView) answer.findViewById(R.id.tvNome)).getText().toString());
		// Dragging the glow pad to target 0 answers the call; target 2 declines it, as the next
		// test shows.
		Host.drag(answer.findViewById(R.id.incomingCallWidget), 0);
		assertTrue(answer.isFinishing());
		await("CALL_ANSWER_OK at the caller", XMPPConnectionService.CALL_ANSWER_OK);
		Intent chat = shadowOf(answer).getNextStartedActivity();
		assertEquals(VoiceChat.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getBooleanExtra("answer", false));
		// The chat is opened with the caller's JID without a resource.
		assertEquals(PEER + "@localhost", chat.getStringExtra("jid"));
		// Type 1 is stored for an answered call, and 3 for a declined or missed one, as the other
		// tests assert.
		assertEquals(1, lastCallType());
	}

	@Test
	public void declineByGlowPadOrBackSendsBusy() {
		AnswerActivity answer = ring();
		Host.drag(answer.findViewById(R.id.incomingCallWidget), 2);
		assertTrue(answer.isFinishing());
		await("CALL_ANSWER_BUSY at the caller", XMPPConnectionService.CALL_ANSWER_BUSY);
		assertEquals(3, lastCallType());

		// Cleared so the second wait sees only the answer to the second call.
		received.clear();
		answer = ring();
		answer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(answer.isFinishing());
		await("CALL_ANSWER_BUSY at the caller after back", XMPPConnectionService.CALL_ANSWER_BUSY);
	}

	@Test
	public void unansweredCallIsMissedAfter20s() {
		AnswerActivity answer = ring();
		// Advancing the main looper by 20 s fires the ring timeout without waiting in real time.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertTrue(answer.isFinishing());
		await("CALL_ANSWER_NONE at the caller", XMPPConnectionService.CALL_ANSWER_NONE);
		assertEquals(3, lastCallType());
		assertMissedCallBroadcast();
	}

	@Test
	public void callEndBeforeAnswerClosesIt() {
		AnswerActivity answer = ring();
		// The caller hangs up before any answer. The screen closes on its own, so the wait polls
		// for it.
		send(XMPPConnectionService.CALL_END);
		Host.await("AnswerActivity closed", answer::isFinishing);
		assertEquals(3, lastCallType());
		assertMissedCallBroadcast();
	}

	@Test
	public void callWhileInConversationIsBusyWithoutRinging() {
		// Counted before the presence change, so the wait below sees its echo and not an older
		// LOGGED_IN.
		long echoes = loggedIn();
		// The in-conversation status makes the service answer a new call busy without opening any
		// screen.
		service.get().setPresenceState(Host.app().getString(R.string.inConversazione), "available", "dnd");
		Host.await("own presence back", () -> loggedIn() > echoes);
		send(XMPPConnectionService.CALL_SEND);
		await("CALL_ANSWER_BUSY at the caller", XMPPConnectionService.CALL_ANSWER_BUSY);
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void newcomerRegisteredWhileTheAppIsOnlineCallsIt() throws Exception {
		// a number new to the server, so the app's roster loaded at its login lacks it
		String phone = String.format("+39333%07d", System.currentTimeMillis() % 10000000);
		Host.account(phone, PW);
		XMPPConnection newcomer = Host.peer(phone, PW);
		try {
			// The call is placed only once the newcomer sees the app's user as available, so the
			// service must have accepted the new contact while online.
			Host.await("the app's user available to the newcomer", () -> newcomer.getRoster().getPresence(ME + "@localhost").isAvailable());
			ring(newcomer);
		} finally {
			newcomer.disconnect();
		}
	}

	private AnswerActivity ring() {
		return ring(peer);
	}

	/** The caller calls as the app's service does; the service opens AnswerActivity. */
	private AnswerActivity ring(XMPPConnection caller) {
		send(caller, XMPPConnectionService.CALL_SEND);
		Intent[] started = new Intent[1];
		// The assignment inside the condition keeps the Intent that ended the wait.
		Host.await("AnswerActivity started", () -> (started[0] = shadowOf(Host.app()).getNextStartedActivity()) != null);
		assertEquals(AnswerActivity.class.getName(), started[0].getComponent().getClassName());
		ActivityController<AnswerActivity> c = Robolectric.buildActivity(AnswerActivity.class, started[0]).setup();
		screens.add(c);
		// Runs whatever the screen posted to the main looper during setup, so the test sees it
		// settled.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private void send(String event) {
		send(peer, event);
	}

	private void send(XMPPConnection from, String event) {
		// Addressed to the Android resource of the app's account. The event is sent as a property
		// with an empty value, and the body stays empty.
		Message msg = new Message(ME + "@localhost/Android");
		msg.setProperty(event, "");
		from.sendPacket(msg);
	}

	private void await(String what, String property) {
		// Succeeds once any received message carries the property, whatever its value.
		Host.await(what, () -> received.stream().anyMatch(m -> m.getProperty(property) != null));
	}

	private static void assertMissedCallBroadcast() {
		Intent missed = shadowOf(Host.app()).getBroadcastIntents().stream()
				.filter(i -> "it.quaretix.chat.broadcast.MISSED_CALL".equals(i.getAction())).findFirst().get();
		assertEquals("Peer", missed.getStringExtra("NAME"));
		assertEquals(PEER, missed.getStringExtra("PHONE"));
	}

	/** The service reports each presence of its own account as LOGGED_IN. */
	private static long loggedIn() {
		return shadowOf(Host.app()).getBroadcastIntents().stream()
				.filter(i -> "it.quaretix.android.androidim.LOGGED_IN".equals(i.getAction())).count();
	}

	private static int lastCallType() {
		// Reads the first row of getChiamate as the call just made.
		return DbConnector.getDatabaseIstance(Host.app()).getChiamate().get(0).getType();
	}

	/** The 20 s timeout after the service went away still records the missed call. */
	@Test
	public void timeoutAfterTheServiceWentAwayIsMissed() {
		AnswerActivity answer = ring();
		// Every bound connection is told the service has disconnected before the timeout runs, as
		// if the system had stopped the service.
		for (android.content.ServiceConnection c : shadowOf(Host.app()).getBoundServiceConnections())
			c.onServiceDisconnected(new android.content.ComponentName(Host.app(), XMPPConnectionService.class));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertTrue(answer.isFinishing());
		assertEquals(3, lastCallType());
		assertMissedCallBroadcast();
	}
}
