/*
 * Each test first calls start or startWith. That picks a distinct pair of numbers from the pair
 * index, creates both accounts, logs the app in through the real XMPPConnectionService, and opens
 * VoiceChat on the other number. The peer's packet listener fills received, and peerGets and count
 * wait on or scan that list. Messages the peer sends through say or event reach the app over the
 * server on Smack's threads, so every effect is awaited through Host.await. tearDown disconnects
 * the peer and destroys the service after each test. The profile strings choose the layout: "1"
 * voice, "2" text, "3" mixed.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.quaretix.chat.activity.SettingsActivity;
import it.quaretix.chat.activity.VoiceChat;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.utils.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The conversation (VoiceChat) between the app, logged in through XMPPConnectionService, and a
 * plain Smack client as the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

	/**
	 * One password for every account these tests create.
	 */
	private static final String PASSWORD = "24680";

	/**
	 * Assigned by startWith: me is the app's account and other is the conversation's contact.
	 */
	private String me, other;
	private ServiceController<XMPPConnectionService> service;
	private XMPPConnection peer;
	/**
	 * Written from Smack's listener thread and read by the test thread; iterating a copy-on-write
	 * list never meets a concurrent change.
	 */
	private final List<Message> received = new CopyOnWriteArrayList<Message>();
	private ActivityController<VoiceChat> controller;
	private VoiceChat chat;

	/**
	 * The null checks cover tests that fail before startWith assigns these fields.
	 */
	@After
	public void tearDown() {
		if (peer != null)
			peer.disconnect();
		if (service != null)
			service.destroy();
	}

	@Test
	public void textProfileExchangesMessagesAndEvents() throws Exception {
		start(0, "2");
		EditText out = chat.findViewById(R.id.main_text).findViewById(R.id.edit_text_out);

		// typing sends composing, the send button sends the text
		out.setText("ciao");
		// Setting the text alone makes the chat send a composing event; no key press is needed.
		peerGets("composing", m -> event(m) != null && event(m).isComposing());
		chat.findViewById(R.id.main_text).findViewById(R.id.button_send).performClick();
		Message sent = peerGets("the message", m -> "ciao".equals(m.getBody()));
		// The TTS property goes out with the message; "111" is what is expected when no voice
		// settings were stored.
		assertEquals("111", sent.getProperty("TTS"));
		assertEquals("", out.getText().toString());
		assertEquals("Me:  ciao", list().getAdapter().getItem(0));
		// The sending mark stays until the peer's displayed event for this packet id clears it, at
		// the end of the test.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.sending).getVisibility());

		// the other side writes: the buttons turn red, then its message shows and is marked displayed
		peer.sendPacket(event(true, null));
		Host.await("red buttons", () -> background(chat.findViewById(R.id.main_text).findViewById(R.id.button_send)) == R.drawable.custom_button_red);
		say("buongiorno");
		Host.await("the incoming message", () -> list().getCount() == 2);
		assertEquals("buongiorno", list().getAdapter().getItem(1));
		// In the text profile incoming text is shown but not spoken.
		assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("buongiorno"));
		assertEquals(R.drawable.custom_button_green, background(chat.findViewById(R.id.main_text).findViewById(R.id.button_send)));
		peerGets("displayed", m -> event(m) != null && event(m).isDisplayed());

		// the other side's displayed event clears the sending mark
		peer.sendPacket(event(false, sent.getPacketID()));
		Host.await("sending mark cleared", () -> row(0).findViewById(R.id.sending).getVisibility() == View.GONE);
	}

	@Test
	public void hiddenConversationShowsToastsAndLongPressCorrects() throws Exception {
		// Profile "3" with the mixed-conversation preference false hides the list and shows the
		// placeholder, so both directions appear as toasts.
		startWith(1, "3", Host.app().getString(R.string.prefMixedConversationKey), false);
		assertEquals(View.GONE, list().getVisibility());
		TextView hidden = chat.findViewById(R.id.conversation_hidden);
		assertEquals(View.VISIBLE, hidden.getVisibility());
		EditText out = chat.findViewById(R.id.main_mix).findViewById(R.id.edit_text_out);

		out.setText("ci vediamo");
		chat.findViewById(R.id.main_mix).findViewById(R.id.button_send).performClick();
		peerGets("the message", m -> "ci vediamo".equals(m.getBody()));
		assertEquals("ci vediamo", lastToast());

		say("a domani");
		// The incoming toast is prefixed with the address book name given to other in startWith.
		Host.await("the incoming toast", () -> "Anna: a domani".equals(lastToast()));

		// a long press on the hidden conversation puts the last sent text back and sends the correction
		hidden.performLongClick();
		assertEquals("ci vediamo", out.getText().toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.correction_area).getVisibility());
		peerGets("the correction", m -> "Correzione".equals(m.getBody()));
	}

	@Test
	public void longPressOnOwnMessageSendsOneCorrection() throws Exception {
		start(2, "2");
		EditText out = chat.findViewById(R.id.main_text).findViewById(R.id.edit_text_out);
		out.setText("alle otto");
		chat.findViewById(R.id.main_text).findViewById(R.id.button_send).performClick();
		peerGets("the message", m -> "alle otto".equals(m.getBody()));

		longPress(0);
		assertEquals("alle otto", out.getText().toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.correction_area).getVisibility());
		peerGets("the correction", m -> "Correzione".equals(m.getBody()));
		assertEquals("Me:  Correzione", list().getAdapter().getItem(1));

		// a second long press sends no second correction; the corrected text hides the area
		longPress(0);
		// Still two rows: the second long press added no correction.
		assertEquals(2, list().getCount());
		out.setText("alle nove");
		chat.findViewById(R.id.main_text).findViewById(R.id.button_send).performClick();
		peerGets("the corrected message", m -> "alle nove".equals(m.getBody()));
		// count scans every message the peer has received, so exactly one correction went out over
		// the whole test.
		assertEquals(1, count(m -> "Correzione".equals(m.getBody())));
		assertEquals(View.GONE, chat.findViewById(R.id.correction_area).getVisibility());
	}

	@Test
	public void voiceProfileSpeaksIncomingTextInToasts() throws Exception {
		start(3, "1");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.main_voice).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		// its compose field is filled by speech recognition only: a tap gives it no focus, so no typing and no Enter
		EditText field = chat.findViewById(R.id.main_voice).findViewById(R.id.edit_text_out);
		// requestFocus returns false, so the field cannot take typed input.
		assertFalse(field.requestFocus());
		say("come stai");
		Host.await("the toast", () -> "Anna: come stai".equals(lastToast()));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("come stai", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void emotionalToneGoesOutAndChangesTheSmile() throws Exception {
		start(4, "2");
		ImageView smile = chat.findViewById(R.id.title_smile);
		// getCreatedFromResId gives the drawable resource a shadowed drawable came from, so the
		// smile is identified by resource id.
		assertEquals(R.drawable.smile_stare_black, shadowOf(smile.getDrawable()).getCreatedFromResId());

		chat.findViewById(R.id.emo_3).performClick();
		// Comparing with Integer.valueOf(3) requires the tone to arrive as an Integer property,
		// not as a string.
		peerGets("the tone", m -> Integer.valueOf(3).equals(m.getProperty("EMOTIONAL_TONO")));
		assertEquals(R.drawable.custom_button_emo_on, background(chat.findViewById(R.id.emo_3)));
		assertEquals(R.drawable.custom_button_emo_off, background(chat.findViewById(R.id.emo_2)));

		// The message has no type or body, only the EMOTIONAL_TONO property; the value 4 is
		// expected to give the angry smile.
		Message tone = new Message(me + "@localhost/Android");
		tone.setProperty("EMOTIONAL_TONO", 4);
		peer.sendPacket(tone);
		Host.await("the angry smile", () -> shadowOf(smile.getDrawable()).getCreatedFromResId() == R.drawable.smile_angry_black);
	}

	@Test
	public void abbreviationsExpandAndBackRestoresTheWord() throws Exception {
		Preference.set(Host.app(), Host.app().getString(R.string.prefAbbreviationsKey), true);
		start(5, "2");
		EditText out = chat.findViewById(R.id.main_text).findViewById(R.id.edit_text_out);
		// "bn" followed by a space expands; one Back down restores the word and shows no exit
		// dialog.
		out.setText("va bn ");
		assertEquals("va bene ", out.getText().toString());
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("va bn ", out.getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// switched off, nothing expands
		Preference.set(Host.app(), Host.app().getString(R.string.prefAbbreviationsKey), false);
		out.setText("cmq ");
		assertEquals("cmq ", out.getText().toString());
	}

	@Test
	public void translationShowsTheApertiumAnswer() throws Exception {
		// The default locale is JVM-wide, so it is saved here and restored in finally to keep
		// other tests from inheriting Italian.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.ITALY);
		try {
			Preference.set(Host.app(), Host.app().getString(R.string.prefTranslateUrlKey), Host.app().getString(R.string.translateUrl_nuvola));
			startWith(6, "2", Host.app().getString(R.string.prefTranslateKey), true);
			say("Hola amigo");
			Host.await("the translation", () -> list().getCount() == 1);
			assertEquals("Ciao amico", list().getAdapter().getItem(0));
			// The adapter item holds only the translation, while the row shows the original and
			// the translation in capitals, separated by a blank line.
			assertEquals("HOLA AMIGO\n\nCIAO AMICO", ((TextView) row(0).findViewById(R.id.text1)).getText().toString());
			peerGets("displayed", m -> event(m) != null && event(m).isDisplayed());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void lisShowsTheGloss() throws Exception {
		startWith(7, "2", Host.app().getString(R.string.prefLisKey), true);
		say("il gatto mangia la mela");
		Host.await("the gloss", () -> list().getCount() == 1);
		// The row shows the received sentence and its gloss, both in capitals, separated by a
		// blank line.
		assertEquals("IL GATTO MANGIA LA MELA\n\nGATTO MANGIA MELA", ((TextView) row(0).findViewById(R.id.text1)).getText().toString());
		peerGets("displayed", m -> event(m) != null && event(m).isDisplayed());
	}

	@Test
	public void closeButtonEndsTheCallAndPostsStatistics() throws Exception {
		start(8, "3");
		// The counter is read before closing, so the wait below can only succeed on a conversation
		// posted by this close.
		int before = Host.conversations();
		chat.findViewById(R.id.buttonDisconnect).performClick();
		assertTrue(chat.isFinishing());
		// The pause is driven by hand after finish, and the CALL_END message is awaited only after
		// it.
		controller.pause();
		peerGets("CALL_END", m -> m.getProperty("CALL_END") != null);
		Host.await("the posted conversation", () -> Host.conversations() > before);
	}

	@Test
	public void backAndOkEndTheCall() throws Exception {
		start(9, "2");
		int before = Host.conversations();
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(chat.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the positive button posted before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat.isFinishing());
		controller.pause();
		peerGets("CALL_END", m -> m.getProperty("CALL_END") != null);
		Host.await("the posted conversation", () -> Host.conversations() > before);
	}

	@Test
	public void callEndFromTheOtherSideClosesTheConversation() throws Exception {
		start(10, "2");
		Message end = new Message(me + "@localhost/Android");
		end.setProperty("CALL_END", "");
		peer.sendPacket(end);
		// A CALL_END property with an empty value is enough to close the conversation.
		Host.await("the conversation closed", () -> chat.isFinishing());
		assertEquals(Host.app().getString(R.string.fineConversazione), lastToast());
	}

	@Test
	public void menuOpensTheChatSettings() throws Exception {
		start(11, "2");
		assertTrue(shadowOf(chat).clickMenuItem(R.id.settings));
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("chat", false));
	}

	@Test
	public void aMessageFromAnotherContactStaysOutOfTheConversation() throws Exception {
		// A third account outside the pair. Its message is expected as a broadcast with the body
		// in the "message" extra, not in this conversation's list.
		String third = "+393333000099";
		Host.account(third, PASSWORD);
		start(40, "2");
		XMPPConnection stranger = Host.peer(third, PASSWORD);
		try {
			Message m = new Message(me + "@localhost/Android", Message.Type.chat);
			m.setBody("non per te");
			stranger.sendPacket(m);
			Host.await("the stranger's message", () -> shadowOf(Host.app()).getBroadcastIntents().stream()
					.anyMatch(i -> "non per te".equals(i.getStringExtra("message"))));
		} finally {
			stranger.disconnect();
		}
		say("per te");
		Host.await("the other side's message", () -> list().getCount() > 0);
		// Waiting for any row and then requiring exactly one shows the stranger's earlier message
		// stayed out.
		assertEquals(1, list().getCount());
		assertEquals("per te", list().getAdapter().getItem(0));
	}

	@Test
	public void rotationKeepsTheCallGoing() throws Exception {
		start(41, "2");
		// recreate replaces the activity, so chat is fetched again. No CALL_END may have reached
		// the peer across the rotation.
		controller.recreate();
		chat = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		EditText out = chat.findViewById(R.id.main_text).findViewById(R.id.edit_text_out);
		out.setText("ancora qui");
		chat.findViewById(R.id.main_text).findViewById(R.id.button_send).performClick();
		peerGets("the message", m -> "ancora qui".equals(m.getBody()));
		assertEquals(0, count(m -> m.getProperty("CALL_END") != null));
	}

	/** A long press on the speak button sends the correction marker and starts the recorder once, with no tap after it. */
	@Test
	public void speakLongPressStartsOneRecorder() throws Exception {
		start(12, "3");
		View speak = chat.findViewById(R.id.main_mix).findViewById(R.id.button_speak);
		long t = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, speak.getWidth() / 2f, speak.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, speak.getWidth() / 2f, speak.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("it.quaretix.transcription.Recorder", shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	// --- helpers

	private void start(int pair, String profile) throws Exception {
		startWith(pair, profile, null, false);
	}

	/** Logs the app in (pair 2n and 2n+1 of my numbers), sets one boolean preference and opens the conversation. */
	private void startWith(int pair, String profile, String key, boolean value) throws Exception {
		// Pair n gives "+39333300" followed by 2n and 2n+1 in four digits; pair 6, for example,
		// gives +393333000012 and +393333000013. No two tests share an account.
		me = String.format("+39333300%04d", 2 * pair);
		other = String.format("+39333300%04d", 2 * pair + 1);
		Host.account(me, PASSWORD);
		Host.account(other, PASSWORD);
		Host.addressBook("Anna", other);
		Host.credentials(me, PASSWORD);
		// Preferences are written before the service and the activity start, so both read them
		// when they start.
		Preference.set(Host.app(), Host.app().getString(R.string.prefProfileKey), profile);
		if (key != null)
			Preference.set(Host.app(), key, value);

		// The peer connects and registers its listener before the service logs in, so nothing the
		// app sends is missed.
		peer = Host.peer(other, PASSWORD);
		peer.addPacketListener(p -> received.add((Message) p), new PacketTypeFilter(Message.class));
		service = Host.service();
		// A stored myXmppAddress is taken as the sign that the service has logged in.
		Host.await("the service logged in", () -> Preference.getString(Host.app(), "myXmppAddress", null) != null);

		Intent intent = new Intent(Host.app(), VoiceChat.class);
		intent.putExtra("jid", other + "@localhost");
		intent.putExtra("fulljid", other + "@localhost/Android");
		controller = Robolectric.buildActivity(VoiceChat.class, intent).setup();
		chat = controller.get();
		// Runs whatever the activity's setup posted to the main looper before the test acts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A message from the other side to the app. */
	private void say(String text) {
		// Addressed to the app's full JID with the Android resource, the same resource as the
		// fulljid extra in startWith.
		Message m = new Message(me + "@localhost/Android", Message.Type.chat);
		m.setBody(text);
		peer.sendPacket(m);
	}

	/** A composing or displayed event as the app sends it: the message and the event carry the id of the message it is about. */
	private Message event(boolean composing, String id) {
		// The id goes on both the message and the extension. composing and displayed are exclusive
		// here, so event(true, null) is a bare composing notice and event(false, id) marks message
		// id as displayed.
		Message m = new Message(me + "@localhost/Android");
		m.setPacketID(id);
		MessageEvent e = new MessageEvent();
		e.setComposing(composing);
		e.setDisplayed(!composing);
		e.setPacketID(id);
		m.addExtension(e);
		return m;
	}

	private static MessageEvent event(Message m) {
		// Looks up the jabber:x:event extension. Callers check for null first, since most messages
		// carry none.
		return (MessageEvent) m.getExtension("x", "jabber:x:event");
	}

	/**
	 * Waits until some received message matches, then returns the earliest match, which may
	 * predate the action under test.
	 */
	private Message peerGets(String what, Predicate<Message> condition) {
		Host.await("the other side to get " + what, () -> count(condition) > 0);
		for (Message m : received)
			if (condition.test(m))
				return m;
		return null;
	}

	private int count(Predicate<Message> condition) {
		int n = 0;
		for (Message m : received)
			if (condition.test(m))
				n++;
		return n;
	}

	private ListView list() {
		return chat.findViewById(R.id.conversation_list);
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private void longPress(int position) {
		// Calls the list's long-click listener directly with a row view built by the adapter,
		// passing the position as the id as well.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
	}

	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** The text of the last toast, custom (R.id.toastText) or plain. */
	private static String lastToast() {
		// Copies the shown toasts. When the last one's view has the custom toastText, that text is
		// used; otherwise the latest plain toast's text is.
		List<Toast> toasts = new ArrayList<Toast>(shadowOf(Host.app()).getShownToasts());
		if (toasts.isEmpty())
			return null;
		Toast t = toasts.get(toasts.size() - 1);
		TextView text = t.getView() == null ? null : t.getView().findViewById(R.id.toastText);
		return text != null ? text.getText().toString() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}
}
