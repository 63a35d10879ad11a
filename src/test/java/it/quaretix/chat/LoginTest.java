/*
 * Drives LogInActivity end to end against the local servers: a phone number is confirmed, the
 * registration server logs the SMS it would send, and the test reads the password from that log
 * and delivers it as an SMS broadcast built from a raw PDU. Robolectric only records the
 * activity's request to start XMPPConnectionService, so each test that reaches a login creates and
 * binds it through Host.service after that request, then waits for MainActivity or for the form to
 * come back. setUp resets the database singleton and registers the contacts provider; tearDown
 * destroys the service so its threads stop before the next test.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import it.quaretix.chat.activity.LogInActivity;
import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.utils.Preference;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static final String PHONE = "3331000001";
	/**
	 * Set only by tests that bind the service and left null otherwise, which tearDown checks.
	 */
	private ServiceController<XMPPConnectionService> service;

	@Before
	public void setUp() {
		// Drops the database singleton kept from the previous test, whose application Robolectric
		// has replaced.
		DbConnector.dbConnectorIstance = null;
		Host.addressBook(null, null);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void smsPasswordLogsInAndOpensMain() throws Exception {
		LogInActivity a = Robolectric.buildActivity(LogInActivity.class).setup().get();
		((Spinner) a.findViewById(R.id.sCountry)).setSelection(0);
		((Spinner) a.findViewById(R.id.text_prof)).setSelection(1);
		((Spinner) a.findViewById(R.id.text_server)).setSelection(2);
		((EditText) a.findViewById(R.id.etPhone)).setText(PHONE);
		// Continue opens a confirmation dialog; only its positive button asks the server for the
		// SMS and shows the password form.
		a.findViewById(R.id.bContinua).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("password form", () -> a.llPassword.getVisibility() == View.VISIBLE);

		// Read after the password form appears, so the registration request is done and its SMS
		// line is already in the log; the number carries the +39 prefix.
		String password = smsPassword("+39" + PHONE);
		// Sent as an ordered broadcast, as the system sends SMS_RECEIVED; the app's receiver fills
		// the password field and logs in with no tap.
		Host.app().sendOrderedBroadcast(sms("COMUNICO-IO", "Comunico-IO password: " + password), null);
		Host.await("login", () -> a.llLoading.getVisibility() == View.VISIBLE);
		assertEquals(password, ((EditText) a.findViewById(R.id.etPassword)).getText().toString());
		// The stored JID joins prefix, phone and the domain of the selected server.
		assertEquals("+39" + PHONE + "@localhost", Preference.getString(a, "prefJabberIdKey", ""));
		assertEquals("2", Preference.getString(a, "prefProfileKey", ""));

		// Robolectric records the start request without creating the service, so it is checked
		// here and then created and bound by Host.service.
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(XMPPConnectionService.class.getName(), started.getComponent().getClassName());
		service = Host.service();
		// The activity finishes once the login is reported and it has started MainActivity.
		Host.await("MainActivity", () -> a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formChecksPhonePasswordAndNetwork() {
		LogInActivity a = Robolectric.buildActivity(LogInActivity.class).setup().get();
		EditText phone = a.findViewById(R.id.etPhone);
		// An empty phone and one with letters both give the fill-phone error.
		for (String bad : new String[] { "", "abc" }) {
			phone.setText(bad);
			// Cleared before each click so the latest toast can only come from that click.
			ShadowToast.reset();
			a.findViewById(R.id.bContinua).performClick();
			assertEquals(a.getString(R.string.error_fill_phone), ShadowToast.getTextOfLatestToast());
		}
		// Empty, four digits and a non-digit are each rejected before any request, so no dialog
		// opens and no service starts.
		for (String bad : new String[] { "", "1234", "12a45" }) {
			((EditText) a.findViewById(R.id.etPassword)).setText(bad);
			ShadowToast.reset();
			a.findViewById(R.id.bLogin).performClick();
			assertEquals(a.getString(R.string.error_fill_password), ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(Host.app()).getNextStartedService());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the check fails before the confirmation dialog, which therefore
		// never appears.
		shadowOf(cm).setActiveNetworkInfo(null);
		phone.setText(PHONE);
		a.findViewById(R.id.bContinua).performClick();
		assertEquals(a.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With credentials stored a new screen logs in at once; offline it shows the toast,
		// finishes and starts no service.
		Host.credentials("+39" + PHONE, "12345");
		LogInActivity offline = Robolectric.buildActivity(LogInActivity.class).setup().get();
		assertEquals(a.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void wrongPasswordBringsTheFormBack() throws Exception {
		String phone = "3331000002";
		LogInActivity a = Robolectric.buildActivity(LogInActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etPhone)).setText(phone);
		a.findViewById(R.id.bContinua).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("password form", () -> a.llPassword.getVisibility() == View.VISIBLE);

		// Any value but the SMS password is wrong; the second constant covers the one case where
		// the real password is 00000.
		String wrong = smsPassword("+39" + phone).equals("00000") ? "11111" : "00000";
		((EditText) a.findViewById(R.id.etPassword)).setText(wrong);
		a.findViewById(R.id.bLogin).performClick();
		// Loading shows at once, before the login answer arrives.
		assertEquals(View.VISIBLE, a.llLoading.getVisibility());
		service = Host.service();
		// The failure arrives once the service is bound; the form returns and both stored
		// credentials are emptied rather than removed, so reads with a null default give empty
		// strings.
		Host.await("form back", () -> a.llMain.getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("", Preference.getString(a, "prefJabberIdKey", null));
		assertEquals("", Preference.getString(a, "prefPasswordKey", null));
		assertFalse(a.isFinishing());
	}

	@Test
	public void storedCredentialsLogInByThemselves() throws Exception {
		// The account must already exist on the server with this password, since no SMS step
		// creates it here.
		Host.account("+393331000003", "33333");
		Host.credentials("+393331000003", "33333");
		LogInActivity a = Robolectric.buildActivity(LogInActivity.class).setup().get();
		// Stored credentials skip the form: setup alone shows loading and requests the service.
		assertEquals(View.VISIBLE, a.llLoading.getVisibility());
		assertEquals(XMPPConnectionService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		service = Host.service();
		Host.await("MainActivity", () -> a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** The password of the last SMS the registration stand-in logged for this phone. */
	private static String smsPassword(String phone) throws Exception {
		// Relative to the working directory the tests run in; the whole log is read on every call.
		List<String> lines = Files.readAllLines(Paths.get("target/servers/registration.log"));
		String prefix = "SMS to " + phone + " from COMUNICO-IO: Comunico-IO password: ";
		String password = null;
		// Keeps the last matching line, so after several requests for one phone the newest
		// password wins.
		for (String line : lines)
			if (line.startsWith(prefix))
				password = line.substring(prefix.length()).trim();
		assertTrue("no SMS logged for " + phone, password != null);
		return password;
	}

	/** An SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU from an alphanumeric sender. */
	private static Intent sms(String from, String body) throws Exception {
		// stringToGsm7BitPacked puts the length in septets in byte 0, then the packed characters.
		byte[] address = GsmAlphabet.stringToGsm7BitPacked(from);
		byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		// The semi-octets the packed sender fills, rounded up: COMUNICO-IO is 11 septets, 77 bits,
		// so (77 + 3) / 4 = 20.
		pdu.write((address[0] * 7 + 3) / 4); // sender length in semi-octets
		pdu.write(0xD0); // alphanumeric sender
		// Only the packed characters; the septet count in byte 0 is replaced by the semi-octet
		// count written above.
		pdu.write(address, 1, address.length - 1);
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit alphabet
		pdu.write(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 }); // 2024-01-01 00:00:00
		pdu.write(text); // length in septets, then the packed text
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus extra holds one byte array per message part; a single part is enough here.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		return intent;
	}

	/** Confirming the number, cancelling and confirming again leaves no SMS receiver behind the screen. */
	@Test
	public void confirmingAgainLeavesNoSmsReceiverAfterClose() throws Exception {
		// The controller is kept so the activity can be taken through pause, stop and destroy.
		org.robolectric.android.controller.ActivityController<LogInActivity> c = Robolectric.buildActivity(LogInActivity.class).setup();
		LogInActivity a = c.get();
		((EditText) a.findViewById(R.id.etPhone)).setText("3331000004");
		// Two rounds, so the SMS receiver is registered twice and the cancel between them must not
		// leave the first one behind.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.bContinua).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.await("password form", () -> a.llPassword.getVisibility() == View.VISIBLE);
			a.findViewById(R.id.annulla_login_button).performClick();
		}
		// After destroy no receiver for SMS_RECEIVED may remain registered on the application.
		c.pause().stop().destroy();
		assertFalse(shadowOf(Host.app()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.getIntentFilter().hasAction("android.provider.Telephony.SMS_RECEIVED")));
	}
}
