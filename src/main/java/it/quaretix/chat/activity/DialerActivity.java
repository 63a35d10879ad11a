/*
 * Shows an outgoing-call screen: it reads a number and a jid from the launching Intent's data,
 * shows the contact, and binds to XMPPConnectionService to send the call request. The request goes
 * out when the service is connected and logged in, or later when the LOGGED_IN broadcast arrives.
 * Five paths can end the call: the answer broadcast, a 30-second timeout, the back key, the glow
 * pad abort target and the offline dialogs. They share the `answered` flag, and the first path to
 * set it records a Call row, so later paths do nothing. The ringback tone or vibration starts in
 * onResume and stops in onPause or when a dialog opens.
 */
package it.quaretix.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.quaretix.chat.R;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.chat.tools.User;
import it.quaretix.net.PSTNTask;
import it.quaretix.utils.Data;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Net;
import it.quaretix.utils.Preference;
import it.quaretix.utils.Rubrica;

import java.io.IOException;
import java.io.InputStream;

import net.frakbot.glowpadbackport.GlowPadView;

/**
 * La classe DialerActivity si occupa di contattare il telefono remoto su cui è instllato l'softphone
 * Android richiamando il metdo sendCall di API XMPPConnectionService
 * @see it.quaretix.chat.service.XMPPConnectionService
 */
public class DialerActivity extends Activity {
	
	private static final String TAG = "DialerActivity";
	
	/**
	 * Number taken from the launching URI; it is shown on screen, used to look up the contact and
	 * used as the SMS recipient.
	 */
	private String tel;
	/**
	 * Used in the offline branch to build jid and fulljid, and as the peer recorded in a Call row
	 * when the offline dialog is used.
	 */
	private String name;
	private String phone;
	
	private String jid;
	/**
	 * Set from the service's sendCall reply, or built as jid + "/asterisk" in the PSTN branch; it
	 * stays null until then.
	 */
	private String fulljid;	
	
	private ToneGenerator toneGenerator;
	
	/**
	 * Set by whichever path ends the call first; the timeout handler, the back key and the glow
	 * pad check it so the call is recorded and ended only once.
	 */
	private boolean answered = false;
	private BroadcastReceiver loginReceiver;
	private BroadcastReceiver loginFailedReceiver;
	private BroadcastReceiver callAnswerReceiver;
	private Intent serviceIntent;
	/**
	 * Created once in bindToService; being non-null is also what tells unbindFromService that the
	 * three receivers were registered.
	 */
	private ServiceConnection callConnectService = null;
	private XMPPConnectionServiceCall service;
	
	private SharedPreferences settings;
	private int profile;
	/**
	 * Stops the LOGGED_IN receiver from sending a second call after onServiceConnected has already
	 * sent one.
	 */
	private boolean logged = false;
	private AudioManager audioManager;
	private Vibrator vibrator;
	/**
	 * Set by the two dialogs so a later onResume does not restart the tone or vibration behind
	 * them.
	 */
	private boolean mute = false;
	
	/**
	 * Receives the delayed message 0 that is posted only after sendCall returns a fulljid.
	 */
	Handler myHandler = new TimeoutHandler();
	Message message = new Message();

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// These flags let the call screen appear over the lock screen and wake the display, and
		// they are set before the content view is inflated.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		LogCustom.e(TAG, "++ ON CREATE ++");
		
		setContentView(R.layout.dialer);
		
		Uri uri;

        // Both the number and the jid come from the same data URI, so an Intent without data
        // leaves both to whatever Rubrica returns for null.
        uri = getIntent().getData();
        tel = Rubrica.getPhoneFromUri(uri);
		phone = Rubrica.getJidFromUri(uri);
        
        LogCustom.i(TAG, "uri:" + uri + " tel:" + tel + " fulljid:" + phone);
		      
		TextView tvNome = (TextView)findViewById(R.id.tvNome);
        tvNome.setText(Rubrica.getNameFromNumber(this, tel));
        
        TextView tvNumero = (TextView)findViewById(R.id.tvNumero);
        tvNumero.setText(tel);
        
