/*
 * Checks that starting the Robolectric application leaves ACRA initialised with the dialog mode,
 * mail recipient and dialog text of the application's crash-report configuration.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

	/** The application's start initialises ACRA with its @ReportsCrashes configuration (dialog, mail). */
	@Test
	public void applicationStartInitialisesAcra() {
		// Robolectric created the app's own Application class, so its startup code ran.
		assertEquals(ComunicoIOApplication.class, Host.app().getClass());
		assertNotNull(ACRA.getErrorReporter());
		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		assertEquals("crash.reports@mailhost.example", ACRA.getConfig().mailTo());
		assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resDialogText());
	}
}
