/*
 * Shows an incoming-call screen over the lock screen, alerts the user according to the ringer
 * mode, and settles the call exactly once. A call can end by answering or declining on the
 * GlowPad, by the back key, by a CALL_END broadcast for this caller, or by a 20-second timeout.
 * All these paths share the answered flag, so only the first one sends a reply, writes a Call row
 * and finishes. The pad reacts only after onServiceConnected has stored the remote interface and
 * set glowPadEnabled. onDestroy undoes what bindToService set up.
 */
package it.quaretix.chat.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import it.quaretix.chat.R;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.utils.Data;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Rubrica;

import net.frakbot.glowpadbackport.GlowPadView;

import org.jivesoftware.smack.util.StringUtils;

public class AnswerActivity extends Activity {

    // CLASS VARIABLES
	
	private static final String TAG = "AnswerActivity";

    // VARIABILI DI TIPO COMPLESSO (CLASSI, INTERFACCE, ECC)
	private String jid;
	private String fulljid;
    private String numCaller;
	private Ringtone ring;
	private NotificationManager nm;
	private static final int NOTIFICATION_ID = 3820;
	private Vibrator vibrator;
	private boolean glowPadEnabled = false;
	private boolean answered = false;
	private XMPPConnectionServiceCall service;
	private AudioManager am;
	private SharedPreferences settings;
	private int PROFILE;
	private ServiceConnection callConnectService = null;
	private Intent aimConServ;
	private Notification notif;
	private BroadcastReceiver callEndReceiver;
	
	Handler myHandler = new TimeoutHandler();
	Message m = new Message();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Added at the start of onCreate so the call screen dismisses the keyguard, shows over the
		// lock screen and turns the screen on and keeps it on.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		
		LogCustom.e(TAG, "++ ON CREATE ++");
		this.setContentView(R.layout.answer); 
		// Needs an intent that carries extras; with none, getExtras() returns null and this line
		// throws.
		this.jid = getIntent().getExtras().getString("jid");
        // Smack's parseName keeps the part before '@', e.g. "123@server/res" gives "123", which is
        // used as the phone number for the contact lookups.
        this.numCaller = StringUtils.parseName(this.jid);
		fulljid = getIntent().getExtras().getString("fulljid");

		LogCustom.i(TAG, "jid="+jid+" name="+numCaller+" fulljid="+fulljid);

        TextView tvNome = (TextView) findViewById(R.id.tvNome);
        tvNome.setText(Rubrica.getNameFromNumber(this, this.numCaller));

        TextView tvNumero = (TextView) findViewById(R.id.tvNumero);
        tvNumero.setText(this.numCaller);

        ImageView ivContactBig = (ImageView) findViewById(R.id.ivContactBig);
        ivContactBig.setImageBitmap(Rubrica.getBigPhotoFromNumber(this, this.numCaller));

