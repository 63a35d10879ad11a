package it.quaretix.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.quaretix.utils.LogCustom;

/**
 * Classe di avvio del service
 */
public class XMPPServiceStarter extends BroadcastReceiver {

	static final String TAG = "ComunicoIO-ServiceStarter";

    /**
     * Avvia il service di connessione se l'avvio automatico e' abilitato e le credenziali sono presenti
     * @param context Contesto
     * @param intent Intent
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		LogCustom.d(TAG,"onReceiveIntent");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Auto start counts as on when the preference was never set. Jabber id, password and
        // resource must all be non-empty, or nothing is started.
        if (pref.getBoolean("prefAutoStartKey", true) && !pref.getString("prefJabberIdKey", "").equals("") && !pref.getString("prefPasswordKey", "").equals("") && !pref.getString("prefResourceKey", "").equals("")) {
            LogCustom.d(TAG, "Trying to auto start.");
            // This explicit intent starts XMPPConnectionService with no extras.
            Intent conServ = new Intent(context, XMPPConnectionService.class);
            context.startService(conServ);
        }
	}
}
