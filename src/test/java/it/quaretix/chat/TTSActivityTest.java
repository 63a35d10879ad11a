/*
 * Checks the voice settings screen, TTSActivity, in two roles. It stores the speed, pitch and
 * gender that the connection service attaches to outgoing messages, and it speaks typed text once
 * the voice data check has answered. The first test pairs a real service binder with a separate
 * Smack client that logs in as the receiving account and collects messages. The speech tests
 * answer the activity's own started check intent through receiveResult. They differ in whether an
 * engine package is installed through the shadow package manager.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.activity.TTSActivity;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.utils.Preference;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TTSActivityTest {

	/**
	 * ME logs in through the service; PEER logs in through its own Smack connection and receives
	 * the message.
	 */
	private static final String ME = "+393335000010", PEER = "+393335000011";

	/** Main menu -> voice settings: the stored gender shows; moved sliders are stored and the service sends them with a message. */
	@Test
	public void slidersAreStoredAndSentWithMessages() throws Exception {
		Host.addressBook(null, null);
		Host.account(ME, "11111");
		Host.account(PEER, "22222");
		Host.credentials(ME, "11111");
		// The binder returned by onBind is wrapped through the AIDL Stub, so the test calls the
		// service as a bound client would.
		XMPPConnectionServiceCall service = XMPPConnectionServiceCall.Stub.asInterface(
				Host.service().get().onBind(new Intent()));
		// Gender 0 is stored before the screen opens, and the label checked below shows the female
		// string for it.
		Preference.set(Host.app(), Host.app().getString(R.string.prefGenderKey), 0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuMainTTS);
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView gender = tts.findViewById(R.id.textViewGender);
		assertEquals(tts.getString(R.string.tts_sex) + " " + tts.getString(R.string.tts_sex_female), gender.getText().toString());
		((SeekBar) tts.findViewById(R.id.seekBarSpeed)).setProgress(2);
		((SeekBar) tts.findViewById(R.id.seekBarPitch)).setProgress(0);
		// Only the speed label is checked: progress 2 is shown as the fast string.
		assertEquals(tts.getString(R.string.tts_speed) + " " + tts.getString(R.string.tts_speed_fast),
				((TextView) tts.findViewById(R.id.textViewSpeed)).getText().toString());

		// The peer connects before the collector is created, and the collector exists before
		// sendMessage, so the message cannot arrive unseen. The finally block disconnects the peer
		// even when an assertion fails.
		XMPPConnection peer = Host.peer(PEER, "22222");
		try {
			PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
			// sendMessage is called only once the service reports the login.
			Host.await("login", () -> Host.loggedIn(service));
			service.sendMessage(PEER + "@localhost", "ciao");
			// nextResult waits at most 10000 ms and returns null on timeout, which would make
			// getBody throw.
			Message received = (Message) inbox.nextResult(10000);
			assertEquals("ciao", received.getBody());
			// The TTS property carries the stored settings as three digits, "020", matching the
			// values 0, 2 and 0 stored and set above.
			assertEquals("020", received.getProperty("TTS"));
		} finally {
			peer.disconnect();
		}
	}

	/** Once the voice data check passes, speak says the typed text with the engine of the chosen gender. */
	@Test
	public void speakSaysTypedText() {
		// Only the package name is filled in; installing it is what lets the activity find an
		// engine.
		PackageInfo engine = new PackageInfo();
		engine.packageName = "com.ivona.tts";
		shadowOf(Host.app().getPackageManager()).installPackage(engine);
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		// The first intent the activity starts is the voice data check. Answering it with PASS
		// lets the activity create its engine, and the last created TextToSpeech instance is the
		// one whose spoken text is read.
		Intent check = shadowOf(tts).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(tts).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);

		((EditText) tts.findViewById(R.id.editText1)).setText("buongiorno");
		tts.findViewById(R.id.buttonSpeak).performClick();
		ShadowTextToSpeech engineShadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("buongiorno", engineShadow.getLastSpokenText());
	}

	/** Back on the screen after leaving it, speak still says the typed text. */
	@Test
	public void speakWorksAfterLeavingAndComingBack() {
		PackageInfo engine = new PackageInfo();
		engine.packageName = "com.ivona.tts";
		shadowOf(Host.app().getPackageManager()).installPackage(engine);
		ActivityController<TTSActivity> controller = Robolectric.buildActivity(TTSActivity.class).setup();
		TTSActivity tts = controller.get();
		shadowOf(tts).receiveResult(shadowOf(tts).getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		// A full pause, stop, restart, start, resume cycle runs before speaking, so speech must
		// still work after onStop and onRestart.
		controller.pause().stop().restart().start().resume();

		((EditText) tts.findViewById(R.id.editText1)).setText("ci sei");
		tts.findViewById(R.id.buttonSpeak).performClick();
		assertEquals("ci sei", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	/** A failed voice data check opens the installer; with no engine speak only asks to install a voice. */
	@Test
	public void noVoiceDataNoSpeech() {
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		// No engine package is installed here. After the failed check the activity starts the
		// installer. A tap on speak then creates no TextToSpeech at all and only shows the
		// download toast.
		shadowOf(tts).receiveResult(shadowOf(tts).getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(tts).getNextStartedActivity().getAction());

		((EditText) tts.findViewById(R.id.editText1)).setText("buongiorno");
		tts.findViewById(R.id.buttonSpeak).performClick();
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(tts.getString(R.string.tts_download_ivona), ShadowToast.getTextOfLatestToast());
	}
}