        final GlowPadView glowPad = (GlowPadView) findViewById(R.id.incomingCallWidget);
		glowPad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {

            public void onGrabbedStateChange(View v, int grabbedState) {

            }

            public void onReleased(View v, int handle) {

            }

            public void onGrabbed(View v, int handle) {

            }

            public void onTrigger(View v, int target) {
                // Until the service is bound, any trigger just springs the handle back with
                // animation, because there is no interface yet to send a reply through.
                if (!glowPadEnabled) 
                {
                    glowPad.reset(true);
                } 
                else 
                {
                    // target 0 answers, target 2 declines
                    switch (target) 
                    {
                    // Target 0 answers: it replies OK, records a Call with 1 as its third
                    // argument, opens VoiceChat and closes this screen; the answered check ignores
                    // repeats.
                    case 0:
                        if (!answered) 
                        {
                        	answered = true;
							try
							{
								service.sendCallAnswerOk(fulljid);
							}
							catch (RemoteException e) 
							{
								e.printStackTrace();
							}
                        	// Every other path in this class records 3 in this position.
                        	Call c = new Call(AnswerActivity.this, fulljid, 1, 0, Data.getTimestamp());
                        	DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                            startChat(jid);
                            finish();
                        }
                        break;

                    // Target 2 declines with a busy reply; any other target index falls through
                    // the switch and does nothing.
                    case 2:
                        if (!answered) 
                        {
                        	answered = true;
							try
							{
								service.sendCallAnswerBusy(fulljid);
							}
							catch (RemoteException e) 
							{
								e.printStackTrace();
							}
                        	Call c = new Call(AnswerActivity.this, fulljid, 3, 0, Data.getTimestamp());
                        	DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                            finish();
                        }
                        break;
                    }
                }
            }

            public void onFinishFinalAnimation() {

            }
        });      
        
		// The intent is kept in a field because bindToService needs it for bindService.
		aimConServ = new Intent(this, XMPPConnectionService.class);
        bindToService();
        
        // Posts message 0 to TimeoutHandler; 20000 ms gives the user 20 seconds before the call
        // counts as unanswered.
        myHandler.sendEmptyMessageDelayed(0, 20000);
        
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
        
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Sets only LED flags, so in silent mode the notification just blinks green, 300 ms on and
        // 1000 ms off; onPause cancels it.
        notif = new Notification();
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        notif.ledARGB = 0xff00ff00;
        notif.ledOnMS = 300;
        notif.ledOffMS = 1000;
		
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Integer.parseInt throws if the stored profile string is not a number; when the key is
		// absent it falls back to "3".
		PROFILE = Integer.parseInt(this.settings.getString(getString(R.string.prefProfileKey), "3"));
	}

	@Override
	protected void onResume() {
        super.onResume();
        LogCustom.e(TAG, "++ ON RESUME ++");
        
        // The alert is chosen in onResume and stopped in onPause, so it starts again whenever the
        // screen comes back to the front.
        switch (am.getRingerMode()) 
        {
        case AudioManager.RINGER_MODE_SILENT:
        	nm.notify(NOTIFICATION_ID, notif);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern is off 0 ms, on 1000 ms, off 2000 ms, and repeat index 0 loops it until
			// vibrator.cancel() in onPause.
			long[] pattern = {0, 1000, (1000 * 2)};
			if (vibrator != null)
				vibrator.vibrate(pattern, 0);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if (ring != null)
	        	ring.play();
			break;
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
        LogCustom.e(TAG, "++ ON PAUSE ++");
        nm.cancel(NOTIFICATION_ID);
        if (vibrator != null)
			vibrator.cancel();
        if (ring != null)
        	ring.stop();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        LogCustom.e(TAG, "++ ON DESTROY ++");
        unbindFromService();
        // The pending timeout message is never removed, so setting the flag here makes
        // TimeoutHandler do nothing if it fires after destruction.
        if (!answered) {
        	answered = true;
        }
	}

	/**
	 * The answer flag and both jids go to VoiceChat, so the chat screen starts in answer mode for
	 * this caller.
	 */
	private void startChat(String jid)
    {
		LogCustom.i(TAG, "startingChat jid:"+jid);
        Intent i = new Intent(this, VoiceChat.class);
        i.putExtra("answer", true);
        i.putExtra("jid", jid);
		i.putExtra("fulljid", this.fulljid);
        i.putExtra("numCaller", this.numCaller);
        startActivity(i);
    }

    private boolean bindToService() {
    	// The connection object is created once and reused, and unbindFromService uses its
    	// non-null value to know that binding happened.
    	if (callConnectService == null)
        {
    		callConnectService = new ServiceConnection()
    		{
				public void onServiceConnected(ComponentName name, IBinder service) 
				{
					// Turns the raw binder into the AIDL proxy that all reply calls go through.
					AnswerActivity.this.service = XMPPConnectionServiceCall.Stub.asInterface(service);
					try
					{
						LogCustom.i(TAG, "CHECKING IF CALL END WAS RECEIVED");
						// Asks the service to check for a call end for this full jid before the
						// pad is enabled.
						AnswerActivity.this.service.checkCallEnd(fulljid);
					}
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
					// Set last, so the pad works only once service is non-null.
					glowPadEnabled = true;
				}

				public void onServiceDisconnected(ComponentName name) 
				{
					// Only the reference is cleared; glowPadEnabled stays true.
					service = null;
				}
    		};
        }
    		
		callEndReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Compares against the bare jid, ignoring case, so a hang-up for another caller,
				// or one that arrives after the call is settled, is ignored.
				if (!answered)
				{
					String inJid = intent.getStringExtra("jid");
					if (jid.equalsIgnoreCase(inJid))
	        		{
	        			answered = true;
	        			LogCustom.i(TAG, "chiusura chiamata dall'interlocutore...");
	        			//scrivi nel database
	        			Call c = new Call(AnswerActivity.this, fulljid, 3, 0, Data.getTimestamp());
	                	DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
	                	//crea intent per invio dati all'applicazione notifier
	                	LogCustom.i(TAG, "invio intent a app notifier. NAME:"+Rubrica.getNameFromNumber(getBaseContext(), numCaller)+" PHONE:"+numCaller);
						Intent i = new Intent();
						i.putExtra("NAME", Rubrica.getNameFromNumber(getBaseContext(), numCaller));
						i.putExtra("PHONE", numCaller);
						// A missed call is recorded like a decline, and also announced with the
						// contact name and number as a MISSED_CALL broadcast.
						i.setAction("it.quaretix.chat.broadcast.MISSED_CALL");
						sendBroadcast(i);
	        			finish();	
	        		}
				}
			}	
		};
		
		// Registered on every call to this method, which onCreate calls once; unbindFromService
		// unregisters it.
		registerReceiver(callEndReceiver, new IntentFilter("it.quaretix.android.androidim.CALL_END"));
		return bindService(aimConServ, callConnectService, Context.BIND_AUTO_CREATE);
    }
    
    private void unbindFromService()
    {
    	// Unregisters the receiver and unbinds as a pair, only if bindToService ran, so
    	// unregisterReceiver never sees a receiver that was not registered.
    	if (callConnectService != null)
    	{
    		unregisterReceiver(callEndReceiver);
    		unbindService(callConnectService);
		}
    }
    
    /**
     * Created as a field on the UI thread, so handleMessage runs there too and reads the same
     * answered flag as the other paths without locking.
     */
    class TimeoutHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		if (!answered)
    		{
    			answered = true;
    			try 
    			{
    				// After 20 seconds the binding may still be missing; then no reply is sent,
    				// but the call is still recorded and announced as missed.
    				if (service != null)
    					service.sendCallAnswerNone(fulljid);
				}
    			catch (RemoteException e)
    			{
					e.printStackTrace();
				}
    			LogCustom.i(TAG, "nessuna risposta dell'utente...");
    			//scrivi nel database
    			Call c = new Call(AnswerActivity.this, fulljid, 3, 0, Data.getTimestamp());
            	DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
            	//crea intent per invio dati all'applicazione notifier
            	LogCustom.i(TAG, "invio intent a app notifier. NAME:"+Rubrica.getNameFromNumber(getBaseContext(), numCaller)+" PHONE:"+numCaller);
				Intent i = new Intent();
				i.putExtra("NAME", Rubrica.getNameFromNumber(getBaseContext(), numCaller));
				i.putExtra("PHONE", numCaller);
				i.setAction("it.quaretix.chat.broadcast.MISSED_CALL");
				sendBroadcast(i);
    			finish();
    		}
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret;
    	
    	// Back acts as a decline: it marks the call settled, sends busy if bound, records it and
    	// finishes, and it consumes the key event; other keys get the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		answered = true;
			try
			{
				// the service may not be bound yet
				if (service != null)
					service.sendCallAnswerBusy(fulljid);
			}
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
			Call c = new Call(AnswerActivity.this, fulljid, 3, 0, Data.getTimestamp());
	    	DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
            finish();
    		ret = true;
    	}
    	else
    	{
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
	
}
