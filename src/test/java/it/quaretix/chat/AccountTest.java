/*
 * Checks, under Robolectric, that adding an account through the bound authenticator service gives
 * an Intent for the login screen carrying the authenticator response, and that the screen it opens
 * shows the phone field.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import it.quaretix.chat.account.AuthenticatationService;
import it.quaretix.chat.activity.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** The system binds AuthenticatationService and adds an account of the app's type: the answer is the login screen. */
	@Test
	public void addAccountLeadsToLogin() throws Exception {
		// AbstractAccountAuthenticator checks this permission on each binder call, so without it
		// addAccount would throw SecurityException.
		shadowOf(Host.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		Intent bind = new Intent("android.accounts.AccountAuthenticator");
		// The binder from onBind is wrapped as an IAccountAuthenticator, so the call goes through
		// the authenticator's transport as a system call would, not straight to
		// AccountAuthenticator.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AuthenticatationService.class, bind).create().get().onBind(bind));
		// A one-element array lets the anonymous response hand back its result. The transport
		// calls onResult before addAccount returns, so result[0] is set by the next line.
		final Bundle[] result = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				result[0] = value;
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
			}
		}, "it.quaretix.chat", null, null, new Bundle());

		Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LogInActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		// The Intent is started the way AccountManager would start it, and setup runs create,
		// start and resume.
		LogInActivity activity = Robolectric.buildActivity(LogInActivity.class, login).setup().get();
		assertTrue(activity.findViewById(R.id.etPhone).isShown());
	}
}
