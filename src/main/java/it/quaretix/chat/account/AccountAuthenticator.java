/*
 * Answers the account manager's requests for the app's account type. Only addAccount does real
 * work: instead of a finished result it returns an Intent for LogInActivity that carries the
 * caller's AccountAuthenticatorResponse, so the login screen can complete the request once the
 * user has signed in. The other requests return null, report no features, or throw
 * UnsupportedOperationException.
 */
package it.quaretix.chat.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.quaretix.chat.activity.LogInActivity;

/**
 * Authenticator for the app's account type, served by AuthenticatationService. Adding an
 * account (from the system's accounts settings) opens the login screen; the app keeps its
 * credentials in its own preferences, so there are no tokens to hand out.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Kept only to build the login Intent in addAccount.
	 */
	private Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		Intent intent = new Intent(context, LogInActivity.class);
		// The response travels inside the Intent under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, and
		// AccountTest checks that this extra is present.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		// A bundle holding KEY_INTENT tells AccountManager to launch that Intent rather than treat
		// the bundle as the final answer.
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		// Every feature query is answered false, whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