        ImageView ivContactBig = (ImageView)findViewById(R.id.ivContactBig);
        ivContactBig.setImageBitmap(Rubrica.getBigPhotoFromNumber(this, tel));

        // Only target index 2 is handled, as an abort; the other targets and grab events are
        // ignored.
        GlowPadView glowPad = ((GlowPadView)this.findViewById(R.id.incomingCallWidget));
        
        glowPad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {

        	public void onGrabbed(View v, int handle) {}

        	public void onReleased(View v, int handle) {}

            public void onTrigger(View v, int target) {
            	switch (target) {
                	case 2:
                		// Abort before any answer: the Call row is stored and answered is set
                		// first, so a timeout or answer broadcast that arrives later is ignored.
                		if (!answered) {
                			LogCustom.i(TAG, "chiamata abortita...");
                			Call c = new Call(DialerActivity.this, fulljid, 2, 0, Data.getTimestamp());
                        DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                        
                        answered = true;
                        
                        Toast.makeText(getBaseContext(), getString(R.string.dialer_abort), Toast.LENGTH_LONG).show();
                        try {
                        	// The service is told to end the call only while it is logged in;
                        	// otherwise the activity simply closes.
                        	if (service != null && service.isLoggedIn()) {
                        		service.setStatus(null, "available", "available");
                        		service.sendCallEnd(fulljid);
                        	}
                        	
                        } catch (DeadObjectException e) {
                        	// A remote failure is handled by calling the connection's own
                        	// disconnect callback, which clears the service reference.
                        	callConnectService.onServiceDisconnected(null);
                        } catch (RemoteException e) {
                        	callConnectService.onServiceDisconnected(null);
                        }
            	        
                        finish();	
                		}
					
						break;
            	}
            }
            	
        	public void onGrabbedStateChange(View v, int handle) {}

			public void onFinishFinalAnimation() {}
        });
        
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		profile = Integer.parseInt(settings.getString(getString(R.string.prefProfileKey), "3"));
        
        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        serviceIntent = new Intent(this, XMPPConnectionService.class);
        startService(serviceIntent);
        bindToService();
        
        // Serve per sapere se suonare o vibrare
     	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
    	LogCustom.e(TAG, "++ ON RESUME ++");
		
		if (!mute) {
			// The ringer mode chooses the feedback: normal plays a tone and vibrate vibrates,
			// while silent gets neither.
			switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_NORMAL:
				// ToneGenerator volume is on a 0 to 100 scale, so 90 is near full on the DTMF
				// stream.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 90);
				if (toneGenerator != null)
					toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern waits 0 ms, vibrates 1000 ms and pauses 2000 ms; repeat index 0
				// loops it until cancel() in onPause or a dialog.
				long [] pattern = {0, 1000, 2000};
				if (vibrator != null)
					vibrator.vibrate(pattern, 0);
				break;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LogCustom.e(TAG, "++ ON PAUSE ++");
		
		// Fermiamo vibrazione e suoneria
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    	LogCustom.e(TAG, "++ ON DESTROY ++");
		
        // Setting answered here means a timeout message still queued after destruction finds it
        // set and does nothing.
        unbindFromService();
        if (!answered)
        	answered = true;
    }

    private void unbindFromService() {
        // The receivers were registered in the same bindToService call that created the
        // connection, so one null check covers both.
        if (callConnectService != null) {
        	unregisterReceiver(callAnswerReceiver);
        	unregisterReceiver(loginReceiver);
        	unregisterReceiver(loginFailedReceiver);
            unbindService(callConnectService);
        }
    }
    
    /**
     * Finds the contact id for the number through PhoneLookup, then decodes that contact's photo
     * stream. The system report-image icon is returned when no contact matches or the contact has
     * no photo. The cursor is closed on every path.
     */
    public Bitmap getFacebookPhoto(String phoneNumber)
    {
    	Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    	Uri photoUri = null;
    	Bitmap bitmap = null;
    	ContentResolver cr = this.getContentResolver();
    	Cursor contact = cr.query(phoneUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
    	
    	if (contact.moveToFirst())
    	{
    		long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
    		photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
    		
    		if(photoUri != null)
    		{
    			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
    			if (input != null)
    			{
    				bitmap = BitmapFactory.decodeStream(input);
    				try {
    					input.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    			else
    				bitmap = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_report_image);
    		}
    		else
    			bitmap = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_report_image);
    	}
    	else
    		bitmap = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_report_image);
    	contact.close();
    	
    	return bitmap;
    }
    
    /**
     * Opens VoiceChat with both the bare jid and the fulljid once the remote side has accepted.
     */
    private void startChat(String jid) {
		LogCustom.i(TAG, "startingChat jid:" + jid);
		Intent i = new Intent(this, VoiceChat.class);
		i.putExtra("jid", jid);
		i.putExtra("fulljid", fulljid);
		startActivity(i);
	}
	
	/**
	 * The connection object is built only once, but the three receivers are created and registered
	 * on every call. The return value is the result of bindService.
	 */
	private boolean bindToService() {
        if (callConnectService == null) {
        	callConnectService = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder boundService) {
                    service = XMPPConnectionServiceCall.Stub.asInterface(boundService);
                    
                    try {
                    	// If the service is already logged in, the call is sent at once; if not,
                    	// the LOGGED_IN receiver sends it later. The activity closes only when
                    	// there is also no network.
                    	if (service != null && service.isLoggedIn()) {
                			logged = true;
                			// A null reply means the peer is offline without an error, which leads
                			// to the PSTN or offline-dialog branch below.
                			fulljid = service.sendCall(phone);
                			if (fulljid != null) {
                				jid = User.getJid(fulljid);
                				// The unanswered-call timeout is 30000 ms, that is 30 s, and it is
                				// armed only when the call request actually went out.
                				myHandler.sendEmptyMessageDelayed(0, 30000);
                			}
                			else {
                			// È offline ma non abbiamo errori
                				if (phone != null) {
                					// When the server preference equals the default external
                					// server, the call goes out through PSTNTask; any other server
                					// shows the offline dialog instead.
                					if (Preference.getString(DialerActivity.this, getString(R.string.prefServerKey), 
                							getString(R.string.serverDefault_esterno)).equals(getString(R.string.serverDefault_esterno))) {
                						// Derives the bare jid, for example "user@host/res"
                						// becomes "user@host", "user@host" stays as it is, and
                						// "12345" becomes "12345@" plus domainName_esterno.
                						if (phone.contains("/"))
                							jid = phone.substring(0, phone.indexOf("/"));
                						else if (phone.contains("@"))
                							jid = phone;
                						else
                							jid = phone+"@"+getString(R.string.domainName_esterno);
                						
                						fulljid = jid+"/"+"asterisk";
                						LogCustom.d(TAG, "OFFLINE fulljid:"+fulljid+" jid:"+jid+" phone:"+phone);
                						// PSTNTask gets the callee jid and the user's own jabber
                						// id from preferences, with "" when that preference is
                						// unset.
                						new PSTNTask(DialerActivity.this, jid, Preference.getString(DialerActivity.this, 
                								getString(R.string.prefJabberIdKey), "")).start();
                					}
                					else {
                						// The own status is reset, and the SMS offer is shown only
                						// on devices that can send SMS.
                						service.setStatus(null, "available", "available");
                						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                							showOfflineDialog();
                					}
                				}
                			}
                		}
                		else if (!Net.isOnline(getBaseContext())) {
							Toast.makeText(getBaseContext(), getString(R.string.ConnectionFailedText), Toast.LENGTH_LONG).show();
							finish();
						}
                    } catch (RemoteException e) {
						e.printStackTrace();
						Toast.makeText(getBaseContext(), getString(R.string.ConnectionFailedText), Toast.LENGTH_LONG).show();
						finish();
					}
                }

                public void onServiceDisconnected(ComponentName className) {
                    service = null;
                }
            };
        }
        boolean bound = bindService(serviceIntent, callConnectService, Context.BIND_AUTO_CREATE);
        // Does the same work as onServiceConnected for a service that logs in after binding, but
        // has no PSTN branch: an offline peer always leads to the offline dialog.
        loginReceiver = new BroadcastReceiver() {
        	
            public void onReceive(Context context, Intent intent) {
            	LogCustom.i(TAG, "loginReceiver...");
        		
        		try {
					if (!logged && service != null && service.isLoggedIn()) {

                			logged = true;
                		fulljid = service.sendCall(phone);
                		if (fulljid != null) {
            				jid = User.getJid(fulljid);
            				myHandler.sendEmptyMessageDelayed(0, 30000);
            			}
                		else {
                			// È offline ma non abbiamo errori
                			if (phone != null) {
                				service.setStatus(null, "available", "available");
                				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                					showOfflineDialog();
                			}
                		}
	        		}
					else if (!Net.isOnline(getBaseContext())) {
						Toast.makeText(getBaseContext(), getString(R.string.ConnectionFailedText), Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					Toast.makeText(getBaseContext(), getString(R.string.ConnectionFailedText), Toast.LENGTH_LONG).show();
					finish();
				}
            }
        };
        this.registerReceiver(loginReceiver, new IntentFilter("it.quaretix.android.androidim.LOGGED_IN"));
        // Any login failure ends the dialer; both branches show the same connection-failed
        // message.
        loginFailedReceiver = new BroadcastReceiver() {
        	
            public void onReceive(Context context, Intent intent) {
            	LogCustom.i(TAG, "loginFailedReceiver...");
            	
            	if (!Net.isOnline(getBaseContext()))
					Toast.makeText(getBaseContext(), getString(R.string.ConnectionFailedText), Toast.LENGTH_LONG).show();
				else {
					Toast.makeText(getBaseContext(), getString(R.string.ConnectionFailedText), Toast.LENGTH_LONG).show();
				}
				finish();
            }
        };
        this.registerReceiver(loginFailedReceiver, new IntentFilter("it.quaretix.android.androidim.LOGIN_FAILED"));
        // Reacts to the CALL_ANSWER extra: OK records the call and opens the voice chat, BUSY
        // records it and asks about an SMS, and NONE records it and closes.
        callAnswerReceiver = new BroadcastReceiver() {
        	
            public void onReceive(Context context, Intent intent) {
            	String answer = intent.getStringExtra("CALL_ANSWER");
        		if (answer.equals("CALL_ANSWER_OK")) {
        			answered = true;
            	    Call c = new Call(DialerActivity.this, fulljid, 0, 0, Data.getTimestamp());
                    DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                    startChat(jid);
                    finish();
        		}
        		else if (answer.equals("CALL_ANSWER_BUSY")) {
        			answered = true;
        			Call c = new Call(DialerActivity.this, fulljid, 2, 0, Data.getTimestamp());
                    DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                    Toast.makeText(context, getString(R.string.dialer_busy), Toast.LENGTH_LONG).show();
        			// On busy the activity stays open until the dialog is answered or cancelled.
        			showBusyDialog();
        		}
        		// This is a separate if, but the extra holds a single value, so at most one of the
        		// branches runs.
        		if (answer.equals("CALL_ANSWER_NONE")) {
        			answered = true;
        			Call c = new Call(DialerActivity.this, fulljid, 2, 0, Data.getTimestamp());
                    DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                    Toast.makeText(context, getString(R.string.dialer_not_answering), Toast.LENGTH_LONG).show();
        			finish();
        		}
            }
        };
        this.registerReceiver(callAnswerReceiver, new IntentFilter("it.quaretix.android.androidim.CALL_ANSWER"));
        
        return bound;
    }
	
	/**
	 * Runs 30 s after a successful sendCall. If nothing has ended the call by then, it is
	 * recorded, ended on the service and its notification is hidden before the screen closes.
	 */
	class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	if (!answered) {
    			LogCustom.i(TAG, "nessuna risposta ricevuta...");
    			Call c = new Call(DialerActivity.this, fulljid, 2, 0, Data.getTimestamp());
                DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                
                answered = true;
                
                Toast.makeText(getBaseContext(), getString(R.string.dialer_not_reachable), Toast.LENGTH_LONG).show();
                try {
                	if (service != null && service.isLoggedIn()) {
                		service.setStatus(null, "available", "available");
                		service.sendCallEnd(fulljid);
                	}
                	// The notification is hidden whenever the service is bound, even if the
                	// service is no longer logged in.
                	if (service != null)
                		service.hideCallNotification();
                	
                } catch (DeadObjectException e) {
                	callConnectService.onServiceDisconnected(null);
                } catch (RemoteException e) {
                	callConnectService.onServiceDisconnected(null);
                }
    	        
                finish();	
    		}	
        }
    }
	
	@SuppressLint("NewApi")
	private void showBusyDialog() {
		// Stops the ringback first so it does not play under the dialog, and mute keeps onResume
		// from restarting it. Yes opens the SMS composer for tel; no and cancel close the
		// activity.
		mute = true;
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
		}
		
		AlertDialog.Builder builder;
		// The two-argument builder with a theme exists only from API 11, so older devices use the
		// default one.
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(this);
		else
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(getString(R.string.dialer_busy_dialog_title)).setMessage(getString(R.string.dialer_busy_dialog_message))
			.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
				
			}).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
           			dialog.cancel();
           			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.fromParts("sms", tel, null)));
           			finish();
           		}
          	}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
           			finish();
           		}
           	});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@SuppressLint("NewApi")
	private void showOfflineDialog() {
		// Silences the ringback as the busy dialog does. Cancel records a Call for phone and
		// closes, and yes records a Call with a different type and sends a fixed SMS to tel. No
		// calls dialog.cancel(), which also runs the cancel listener, so it records a Call too.
		mute = true;
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
		}
		
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(this);
		else
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(getString(R.string.dialer_offline_dialog_title)).setMessage(getString(R.string.dialer_offline_dialog_message))
			.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Call c = new Call(DialerActivity.this, phone, 2, 0, Data.getTimestamp());	            
		            DbConnector.getDatabaseIstance(DialerActivity.this).setChiamata(c);
		            
					finish();
				}
				
			}).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
           			Call c = new Call(DialerActivity.this, phone, 4, 0, Data.getTimestamp());	            
		            DbConnector.getDatabaseIstance(DialerActivity.this).setChiamata(c);
           			sendSMS(tel, getString(R.string.dialer_offline_sms_text));
           			finish();
           		}
          	}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
           			finish();
           		}
           	});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Sends one text through the default SmsManager with pi as the sent intent; the toast is shown
	 * as soon as the request is handed over, not on a delivery report.
	 */
	private void sendSMS(String phoneNumber, String message)
	{        
	    PendingIntent pi = PendingIntent.getActivity(this, 0,
	        new Intent(this, Object.class), 0);                
	    SmsManager sms = SmsManager.getDefault();
	    sms.sendTextMessage(phoneNumber, null, message, pi, null);
	    Toast.makeText(this, getString(R.string.dialer_offline_sms_sent), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is always consumed here, and it closes the screen only while the call is
		// still unanswered, following the same abort steps as the glow pad.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!answered) {
    			LogCustom.i(TAG, "chiamata abortita...");
    			Call c = new Call(this, fulljid, 2, 0, Data.getTimestamp());
                DbConnector.getDatabaseIstance(getBaseContext()).setChiamata(c);
                
                answered = true;
                
                Toast.makeText(getBaseContext(), getString(R.string.dialer_abort), Toast.LENGTH_LONG).show();
                try {
                	if (service != null && service.isLoggedIn()) {
                		service.setStatus(null, "available", "available");
                		service.sendCallEnd(fulljid);
                	}
                	
                } catch (DeadObjectException e) {
                	callConnectService.onServiceDisconnected(null);
                } catch (RemoteException e) {
                	callConnectService.onServiceDisconnected(null);
                }
    	        
                finish();
			}
			ret = true;
		}
		else
			ret = super.onKeyDown(keyCode, event);	                                       
        return ret;
	}
	
}
