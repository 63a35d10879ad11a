/*
 * Robolectric tests of MainActivity's changelog menu item and its statistics tab, run with Host's
 * tab shadows in place. Each test builds the activity through start(), which calls
 * Host.addressBook first, then drives the views by clicks or by running GetStatisticsTask
 * directly. A successful statistics answer must fill the conversation figures, which are checked
 * against Host.conversations() read before and after. A failed request must leave every figure
 * empty rather than show zeros.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import it.quaretix.chat.activity.MainActivity;
import it.quaretix.net.GetStatisticsTask;
import it.quaretix.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.PlainTabHost.class, Host.PlainTabSpec.class })
public class MainMenuTest {

	@Test
	public void changelogShowsVersion() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menuMainChangelog);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The expected title is the app name followed by the fixed text " 1.0".
		assertEquals(main.getString(R.string.app_name) + " 1.0", shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.changelog), shadowOf(dialog).getMessage().toString());
	}

	/** The statistics tab asks the statistics server (GetStatisticsTask); its broadcast fills the views. */
	@Test
	public void statisticsTabFillsViews() throws Exception {
		Host.service();
		MainActivity main = start();
		// Read before the tab is opened, so the figure fetched later may lie anywhere between this
		// count and the count after the wait, even if conversations are added meanwhile.
		int before = Host.conversations();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		TextView number = main.findViewById(R.id.tv_stats_conversations_number);
		// The figure arrives later through a broadcast, so an empty text means no answer yet.
		Host.await("server statistics", () -> number.getText().length() > 0);
		int shown = Integer.parseInt(number.getText().toString());
		// Both bounds are inclusive: with 4 before and 6 after, a shown 4, 5 or 6 passes.
		assertTrue(before <= shown && shown <= Host.conversations());
		// Hours may have any number of digits, while minutes and seconds need two each: "0:05:07"
		// matches, "0:5:07" does not.
		assertTrue(((TextView) main.findViewById(R.id.tv_stats_conversations_duration)).getText().toString().matches("\\d+:\\d\\d:\\d\\d"));
		assertTrue(main.findViewById(R.id.bMarket).isShown());
	}

	/** No statistics server, or an error page for an answer: nothing is broadcast, no zeros shown as figures. */
	@Test
	public void failedStatisticsRequestShowsNoFigures() {
		MainActivity main = start();
		TextView number = main.findViewById(R.id.tv_stats_conversations_number);
		// the translation server takes no POST: it answers with an HTML error page
		for (String url : new String[] { "http://127.0.0.1:9", main.getString(R.string.translateUrl_nuvola).replace("/translate", "") }) {
			Preference.set(main, main.getString(R.string.prefStatisticsUrlKey), url);
			// run() is called on the test thread, so the request has finished before the looper is
			// idled.
			new GetStatisticsTask(main).run();
			// Runs any work queued on the main looper, so a broadcast, had one been sent, would
			// already have reached the views before the asserts.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("", number.getText().toString());
			assertEquals("", ((TextView) main.findViewById(R.id.tv_stats_trascriptions_duration)).getText().toString());
		}
	}

	private static MainActivity start() {
		// Called before the activity is built, so the address book Host sets up is in place when
		// MainActivity is created.
		Host.addressBook(null, null);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
