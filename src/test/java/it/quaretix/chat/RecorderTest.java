/*
 * Tests VoiceChat's speak buttons and the Recorder activity they start, on an Italian
 * configuration. phone() mounts external storage and makes Microphone produce speech before each
 * test; record() builds Recorder with a calling activity set so it behaves as if started for
 * result. Tests then wait with Host.await until Recorder finishes or shows textError, and read its
 * result code, result intent or error text. Results go back to VoiceChat through receiveResult,
 * and the expected texts come from stubs/utterances.txt.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.quaretix.chat.activity.VoiceChat;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.stubs.Microphone;
import it.quaretix.transcription.Recorder;
import it.quaretix.utils.Preference;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Speech recognition: VoiceChat's speak buttons start transcription.Recorder, which records
 * through RehearsalAudioRecorder, stops on silence or on the stop button, uploads to the decoder
 * stand-in (stubs/decoder.py, answering from stubs/utterances.txt) and returns the utterance.
 * The host's part: an Italian phone with an SD card, and the microphone stand-in
 * (stubs/test-java, it.quaretix.stubs.Microphone) on the AMR path that VoiceChat's intent takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class RecorderTest {

	private static final String ME = "+393334000101", PEER = "+393334000102", PASSWORD = "40101";

	@Before
	public void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The second argument is the speech length in milliseconds, 1500 as the first test's
		// comment says; a test may call it again to change it.
		Microphone.speaking(8000, 1500);
	}

	@Test
	public void questionButtonTranscribesAndVoiceProfileSendsAtOnce() throws Exception {
		Host.account(ME, PASSWORD);
		Host.account(PEER, PASSWORD);
		Host.credentials(ME, PASSWORD);
		// Profile "1" is the one whose result is sent as soon as it arrives, unlike profile "3"
		// below.
		Preference.set(Host.app(), Host.app().getString(R.string.prefProfileKey), "1");
		XMPPConnectionService service = Host.service().get();
		// The service must be logged in before the chat opens, so the message can go out through
		// it.
		Host.await("login", service::isUserLoggedIn);
		XMPPConnection peer = Host.peer(PEER, PASSWORD);
		// The collector exists before anything is sent, so the message cannot arrive unseen.
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		VoiceChat chat = chat();

		chat.findViewById(R.id.button_speak_domanda).performClick();
		// The click only records the started intent; Robolectric does not launch Recorder, so the
		// test checks the extras and launches it with record().
		Intent speak = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Recorder.class.getName(), speak.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8082/decoder", speak.getStringExtra("decoder-url"));
		assertFalse(speak.getBooleanExtra("show-nbest-dialog", true));
		assertEquals(1000, speak.getIntExtra("max-silence", 0));
		// The user id is the decimal hashCode of the peer's full JID, the same string chat()
		// passes as fulljid.
		assertEquals("" + (PEER + "@localhost/Android").hashCode(), speak.getStringExtra("user-id"));
		assertTrue(speak.getStringExtra("app-name").startsWith(Host.app().getString(R.string.app_name) + "-"));

		// speech for 1.5 s, then silence: Recorder stops by itself
		Recorder recorder = record(speak);
		Host.await("transcription", recorder::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		// Passing Recorder's result intent to VoiceChat plays the part of onActivityResult.
		shadowOf(chat).receiveResult(speak, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

		// The question button sends the first utterance with "?" appended.
		String sent = utterances().get(0) + "?";
		List<String> bodies = new ArrayList<String>();
		// Each check drains one packet; other bodies are kept but only the expected one ends the
		// wait.
		Host.await("the message at the peer", () -> {
			Message m = (Message) inbox.pollResult();
			if (m != null && m.getBody() != null)
				bodies.add(m.getBody());
			return bodies.contains(sent);
		});
		peer.disconnect();
	}

	@Test
	public void nBestChooserAfterStopButtonFillsTheTextField() {
		Preference.set(Host.app(), Host.app().getString(R.string.prefProfileKey), "3");
		Host.service();
		VoiceChat chat = chat();
		// Speech that never ends means silence never stops the recording; only the stop button
		// can.
		Microphone.speaking(8000, Long.MAX_VALUE);

		chat.findViewById(R.id.button_speak).performClick();
		Intent speak = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertTrue(speak.getBooleanExtra("show-nbest-dialog", false));
		Recorder recorder = record(speak);
		// The file grows while recording; waiting past this size, which the label calls half a
		// second of audio, leaves something to upload before stopping.
		Host.await("half a second of audio", () -> new File(recorder.filePath + "test.amr").length() > 6 + 25 * 32);
		recorder.findViewById(R.id.stop).performClick();

		Host.await("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = chooser.getListView().getAdapter();
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			listed.add((String) items.getItem(i));
		// The chooser lists the same first five utterances, in file order.
		assertEquals(utterances(), listed);
		// Choosing index 1 is why the text field must hold utterances().get(1).
		shadowOf(chooser.getListView()).performItemClick(1);

		assertTrue(recorder.isFinishing());
		shadowOf(chat).receiveResult(speak, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		// the mixed profile does not send: the utterance waits in the text field
		assertEquals(utterances().get(1), ((TextView) chat.findViewById(R.id.main_mix).findViewById(R.id.edit_text_out)).getText().toString());
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void unsupportedLanguageShowsErrorAndCancelReturnsCanceled() {
		// Under the en-rUS qualifier Recorder shows the unsupported-language error instead of
		// recording.
		Recorder recorder = record(speakIntent());
		assertEquals(Host.app().getString(R.string.notSupportedLanguage), errorText(recorder));
		recorder.findViewById(R.id.buttonAnnulla).performClick();
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
	}

	@Test
	public void noSdCardOrNoNetworkShowErrorAndCancellingARecordingReturnsCanceled() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(Host.app().getString(R.string.notPresentSD), errorText(record(speakIntent())));
		// Storage is mounted again so the next case fails only for lack of network.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept to restore afterwards; a null active network reads as offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(Host.app().getString(R.string.notReachable), errorText(record(speakIntent())));
		shadowOf(cm).setActiveNetworkInfo(online);

		// With storage and network both present Recorder records, and the back key cancels it.
		Recorder recorder = record(speakIntent());
		recorder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
	}

	@Test
	public void unparsableAnswerAndSilentDecoderShowErrors() throws Exception {
		// the stand-in answers "0\n<error>...</error>" on any other path
		Recorder recorder = record(speakIntent().putExtra("decoder-url", "http://127.0.0.1:8082/other"));
		Host.await("the error screen", () -> recorder.findViewById(R.id.textError) != null);
		assertEquals(Host.app().getString(R.string.notParsable), errorText(recorder));

		// a decoder that takes the upload and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());
			// The accepted socket is held open but never read or answered, so the upload can only
			// end by Recorder's timeout.
			Thread acceptor = new Thread(() -> {
				try {
					held.add(silent.accept());
				} catch (Exception e) {
					// closed at the end of the test
				}
			});
			acceptor.start();
			Recorder waiting = record(speakIntent().putExtra("decoder-url", "http://127.0.0.1:" + silent.getLocalPort() + "/decoder")
					.putExtra("max-timeout", 1000));
			Host.await("the timeout screen", () -> waiting.findViewById(R.id.textError) != null);
			assertEquals(Host.app().getString(R.string.networkTimeout), errorText(waiting));
			// Held sockets are closed before the server socket leaves its try block.
			for (Socket s : held)
				s.close();
		}
	}

	@Test
	public void startWithoutExtrasRecordsWithTheDefaults() {
		// No extras at all: the default prompt must show and cancel must finish the activity.
		Recorder recorder = record(new Intent().setClassName(Host.app(), Recorder.class.getName()));
		assertEquals(Host.app().getString(R.string.prompt), Host.text(recorder, R.id.prompt));
		recorder.findViewById(R.id.cancel).performClick();
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void uploadClosesItsConnectionToAKeepAliveDecoder() throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		try (ServerSocket decoder = new ServerSocket(0)) {
			Thread server = new Thread(() -> {
				// Answers HTTP/1.1 with a Content-Length and no "Connection: close", so the
				// connection stays open unless the client closes it.
				try (Socket s = decoder.accept()) {
					s.setSoTimeout(5000);
					InputStream in = s.getInputStream();
					StringBuilder head = new StringBuilder();
					// Headers are read one byte at a time up to the blank line that ends them.
					while (head.indexOf("\r\n\r\n") < 0)
						head.append((char) in.read());
					Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
					assertTrue(length.find());
					// The body is consumed by its declared length, so the next read sees only the
					// client's close.
					for (long n = Long.parseLong(length.group(1)); n > 0; n--)
						in.read();
					String body = "0\n<results><utterance>ciao</utterance></results>";
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
					// read returns -1 only once the client has closed its side; a 5-second timeout
					// throws instead and leaves closed false.
					closed.set(in.read() == -1);
				} catch (Exception e) {
					// still open after 5 s: closed stays false
				}
			});
			server.start();
			Recorder recorder = record(speakIntent().putExtra("decoder-url", "http://127.0.0.1:" + decoder.getLocalPort() + "/decoder"));
			Host.await("transcription", recorder::isFinishing);
			// Waits up to 10 s for the server thread, so closed is settled before the assertion.
			server.join(10000);
		}
		assertTrue("the upload's connection is still open", closed.get());
	}

	/** VoiceChat with the peer, as DialerActivity or AnswerActivity open it. */
	private static VoiceChat chat() {
		Host.addressBook(null, null);
		// jid and fulljid are the extras VoiceChat reads for the peer; fulljid also feeds the user
		// id checked above.
		Intent intent = new Intent(Host.app(), VoiceChat.class).putExtra("jid", PEER + "@localhost").putExtra("fulljid", PEER + "@localhost/Android");
		VoiceChat chat = Robolectric.buildActivity(VoiceChat.class, intent).setup().get();
		Host.await("the service bound", () -> true);
		return chat;
	}

	/** The extras VoiceChat sends (checked in the first test). */
	private static Intent speakIntent() {
		return new Intent().setClassName(Host.app(), Recorder.class.getName())
				.putExtra("show-nbest-dialog", false).putExtra("user-id", "1").putExtra("app-name", "Chat-1.0")
				.putExtra("decoder-url", "http://127.0.0.1:8082/decoder").putExtra("max-silence", 1000);
	}

	/** Starts Recorder as startActivityForResult does (the caller is known). */
	private static Recorder record(Intent intent) {
		ActivityController<Recorder> c = Robolectric.buildActivity(Recorder.class, intent);
		// Set before setup so Recorder sees a caller from creation, as under
		// startActivityForResult.
		shadowOf(c.get()).setCallingActivity(new ComponentName(Host.app(), VoiceChat.class));
		return c.setup().get();
	}

	private static String errorText(Activity a) {
		TextView error = (TextView) a.findViewById(R.id.textError);
		assertNotNull("no error screen", error);
		return error.getText().toString();
	}

	private static List<String> utterances() {
		try {
			List<String> all = new ArrayList<String>();
			for (String line : Files.readAllLines(Paths.get("stubs/utterances.txt")))
				if (!line.trim().isEmpty())
					all.add(line.trim());
			// At most five trimmed, non-blank lines; a shorter file returns all of them. The path
			// is relative to the working directory.
			return all.subList(0, Math.min(5, all.size()));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
