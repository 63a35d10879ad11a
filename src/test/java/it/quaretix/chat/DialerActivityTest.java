/*
 * Robolectric tests of MainActivity's dialer tab and of DialerActivity placing an outgoing call
 * through XMPPConnectionService against a live XMPP server. A Smack connection logged in as PEER
 * plays the callee. Its listener collects every message in received, await picks out the
 * call-signal property the test expects, and answer replies with CALL_ANSWER_OK, BUSY or NONE. The
 * tests check the started intents, toasts and dialogs, and the type of the newest call-log entry
 * (0 made, 2 not answered, 4 SMS invite). Every activity built goes into screens so tearDown
 * closes it before the peer and the service.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import it.quaretix.chat.activity.DialerActivity;
import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.activity.VoiceChat;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.stubs.AddressBookProvider;
import it.quaretix.utils.Preference;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Dialer tab of MainActivity and the outgoing call (DialerActivity) against Prosody. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.PlainTabHost.class, Host.PlainTabSpec.class })
public class DialerActivityTest {

	private static final String ME = "+393332000001";
	private static final String PEER = "+393332000002";
	private static final String NOBODY = "+393332000003";
	private static final String PW = "24680";

	private ServiceController<XMPPConnectionService> service;
	private XMPPConnection peer;
	// Filled on Smack's listener thread and read by the test thread, hence a concurrent list.
	private final List<Message> received = new CopyOnWriteArrayList<Message>();
	// Activity controllers that tearDown pauses, stops and destroys.
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		DbConnector.dbConnectorIstance = null;
		Host.account(ME, PW);
		Host.account(PEER, PW);
		Host.addressBook("Peer", PEER);
		Host.credentials(ME, PW);
		// The PSTN endpoint used by the offline-callee test on the esterno server, whose outcome
		// is read from the PSTNTask log.
		Preference.set(Host.app(), "prefPstnUrlKey", "http://127.0.0.1:8086/comunicoio/call");
		// Reports the telephony feature as present to any code that checks for it.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	@After
	public void tearDown() {
		// activities first: Robolectric finishes an ordered broadcast twice when two reach one
		// receiver before the main looper runs
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		// peer stays null in tests that never call online.
		if (peer != null)
			peer.disconnect();
		if (service != null)
			service.destroy();
	}

	@Test
	public void dialerTabCallsPrefixAndDigits() throws Exception {
		MainActivity main = main();
		assertEquals("+39", Host.text(main, R.id.tvPrefix));
		// Presses 3332000002 and then a 9, which bDel removes, leaving the ten digits asserted
		// below.
		for (int id : new int[] { R.id.b3, R.id.b3, R.id.b3, R.id.b2, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b2, R.id.b9 })
			main.findViewById(id).performClick();
		main.findViewById(R.id.bDel).performClick();
		assertEquals("3332000002", Host.text(main, R.id.tvDialer));
		main.findViewById(R.id.bDialer).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
		// The tab adds the +39 prefix: 3332000002 becomes tel:+393332000002, which is PEER.
		assertEquals("tel:" + PEER, call.getDataString());
	}

	@Test
	public void dialerTabRejectsEmptyOrInvalidNumber() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.bDialer).performClick();
		assertEquals(main.getString(R.string.error_fill_phone), ShadowToast.getTextOfLatestToast());
		((TextView) main.findViewById(R.id.tvDialer)).setText("33a2");
		// Cleared so the next check sees a new toast, not the one left from the empty number.
		ShadowToast.reset();
		main.findViewById(R.id.bDialer).performClick();
		assertEquals(main.getString(R.string.error_fill_phone), ShadowToast.getTextOfLatestToast());
		// Neither press started an activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void phoneBookPickCallsOneNumberOffersSeveralAndWarnsOnNone() throws Exception {
		MainActivity main = main();
		Uri one = AddressBookProvider.addContact(main, "One", "333-2000002");
		Uri several = AddressBookProvider.addContact(main, "Several", "3332000004");
		ContentValues second = new ContentValues();
		// A second phone row on the same contact gives it two numbers.
		second.put(Phone.CONTACT_ID, ContentUris.parseId(several));
		second.put(Phone.NUMBER, "3332000005");
		main.getContentResolver().insert(Phone.CONTENT_URI, second);
		// A contact with no number at all.
		Uri none = AddressBookProvider.addContact(main, "None", null);

		pick(main, one);
		// 333-2000002 is dialled as tel:3332000002: the dash is dropped and, unlike on the keypad,
		// no prefix is added.
		assertEquals("tel:3332000002", shadowOf(main).getNextStartedActivity().getDataString());

		pick(main, several);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getCount());
		// Item 1 of the chooser is the second number, 3332000005.
		shadowOf(chooser).clickOnItem(1);
		assertEquals("tel:3332000005", shadowOf(main).getNextStartedActivity().getDataString());

		pick(main, none);
		assertEquals(main.getString(R.string.nonumber), ShadowToast.getTextOfLatestToast());
		// No call starts when the picked contact has no number.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void outgoingCallAnsweredOpensVoiceChat() throws Exception {
		online();
		DialerActivity dialer = dial(PEER);
		Message callSend = await("CALL_SEND at the callee", XMPPConnectionService.CALL_SEND);
		// The reply goes to the app's own JID, taken from the CALL_SEND message.
		answer(callSend, XMPPConnectionService.CALL_ANSWER_OK);
		Host.await("VoiceChat started", dialer::isFinishing);
		Intent chat = shadowOf(dialer).getNextStartedActivity();
		assertEquals(VoiceChat.class.getName(), chat.getComponent().getClassName());
		// VoiceChat receives the callee's bare JID, without its resource.
		assertEquals(PEER + "@localhost", chat.getStringExtra("jid"));
		// Logged as type 0, a call made.
		assertEquals(0, lastCall().getType());
	}

	@Test
	public void busyCalleeOffersSms() throws Exception {
		online();
		DialerActivity dialer = dial(PEER);
		answer(await("CALL_SEND at the callee", XMPPConnectionService.CALL_SEND), XMPPConnectionService.CALL_ANSWER_BUSY);
		Host.await("busy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// A busy answer both shows a toast and opens a dialog offering an SMS.
		assertEquals(dialer.getString(R.string.dialer_busy), ShadowToast.getTextOfLatestToast());
		yes();
		Intent sms = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS intent carries the number URI-encoded, so the leading + appears as %2B.
		assertEquals("sms:" + Uri.encode(PEER), sms.getDataString());
		assertTrue(dialer.isFinishing());
		// Logged as type 2, not answered.
		assertEquals(2, lastCall().getType());
	}

	@Test
	public void noAnswerAndTimeoutEndTheCall() throws Exception {
		online();
		DialerActivity dialer = dial(PEER);
		answer(await("CALL_SEND at the callee", XMPPConnectionService.CALL_SEND), XMPPConnectionService.CALL_ANSWER_NONE);
		Host.await("call ended", dialer::isFinishing);
		assertEquals(dialer.getString(R.string.dialer_not_answering), ShadowToast.getTextOfLatestToast());

		// Cleared so the next await matches the second CALL_SEND, not the first.
		received.clear();
		dialer = dial(PEER);
		await("second CALL_SEND at the callee", XMPPConnectionService.CALL_SEND);
		// Advances the main looper 30 seconds with no answer sent, which fires the call timeout.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(dialer.isFinishing());
		assertEquals(dialer.getString(R.string.dialer_not_reachable), ShadowToast.getTextOfLatestToast());
		// On timeout the app also tells the callee that the call has ended.
		await("CALL_END at the callee", XMPPConnectionService.CALL_END);
	}

	@Test
	public void abortByGlowPadOrBackSendsCallEnd() throws Exception {
		online();
		DialerActivity dialer = dial(PEER);
		await("CALL_SEND at the callee", XMPPConnectionService.CALL_SEND);
		// A drag on the call widget aborts the ringing call.
		Host.drag(dialer.findViewById(R.id.incomingCallWidget), 2);
		assertTrue(dialer.isFinishing());
		assertEquals(dialer.getString(R.string.dialer_abort), ShadowToast.getTextOfLatestToast());
		await("CALL_END at the callee", XMPPConnectionService.CALL_END);

		received.clear();
		dialer = dial(PEER);
		await("second CALL_SEND at the callee", XMPPConnectionService.CALL_SEND);
		// The back key on a ringing call ends it the same way the widget does.
		dialer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialer.isFinishing());
		await("CALL_END at the callee after back", XMPPConnectionService.CALL_END);
		// An aborted call is logged as type 2.
		assertEquals(2, lastCall().getType());
	}

	@Test
	public void offlineCalleeWithEsternoServerGoesToPstn() throws Exception {
		// With the esterno server, a callee that has no account goes down the PSTN path instead of
		// getting the SMS dialog.
		Preference.set(Host.app(), Host.app().getString(R.string.prefServerKey), Host.app().getString(R.string.serverDefault_esterno));
		online();
		dial(NOBODY);
		// Success is read from an OK entry in the PSTNTask log.
		Host.await("PSTN stand-in accepted", () -> ShadowLog.getLogsForTag("PSTNTask").stream().anyMatch(l -> l.msg.equals("OK")));
	}

	@Test
	public void offlineCalleeOnOtherServerOffersSmsInvite() throws Exception {
		// another name of this machine, so the server is not the esterno one
		Preference.set(Host.app(), Host.app().getString(R.string.prefServerKey), "localhost");
		online();
		DialerActivity dialer = dial(NOBODY);
		Host.await("offline dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		yes();
		// The invite SMS goes to NOBODY's number.
		assertEquals(NOBODY, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(dialer.getString(R.string.dialer_offline_sms_sent), ShadowToast.getTextOfLatestToast());
		// Logged as type 4, an SMS invite.
		assertEquals(4, lastCall().getType());
		assertTrue(dialer.isFinishing());
	}

	/** The app's service logged in as ME, the peer online, its presence seen by the app. */
	private void online() throws Exception {
		service = Host.service();
		peer = Host.peer(PEER, PW);
		peer.addPacketListener(p -> received.add((Message) p), new PacketTypeFilter(Message.class));
		Host.await("login", () -> service.get().isUserLoggedIn());
		// With server localhost, the wait is on the roster-stats broadcast instead of on the
		// peer's presence.
		if (!Preference.getString(Host.app(), "prefServerKey", "").equals("localhost"))
			Host.peerSeen(peer, PEER);
		else
			Host.await("roster", () -> shadowOf(Host.app()).getBroadcastIntents().stream()
					.anyMatch(i -> "it.quaretix.android.androidim.ROSTER_STATS".equals(i.getAction())));
	}

	private MainActivity main() throws Exception {
		online();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(c);
		((TabHost) c.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		assertTrue(c.get().findViewById(R.id.llDialer).isShown());
		return c.get();
	}

	private DialerActivity dial(String number) {
		Intent i = new Intent(Host.app(), DialerActivity.class).setData(Uri.parse("tel:" + number));
		ActivityController<DialerActivity> c = Robolectric.buildActivity(DialerActivity.class, i).setup();
		screens.add(c);
		// Runs the work queued on the main looper so the call is under way before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private Message await(String what, String property) {
		// Waits until some received message carries the property, then returns the first such
		// message.
		Host.await(what, () -> received.stream().anyMatch(m -> m.getProperty(property) != null));
		return received.stream().filter(m -> m.getProperty(property) != null).findFirst().get();
	}

	/** The callee's answer, in the form the app's service sends it. */
	private void answer(Message callSend, String event) {
		// Sent back to the sender of CALL_SEND, which is the app's full JID.
		Message msg = new Message(callSend.getFrom());
		// The property's name is the signal; its value stays empty.
		msg.setProperty(event, "");
		peer.sendPacket(msg);
	}

	private static void pick(Activity main, Uri contact) {
		main.findViewById(R.id.bRubrica).performClick();
		// The request is taken from the for-result list to answer it later, while the plain
		// started-activity list is checked for ACTION_PICK.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
		// Hands the picked contact back with RESULT_OK, as the address book would.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the button's click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Call lastCall() {
		// get(0) is the newest call, the one the test has just made.
		return DbConnector.getDatabaseIstance(Host.app()).getChiamate().get(0);
	}

	/** The dial key starts the call even before the main screen holds the service. */
	@Test
	public void dialerTabCallsBeforeTheServiceIsBound() {
		// Built without online(), so no login has taken place.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(c);
		((TextView) c.get().findViewById(R.id.tvDialer)).setText("3332000002");
		c.get().findViewById(R.id.bDialer).performClick();
		// The call still starts, with the +39 prefix added.
		assertEquals("tel:" + PEER, shadowOf(c.get()).getNextStartedActivity().getDataString());
	}

	/** The 30 s timeout after the service went away ends the call. */
	@Test
	public void timeoutAfterTheServiceWentAwayEndsTheCall() throws Exception {
		online();
		DialerActivity dialer = dial(PEER);
		await("CALL_SEND at the callee", XMPPConnectionService.CALL_SEND);
		// Every bound connection, the dialer's included, is told the service went away.
		for (android.content.ServiceConnection c : shadowOf(Host.app()).getBoundServiceConnections())
			c.onServiceDisconnected(new android.content.ComponentName(Host.app(), XMPPConnectionService.class));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(dialer.isFinishing());
		// The call ends the same unreachable way as a plain timeout.
		assertEquals(dialer.getString(R.string.dialer_not_reachable), ShadowToast.getTextOfLatestToast());
	}

	/** Redialing an offline callee from the call log (a JID with resource) sends the invite to its number. */
	@Test
	public void offlineCalleeByJidGetsTheSmsInviteOnItsNumber() throws Exception {
		Preference.set(Host.app(), Host.app().getString(R.string.prefServerKey), "localhost");
		online();
		// The callee in the form a call-log row stores it: number@domain/resource.
		dial(NOBODY + "@localhost/Android");
		Host.await("offline dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		yes();
		// Only the number part reaches SmsManager.
		assertEquals(NOBODY, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}
}
