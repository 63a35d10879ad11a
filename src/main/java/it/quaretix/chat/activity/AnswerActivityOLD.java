/*
 * Incoming-call screen that shows over the lock screen, alerts the user and waits for one outcome:
 * accept, refuse, Back, hang-up by the caller, or a 20-second timeout. onCreate binds to
 * XMPPConnectionService and registers a CALL_END receiver, and the buttons stay disabled until the
 * binder arrives. The shared answered flag lets only the first outcome act. Each outcome sends its
 * answer through the service where there is one, stores a Call record through DbConnector and
 * finishes. Alerts start in onResume and stop in onPause, and the service link and receiver are
 * released in onDestroy.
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
import android.widget.ImageButton;
import android.widget.TextView;

import it.quaretix.chat.R;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.utils.Data;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Rubrica;

import org.jivesoftware.smack.util.StringUtils;

public class AnswerActivityOLD extends Activity {
	
	private static final String TAG = "AnswerActivity";
	
	private Vibrator vibrator;
	private NotificationManager nm;
	private Notification notif;
	private AudioManager am;
	private Ringtone ring;
	private int PROFILE;
	/**
	 * Latch that lets only the first outcome act. Clicks, the Handler created on the main thread
	 * and the registered receiver all run on the main thread, so plain reads and writes are
	 * enough.
	 */
	private boolean answered = false;
	private final int NOTIFICATION_ID = 3820;
	private String jid;
	/**
	 * Bare local part of jid taken by StringUtils.parseName, e.g. "user@host/res" gives "user". It
	 * is used for the contact-name lookup and the MISSED_CALL extras.
	 */
	private String numCaller;	//valorizzato in on create
	
	private ImageButton mAcceptButton;
	private ImageButton mRefuseButton;
	
	private Intent aimConServ;
	private ServiceConnection callConnectService = null;
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so callers that can run
	 * earlier check it first.
	 */
	private XMPPConnectionServiceCall service;
	/**
	 * Used for every answer sent and every Call stored, while jid is only compared with incoming
	 * CALL_END broadcasts and passed to the chat screen.
	 */
	private String fulljid;
	private SharedPreferences settings;
	
	Message m = new Message();
	Handler myHandler = new TimeoutHandler();
	class TimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			//timeout: invio risposta NONE e chiusura della finestra
			if(!answered){//se l'utente non si è espresso
				answered = true;	//do answer = NONE

				try {
					// If binding has not finished, no answer is sent, but the call is still stored
					// and broadcast below.
					if(service != null)
						service.sendCallAnswerNone(fulljid);	
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				//log
				LogCustom.i(TAG,"nessuna risposta dell'utente...");
				
				//save call: missed call				
				Call c = new Call(AnswerActivityOLD.this, fulljid, 
						3, 0, Data.getTimestamp());
				DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
				
				//send msg to AppNotifier
				LogCustom.i(TAG, "invio intent a app notifier. NAME:" + 
						Rubrica.getNameFromNumber(getBaseContext(), numCaller) + " PHONE:" + numCaller);
				// Implicit broadcast carrying the contact name and bare number. It is built the
				// same way as in the CALL_END receiver.
				Intent i = new Intent();
				i.putExtra("NAME", Rubrica.getNameFromNumber(getBaseContext(), numCaller));
				i.putExtra("PHONE", numCaller);
				i.setAction("it.quaretix.chat.broadcast.MISSED_CALL");
				sendBroadcast(i);
				
				finish();
			}
		}
	}
	
	private BroadcastReceiver callEndReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are added before super.onCreate and setContentView, so the screen turns on
		// and shows above the keyguard for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	    		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    super.onCreate(savedInstanceState);
		
	    LogCustom.e(TAG,"++ ON CREATE ++");
		
		setContentView(R.layout.answer);
		
		// The launching intent must carry extras; if getExtras() returned null, this line would
		// throw.
		jid = getIntent().getExtras().getString("jid");
		numCaller = StringUtils.parseName(jid);
		fulljid = getIntent().getExtras().getString("fulljid");
		
		LogCustom.i(TAG,"jid="+jid+" name="+numCaller+" fulljid="+fulljid);
		
		TextView mCallerText = (TextView) findViewById(R.id.callerText);	
		mCallerText.setText(Rubrica.getNameFromNumber(this, numCaller));
		
		// Accept Button
		mAcceptButton = (ImageButton) findViewById(R.id.buttonAccept);
		// Kept disabled until onServiceConnected, because both click handlers call service without
		// a null check.
		mAcceptButton.setEnabled(false);
	    mAcceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!answered){
					answered = true;
					try {
						service.sendCallAnswerOk(fulljid);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					//save call
					Call c = new Call(AnswerActivityOLD.this, fulljid, 
							1, 0, Data.getTimestamp());
					DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
					
					//start chat activity
					startChat(jid);
					
					finish();
				}
			} 
			
	    });
	    
	    // Refuse Button
		mRefuseButton = (ImageButton) findViewById(R.id.buttonRefuse);
		mRefuseButton.setEnabled(false);
	    mRefuseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!answered){
					answered = true;
					try {
						service.sendCallAnswerBusy(fulljid);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					//save call
					Call c = new Call(AnswerActivityOLD.this, fulljid, 
							3, 0, Data.getTimestamp());
					DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
					finish();
				}
			} 
			
	    });
		
		//link a XMPPCallService
		aimConServ = new Intent(this, XMPPConnectionService.class);
		// Also registers callEndReceiver, which unbindFromService later unregisters.
		bindToService();
		
		//Send msg to handler for timeout: NONE
		myHandler.sendEmptyMessageDelayed(0, 20000);
	
		//Create ringing 
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// May be null when no default ringtone resolves; onResume and onPause check for that.
		ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
		
		//Create led notification
		nm = (NotificationManager) getSystemService(AnswerActivityOLD.this.NOTIFICATION_SERVICE);
		// A notification with only LED settings, shown only when the ringer is silent and
		// cancelled in onPause.
		notif = new Notification();
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.ledARGB = 0xff00ff00;
		notif.ledOnMS = 300;
        notif.ledOffMS = 1000;
        
        //Get OS active profile
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        
        //Get app active profile
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Integer.parseInt throws NumberFormatException if the stored preference string is not
		// numeric.
		PROFILE = Integer.parseInt(settings.getString(
				this.getString(R.string.prefProfileKey), "3"));
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		LogCustom.e(TAG,"++ ON RESUME ++");
		
	    // Picks one alert from the system ringer mode. Any other mode gives no alert.
	    switch(am.getRingerMode()) {
	        case AudioManager.RINGER_MODE_SILENT:
	        	nm.notify(NOTIFICATION_ID, notif);
	            break;
	        case AudioManager.RINGER_MODE_VIBRATE:
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Pattern {0, 1000, 2000}: no delay, 1 s on, 2 s off. Repeat index 0 loops it
				// until cancel() in onPause.
				long[] pattern = {0, 1000, 2000};
				if(vibrator!= null)
					vibrator.vibrate(pattern, 0);
	            break;
	        case AudioManager.RINGER_MODE_NORMAL:
	        	if(ring != null)
		        	ring.play();
	            break;
	    }
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		LogCustom.e(TAG,"++ ON PAUSE ++");
		
		// Stops every alert whenever the activity leaves the foreground. onResume starts them
		// again if it comes back.
		nm.cancel(NOTIFICATION_ID);
		if(vibrator != null)
			vibrator.cancel();
		if(ring != null)
			ring.stop();		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		LogCustom.e(TAG,"++ ON DESTROY ++");
		unbindFromService();
		
		// This leaves answered true after destruction, so a pending timeout message or a late
		// CALL_END broadcast does nothing.
		if(!answered){//se l'utente non si è espresso
			answered = true;
		}
		
	}
	
	/**
	 * The answer flag plus both jids and the bare number are passed to VoiceChat.
	 */
	private void startChat(String jid) {
		LogCustom.i(TAG,"startingChat jid:"+jid);		
		Intent i = new Intent(this, VoiceChat.class);
		i.putExtra("answer", true);
		i.putExtra("jid", jid);
		i.putExtra("fulljid", fulljid);
		i.putExtra("numCaller", numCaller);
        startActivity(i);
	}
	
	private boolean bindToService() {
		
		// The connection object is built once and reused, so unbindService gets the same instance
		// that bindService used.
		if (callConnectService == null) {
			callConnectService = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, 
						IBinder binder) {
					
					//init service
					service = XMPPConnectionServiceCall.Stub.asInterface(binder);
					
					//check whether the call has already ended
					try {
						LogCustom.i(TAG,"CHECKING IF CALL END WAS RECEIVED");
						
						// Called before the buttons are enabled, so the state of the call is
						// checked before the user can answer.
						service.checkCallEnd(fulljid);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					//enable buttons
					mAcceptButton.setEnabled(true);
					mRefuseButton.setEnabled(true);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}
			};
		}
		
		//register callEndReceiver
		 callEndReceiver = new BroadcastReceiver(){		    	
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	if(answered == false){
		            	//get jid che ha chiuso la chiamata
		            	String inJid = intent.getStringExtra("jid");
		            	// Matches the bare jid without regard to case; a broadcast without a "jid"
		            	// extra gives null, which never matches.
		            	if(jid.equalsIgnoreCase(inJid)){
		            		
		            		//salva eventuale chiamate persa
		            		answered = true;
		    				LogCustom.i(TAG,"chiusura chiamata dall'interlocutore...");
							Call c = new Call(AnswerActivityOLD.this, fulljid, 
									3, 0, Data.getTimestamp());
							DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
							
							//send msg to AppNotifier
							LogCustom.i(TAG, "invio intent a app notifier. NAME:" + 
									Rubrica.getNameFromNumber(getBaseContext(), numCaller) + 
									" PHONE:" + numCaller);
							Intent i = new Intent();
							i.putExtra("NAME", Rubrica.getNameFromNumber(getBaseContext(), numCaller));	
							i.putExtra("PHONE", numCaller);
							i.setAction("it.quaretix.chat.broadcast.MISSED_CALL");
							sendBroadcast(i);
							
							finish();
		            	}
	            	}
	            }
	    };
	    registerReceiver(callEndReceiver, new IntentFilter("it.quaretix.android.androidim.CALL_END"));
	    
		
	    // BIND_AUTO_CREATE starts the service if needed; the caller ignores the boolean result.
	    return bindService(aimConServ, callConnectService, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindFromService() {
		// callConnectService is set whenever bindToService ran, and that same run registered the
		// receiver, so both are released together.
		if (callConnectService != null) {
			//unregister receiver
			unregisterReceiver(callEndReceiver);
			unbindService(callConnectService);
		}
		
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		 // Back counts as a refusal: it sends busy if the service is bound, stores code 3 and
		 // finishes. Unlike the buttons, it does not check answered first.
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			 answered = true;
			try {
				if(service != null)
					service.sendCallAnswerBusy(fulljid);
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
			
			//save call
			Call c = new Call(AnswerActivityOLD.this, fulljid, 
					3, 0, Data.getTimestamp());
			DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
			finish();
            return true;
		 }else{
		 
	 		// Other keys keep their default handling.
	 		return super.onKeyDown(keyCode, event);
		 }
	 }

}
