/*
 * Each test sets the microphone's behaviour through Microphone.speaking and opens TestRecorder,
 * with or without the max-silence extra. It then waits for the verdict or forces it with the stop
 * button. counts reads the three numbers back from the details text. The before-method mounts
 * external storage for every test; the one test without a card overrides that state afterwards.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import it.quaretix.chat.activity.MainActivity;
import it.quaretix.mictest.TestRecorder;
import it.quaretix.stubs.Microphone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The microphone test (main menu, mictest.TestRecorder): it records through
 * RehearsalAudioRecorder's AMR path, samples the level about every 100 ms, stops after a second
 * of silence or on the stop button, and shows the verdict and the three counts. The host's part:
 * an SD card, and the microphone stand-in (stubs/test-java, it.quaretix.stubs.Microphone).
 */
@RunWith(RobolectricTestRunner.class)
public class TestRecorderTest {

	/**
	 * Runs before each test, so every test starts with a mounted card unless it changes the state
	 * itself.
	 */
	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void mainMenuMicTestStopsOnSilenceAndShowsVerdictAndCounts() {
		Microphone.speaking(3000, 2000);
		Host.addressBook(null, null);
		Host.service();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuMainMic);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TestRecorder.class.getName(), intent.getComponent().getClassName());

		TestRecorder test = Robolectric.buildActivity(TestRecorder.class, intent).setup().get();
		// The result view exists only once recording has ended, so its presence marks the verdict.
		// Here the run must end by itself, through the silence rule.
		Host.await("the verdict", () -> test.findViewById(R.id.textTestResult) != null);
		assertEquals(test.getString(R.string.mictest1), Host.text(test, R.id.textTestResult));
		int[] counts = counts(test);
		// More observed than silent intervals, and over three silent ones, fits about two seconds
		// of sound followed by the silence that ends the run, sampled roughly every 100 ms.
		assertTrue("observed " + counts[0] + ", silent " + counts[1], counts[0] > counts[1] && counts[1] > 3);
		assertEquals(0, counts[2]);

		test.findViewById(R.id.buttonAnnulla).performClick();
		assertTrue(test.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(test).getResultCode());
	}

	@Test
	public void saturatedMicrophoneIsTooLoud() {
		// 32767 is the largest 16-bit sample value, so the intervals read as saturated.
		Microphone.speaking(32767, 2000);
		TestRecorder test = micTest();
		Host.await("the verdict", () -> test.findViewById(R.id.textTestResult) != null);
		assertEquals(test.getString(R.string.mictest4), Host.text(test, R.id.textTestResult));
		assertTrue(counts(test)[2] > 3);
	}

	@Test
	public void stopButtonWithoutBackgroundNoiseGivesPlainVerdict() {
		// With Long.MAX_VALUE the microphone never falls silent, so only the stop button ends the
		// run.
		Microphone.speaking(3000, Long.MAX_VALUE);
		TestRecorder test = micTest();
		long end = System.currentTimeMillis() + 1000;
		// Sampling runs in real time, so this waits a wall-clock second, not a looper-time second,
		// before pressing stop.
		Host.await("a second of sampling", () -> System.currentTimeMillis() > end);
		test.findViewById(R.id.stop).performClick();
		assertEquals(test.getString(R.string.mictest2), Host.text(test, R.id.textTestResult));
		int[] counts = counts(test);
		assertTrue(counts[0] > 0);
		// A stop-button ending is expected to report -1 silent intervals.
		assertEquals(-1, counts[1]);
		assertEquals(0, counts[2]);
	}

	@Test
	public void startWithoutExtrasTakesTheDefaults() {
		Microphone.speaking(3000, Long.MAX_VALUE);
		// No extras at all: the defaults must still let the stop button give the plain verdict at
		// once.
		TestRecorder test = Robolectric.buildActivity(TestRecorder.class, new Intent().setClassName(Host.app(), TestRecorder.class.getName())).setup().get();
		test.findViewById(R.id.stop).performClick();
		assertEquals(test.getString(R.string.mictest2), Host.text(test, R.id.textTestResult));
	}

	@Test
	public void noSdCardErrorStaysAndCancelReturnsCanceled() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TestRecorder test = micTest();
		// The condition already holds; the call only lets pending main-looper work, such as
		// showing the error, run before the check.
		Host.await("the main looper", () -> true);
		assertEquals(test.getString(R.string.notPresentSD), Host.text(test, R.id.textError));
		test.findViewById(R.id.buttonAnnulla).performClick();
		assertTrue(test.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(test).getResultCode());
	}

	/** As the main menu starts it. */
	private static TestRecorder micTest() {
		// max-silence 1000 is the one second of silence that ends the recording.
		Intent intent = new Intent().setClassName(Host.app(), TestRecorder.class.getName()).putExtra("max-silence", 1000);
		return Robolectric.buildActivity(TestRecorder.class, intent).setup().get();
	}

	/** Observed, silent and saturated intervals, in the order the details list them. */
	private static int[] counts(Activity a) {
		// Each number follows a colon and a space, and the optional minus lets -1 through. The
		// first three matches are taken in order; a missing one fails the test rather than leaving
		// a zero.
		Matcher m = Pattern.compile(": (-?\\d+)").matcher(Host.text(a, R.id.textTestDetail));
		int[] counts = new int[3];
		for (int i = 0; i < 3; i++) {
			assertTrue(m.find());
			counts[i] = Integer.parseInt(m.group(1));
		}
		return counts;
	}
}
