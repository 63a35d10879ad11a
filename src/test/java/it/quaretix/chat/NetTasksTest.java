/*
 * Runs TranslateThread, LisTask and PutStatisticsTask synchronously on the test thread, with
 * server URLs put into preferences through setting(). run() registers a receiver for the expected
 * action, runs the task, idles the main looper and demands exactly one broadcast, which the tests
 * then inspect. Translation direction follows the default locale, so tests change it and
 * restoreLocale puts back the value captured in saved. openSockets reads the Linux /proc tables to
 * check that the statistics upload closes its connections.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import it.quaretix.net.LisTask;
import it.quaretix.net.PutStatisticsTask;
import it.quaretix.net.TranslateThread;
import it.quaretix.utils.Preference;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answers and failures of TranslateThread and LisTask, as the conversation receives them, and the end-of-call statistics upload. */
@RunWith(RobolectricTestRunner.class)
public class NetTasksTest {

	/**
	 * JUnit builds a new instance for each test, so this holds the locale in force before that
	 * test began.
	 */
	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	public void translationCarriesAccentsAndAmpersandBothWays() {
		Locale.setDefault(Locale.ITALY);
		setting(R.string.prefTranslateUrlKey, Host.app().getString(R.string.translateUrl_nuvola));
		// With the Italian default locale the Spanish text comes back in Italian; TEXT must echo
		// the original with its accents and "&" unchanged.
		Intent answer = run(new TranslateThread(Host.app(), "¿Qué tal & cómo estás?"), "it.quaretix.android.androidim.Translate");
		assertEquals("¿Qué tal & cómo estás?", answer.getStringExtra("TEXT"));
		assertEquals("¿Che tale & come stai?", answer.getStringExtra("TRANSLATEDTEXT"));
		// "%" and "+" must survive the request's URL encoding; sent raw, "+" would be read as a
		// space and "50%" as a broken escape.
		answer = run(new TranslateThread(Host.app(), "Cuesta 50% más que 2+2"), "it.quaretix.android.androidim.Translate");
		assertEquals("Costa 50% più di 2+2", answer.getStringExtra("TRANSLATEDTEXT"));
	}

	@Test
	public void failedTranslationBroadcastsAnEmptyText() {
		// a language the translation server refuses
		Locale.setDefault(Locale.ENGLISH);
		setting(R.string.prefTranslateUrlKey, Host.app().getString(R.string.translateUrl_nuvola));
		// A refused language still broadcasts once, with TRANSLATEDTEXT empty rather than missing.
		assertEquals("", run(new TranslateThread(Host.app(), "hola"), "it.quaretix.android.androidim.Translate").getStringExtra("TRANSLATEDTEXT"));

		// nothing answers
		Locale.setDefault(Locale.ITALY);
		setting(R.string.prefTranslateUrlKey, "http://127.0.0.1:9/translate");
		assertEquals("", run(new TranslateThread(Host.app(), "hola"), "it.quaretix.android.androidim.Translate").getStringExtra("TRANSLATEDTEXT"));

		// an HTML error page: the LIS server takes no GET
		setting(R.string.prefTranslateUrlKey, Host.app().getString(R.string.lisUrl_nuvola) + "/translate");
		assertEquals("", run(new TranslateThread(Host.app(), "hola"), "it.quaretix.android.androidim.Translate").getStringExtra("TRANSLATEDTEXT"));
	}

	@Test
	public void lisFailuresGiveServiceUnavailable() {
		String unavailable = Host.app().getString(R.string.service_unavailable);

		// the server answers status false
		setting(R.string.preflisUrlKey, Host.app().getString(R.string.lisUrl_nuvola));
		// A single space as input: TEXT returns it untrimmed, and the status false answer maps to
		// service_unavailable.
		Intent answer = run(new LisTask(Host.app(), " "), "it.quaretix.android.androidim.LIS");
		assertEquals(" ", answer.getStringExtra("TEXT"));
		assertEquals(unavailable, answer.getStringExtra("LIS"));

		// nothing answers
		setting(R.string.preflisUrlKey, "http://127.0.0.1:9");
		// An address with nothing listening gives the same service_unavailable text as a refused
		// request.
		assertEquals(unavailable, run(new LisTask(Host.app(), "il gatto"), "it.quaretix.android.androidim.LIS").getStringExtra("LIS"));
	}

	@Test
	public void lisGlossKeepsLettersOutsideLatin1() {
		setting(R.string.preflisUrlKey, Host.app().getString(R.string.lisUrl_nuvola));
		// The expected gloss keeps "Ł", so the reply must be decoded with a charset that covers
		// it.
		assertEquals("GATTO ŁUKASZ", run(new LisTask(Host.app(), "il gatto di Łukasz"), "it.quaretix.android.androidim.LIS").getStringExtra("LIS"));
	}

	@Test
	public void statisticsUploadLeavesNoConnectionOpen() throws Exception {
		setting(R.string.prefStatisticsUrlKey, Host.app().getString(R.string.statisticheUrl_nuvola));
		new PutStatisticsTask(Host.app(), "+393336000001@localhost", "+393336000002@localhost", "1000").run();
		// Counts connections to port 8085 still held by this process after run() returned; any
		// left open fails the test.
		assertEquals(0, openSockets(8085));
	}

	/** The TCP connections this process holds open to the local port. */
	private static int openSockets(int port) throws IOException {
		// Link targets of this process's descriptors; socket descriptors read as "socket:[inode]".
		Set<String> mine = new HashSet<String>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					// A descriptor may close between the directory listing and this read, the
					// directory stream's own included, so a failure is skipped.
					mine.add(Files.readSymbolicLink(fd).toString());
				} catch (IOException e) {
					// closed meanwhile
				}
		}
		int n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] f = line.trim().split("\\s+");
				// Field 2 is the remote address as hex ip:port and field 9 the inode: port 8085
				// formats to ":1F95". Requiring the inode among this process's descriptors keeps
				// other processes' connections out of the count.
				if (f[2].endsWith(String.format(":%04X", port)) && mine.contains("socket:[" + f[9] + "]"))
					n++;
			}
		return n;
	}

	private static void setting(int key, String value) {
		Preference.set(Host.app(), Host.app().getString(key), value);
	}

	/** Runs the task here and returns the one broadcast it sends. */
	private static Intent run(Thread task, String action) {
		// onReceive adds to this list during the looper idle below, on the same thread as the
		// assertion.
		List<Intent> got = new ArrayList<Intent>();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		};
		// Registered before the task runs, so its broadcast cannot be missed.
		Host.app().registerReceiver(r, new IntentFilter(action));
		task.run();
		// Broadcasts reach registered receivers only when the main looper runs, so the count is
		// taken after idling.
		shadowOf(Looper.getMainLooper()).idle();
		Host.app().unregisterReceiver(r);
		// A task that broadcasts twice or not at all fails here.
		assertEquals(1, got.size());
		return got.get(0);
	}
}
