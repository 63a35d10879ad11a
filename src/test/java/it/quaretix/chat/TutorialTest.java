/*
 * Plays the simulated call and the tutorial chat on the main looper, moving virtual time forward
 * with idleFor so each timed step can be checked when it should appear. The main path is contacts
 * header, then SimulationDialerActivity, then SimulationVoiceChat. The dialer finishes and starts
 * the chat by itself after its delay, and the chat then adds its scripted messages to the
 * conversation list. The remaining tests build the dialer or the chat directly, covering aborts,
 * attachments, abbreviations, the speak button, speech, translation and lifecycle. windows counts
 * root views to see a menu panel open and close, and drag fakes a swipe on the GlowPad.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.activity.SimulationDialerActivity;
import it.quaretix.chat.activity.SimulationVoiceChat;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.stubs.AddressBookProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	/**
	 * The login account for the first test only; the other tests just start the service.
	 */
	private static final String ME = "+393335000030";

	/** Contacts header -> simulated call, answered after its delay -> simulated chat whose steps play and end with the toast. */
	@Test
	public void tutorialPlaysFromContactsHeader() throws Exception {
		Host.addressBook(null, null);
		Host.account(ME, "33333");
		Host.credentials(ME, "33333");
		XMPPConnectionServiceCall service = XMPPConnectionServiceCall.Stub.asInterface(Host.service().get().onBind(new Intent()));
		Host.await("login", () -> Host.loggedIn(service));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView contacts = main.findViewById(R.id.contactList1);
		// Item 0 of the contacts list is the header. Its view is built from the adapter and
		// clicked directly, without a layout pass.
		contacts.getAdapter().getView(0, null, contacts).performClick();

		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(SimulationDialerActivity.class.getName(), call.getComponent().getClassName());
		SimulationDialerActivity dialer = Robolectric.buildActivity(SimulationDialerActivity.class, call).setup().get();
		// Six seconds of virtual time covers the dialer's answer delay. After it, the dialer has
		// finished and queued the chat intent.
		idleFor(6);
		assertTrue(dialer.isFinishing());
		Intent chatIntent = shadowOf(dialer).getNextStartedActivity();
		assertEquals(SimulationVoiceChat.class.getName(), chatIntent.getComponent().getClassName());

		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class, chatIntent).setup().get();
		ListView list = chat.findViewById(R.id.conversation_list);
		// Each idleFor matches the gap to the next scripted step: 1 s to the first message, then
		// 10 s to the second.
		idleFor(1);
		assertEquals(chat.getString(R.string.tutorial_1), list.getAdapter().getItem(0));
		idleFor(10);
		assertEquals(chat.getString(R.string.tutorial_2), list.getAdapter().getItem(1));
		View speak = chat.findViewById(R.id.main_mix).findViewById(R.id.button_speak);
		assertNotNull("microphone pulses", speak.getAnimation());
		// The sum lists the gaps of the next steps in order. After them, the EmoKey value in the
		// default shared preferences file (package name plus "_preferences") is 4.
		idleFor(10 + 10 + 5 + 1 + 1 + 1);
		assertEquals(4, Host.app().getSharedPreferences(Host.app().getPackageName() + "_preferences", 0).getInt("EmoKey", 0));
		idleFor(1);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.title_smile).getVisibility());
		// Root views are counted just before the step that opens the menu panel. That step adds
		// exactly one window, and 5 s later the window is gone again.
		int windows = windows();
		idleFor(10);
		assertEquals(chat.getString(R.string.tutorial_6), list.getAdapter().getItem(5));
		assertEquals("menu panel open", windows + 1, windows());
		idleFor(5);
		assertEquals("menu panel closed", windows, windows());
		// After the last gaps the list holds seven entries, the end toast has shown, and the chat
		// has finished.
		idleFor(5 + 120);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(chat.getString(R.string.tutorial_end), ShadowToast.getTextOfLatestToast());
		assertTrue(chat.isFinishing());
	}

	/** Declining on the GlowPad (target 2) ends the simulated call: no chat follows. */
	@Test
	public void glowPadDeclineAbortsTutorialCall() {
		Host.service();
		SimulationDialerActivity dialer = Robolectric.buildActivity(SimulationDialerActivity.class).setup().get();
		// A leftward drag declines, and the toast and finish follow at once. Six more seconds
		// later no chat has been started, so the delayed answer never fires.
		drag(dialer.findViewById(R.id.incomingCallWidget), -1);
		assertEquals(dialer.getString(R.string.dialer_abort), ShadowToast.getTextOfLatestToast());
		assertTrue(dialer.isFinishing());
		idleFor(6);
		assertNull(shadowOf(dialer).getNextStartedActivity());
	}

	/** The chat's attachments dialog picks a contact from the address book into the text box. */
	@Test
	public void attachmentsDialogPicksContact() {
		Host.addressBook(null, null);
		// addContact returns the contact's URI, which is handed back as the data of the pick
		// result. The chat writes it into the box as "name: number".
		Uri contact = AddressBookProvider.addContact(Host.app(), "Mario Rossi", "+393335000031");
		Host.service();
		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class).setup().get();
		chat.findViewById(R.id.ibAllegati).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.llContact).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		EditText text = chat.findViewById(R.id.main_mix).findViewById(R.id.edit_text_out);
		assertEquals("Mario Rossi: +393335000031", text.getText().toString());
	}

	/**
	 * Each window added to the window manager, such as an open menu panel, adds one root name to
	 * this count.
	 */
	private static int windows() {
		return WindowManagerGlobal.getInstance().getViewRootNames().length;
	}

	/**
	 * Advances the main looper's clock by the given seconds, running every task that falls due in
	 * that span.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Drags the GlowPad's handle from the centre onto the target in direction dx (1 right, -1 left). */
	private static void drag(View pad, int dx) {
		float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
		// The target lies on the horizontal line through the centre, at 70% of half the pad's
		// smaller side. For example, on a 400x300 pad cx is 200, and dx -1 gives to = 200 -
		// 150*0.7 = 95.
		float to = cx + dx * Math.min(pad.getWidth(), pad.getHeight()) / 2f * 0.7f;
		// All three events share down time t, with event times 10 ms apart, so the pad sees them
		// as one gesture.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, cy, 0));
	}

	/** Back or the GlowPad's abort before the service is bound ends the simulated call. */
	@Test
	public void abortBeforeTheServiceIsBoundEndsTheCall() {
		// No Host.service call is made, so the service never binds. Each abort needs a fresh
		// dialer because the first one has already finished.
		SimulationDialerActivity dialer = Robolectric.buildActivity(SimulationDialerActivity.class).setup().get();
		dialer.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(dialer.isFinishing());
		dialer = Robolectric.buildActivity(SimulationDialerActivity.class).setup().get();
		drag(dialer.findViewById(R.id.incomingCallWidget), -1);
		assertEquals(dialer.getString(R.string.dialer_abort), ShadowToast.getTextOfLatestToast());
		assertTrue(dialer.isFinishing());
	}

	/** Abbreviations on: "ap " becomes "a presto ", and Back (down and up) gives "ap " back; the next Back asks to leave. */
	@Test
	public void backUndoesAbbreviation() {
		Host.service();
		// The expansion happens when the space is appended, not on setText.
		it.quaretix.utils.Preference.set(Host.app(), Host.app().getString(R.string.prefAbbreviationsKey), true);
		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class).setup().get();
		EditText text = chat.findViewById(R.id.main_mix).findViewById(R.id.edit_text_out);
		text.setText("ci vediamo ap");
		text.append(" ");
		assertEquals("ci vediamo a presto ", text.getText().toString());
		// Back down and up together restore the abbreviation and show no dialog. Only the next
		// Back down shows the exit dialog.
		chat.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		chat.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("ci vediamo ap ", text.getText().toString());
		chat.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** A long press on the speak button starts the recorder once, with no tap after it. */
	@Test
	public void speakLongPressStartsOneRecorder() {
		Host.service();
		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class).setup().get();
		View speak = chat.findViewById(R.id.main_mix).findViewById(R.id.button_speak);
		float x = speak.getWidth() / 2f, y = speak.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, one second of virtual time, then up at t+1000 makes a long press. Exactly one
		// recorder start must follow, with no second start from a click on release.
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idleFor(1);
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(1);
		assertEquals("it.quaretix.transcription.Recorder", shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	/** With speech on, a cancelled recognition does not keep the tutorial's messages from being spoken. */
	@Test
	public void cancelledRecognitionLetsMessagesBeSpoken() {
		Host.service();
		it.quaretix.utils.Preference.set(Host.app(), Host.app().getString(R.string.prefMixedTTSKey), true);
		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class).setup().get();
		org.robolectric.shadows.ShadowTextToSpeech engine = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The init listener is invoked by hand with SUCCESS, so the chat treats the engine as
		// ready.
		engine.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		chat.findViewById(R.id.main_mix).findViewById(R.id.button_speak).performClick();
		// The tap starts recognition. Answering with RESULT_CANCELED and no data must not stop the
		// first tutorial message from being spoken.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		idleFor(1);
		String first = chat.getString(R.string.tutorial_1);
		// Only the text after the first colon is spoken, so for a message "X: text" the expected
		// spoken text is " text", leading space kept.
		assertEquals(first.substring(first.indexOf(":") + 1), engine.getLastSpokenText());
	}

	/** With translation on, the tutorial's message comes back from the translation server into the list. */
	@Test
	public void translatedTutorialMessageIsShown() {
		Host.service();
		it.quaretix.utils.Preference.set(Host.app(), Host.app().getString(R.string.prefTranslateKey), true);
		it.quaretix.utils.Preference.set(Host.app(), Host.app().getString(R.string.prefTranslateUrlKey), Host.app().getString(R.string.translateUrl_nuvola));
		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class).setup().get();
		ListView list = chat.findViewById(R.id.conversation_list);
		idleFor(1);
		// The list gets its entry only once the server answers, so the wait is on the count, not
		// on virtual time.
		Host.await("the translated message", () -> list.getAdapter().getCount() == 1);
	}

	/** Sent to the background in the first second and brought back, the tutorial goes on from its first message. */
	@Test
	public void tutorialGoesOnAfterEarlyBackground() {
		Host.service();
		org.robolectric.android.controller.ActivityController<SimulationVoiceChat> controller = Robolectric.buildActivity(SimulationVoiceChat.class).setup();
		// The chat is paused and stopped before its first second has passed, while the first
		// message is still pending.
		controller.pause().stop();
		idleFor(1);
		controller.restart().start().resume();
		// Five seconds after resuming, the first message is there, and ten more give the second,
		// so the script goes on from its start instead of skipping.
		idleFor(5);
		ListView list = controller.get().findViewById(R.id.conversation_list);
		assertEquals(controller.get().getString(R.string.tutorial_1), list.getAdapter().getItem(0));
		idleFor(10);
		assertEquals(controller.get().getString(R.string.tutorial_2), list.getAdapter().getItem(1));
	}

	/** Closed before the service has connected, the tutorial ends without a crash. */
	@Test
	public void closedBeforeServiceConnects() {
		Host.service();
		// create is followed directly by destroy, with no start or resume, so the service
		// connection may never have arrived.
		Robolectric.buildActivity(SimulationVoiceChat.class).create().destroy();
	}

	/** After a rotation and the tutorial's close, no step of either screen is left pending. */
	@Test
	public void rotationLeavesNoStepPending() {
		Host.service();
		org.robolectric.android.controller.ActivityController<SimulationVoiceChat> controller = Robolectric.buildActivity(SimulationVoiceChat.class).setup();
		idleFor(1);
		// recreate destroys the chat and builds a new instance, so both instances' scheduled steps
		// must end up cancelled.
		controller.recreate();
		controller.pause().stop().destroy();
		idleFor(0);
		// idleFor(0) runs only what is already due. A next scheduled task time of zero then means
		// no future step is left in the queue.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
