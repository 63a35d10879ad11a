/*
 * Gives the system the binder of a new AccountAuthenticator each time a client binds to this
 * service.
 */
package it.quaretix.chat.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatationService extends Service
{
	public IBinder onBind(Intent intent) 
	{
		AccountAuthenticator authenticator = new AccountAuthenticator(this);
		
		return authenticator.getIBinder();
	}
}
