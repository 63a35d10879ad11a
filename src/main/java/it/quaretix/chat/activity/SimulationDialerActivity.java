/*
 * Plays a scripted incoming call for the tutorial. It shows a fixed tutorial contact, rings or
 * vibrates according to the ringer mode, and starts and binds the XMPP connection service. Once
 * the service reports a logged-in session, either at bind time or through the LOGGED_IN broadcast,
 * a delayed message is queued. When that message arrives and the call was not aborted,
 * SimulationVoiceChat starts and this screen closes. Dragging the glow pad to target 2 or pressing
 * Back aborts instead and restores the "available" status. The shared answered flag lets only the
 * first of these paths act, and a failed login or a missing network closes the screen with a
 * toast.
 */
package it.quaretix.chat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.DeadObjectException;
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
import android.widget.Toast;

import it.quaretix.chat.R;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Net;

import net.frakbot.glowpadbackport.GlowPadView;

public class SimulationDialerActivity extends Activity {

	/** The Constant TAG. */
	private final static String TAG = "DialerActivity";

	/** The answered. */
	private boolean answered = false;

	/** The service. */
	private XMPPConnectionServiceCall service;

	/** The call connect service. */
	private ServiceConnection callConnectService = null;

	/** The name. */
	private String name;
	
	/** The phone. */
	private String phone;

	/** The fulljid. */
	private String fulljid;

	/** The am. */
	private AudioManager am;

	/** The vibrator. */
	private Vibrator vibrator;

	/** The tone generator. */
	private ToneGenerator toneGenerator;

	/** The mute. */
	private boolean mute = false;
	
	/** The settings. */
	private SharedPreferences settings;
	
	/** The profile. */
	private int PROFILE;
	
	/** The aim con serv. */
	private Intent aimConServ;

	/** The jid. */
	private String jid;

	/** The logged. */
	private boolean logged = false;
	
	/** The tel. */
	private String tel;

	
	
	/**
	 * Created along with the activity on the main thread, so its messages are handled on the main
	 * thread and may touch the activity directly.
	 */
	Handler myHandler = new TimeoutHandler();
    Message m = new Message();
	/** LoginReceiver. */
	BroadcastReceiver loginReceiver;
	/** LoginFailedReceiver. */
	BroadcastReceiver loginFailedReceiver;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		LogCustom.e(TAG, "++ ON CREATE ++");
		setContentView(R.layout.dialer);
		TextView tvNome, tvNumero;
		ImageView imageImg;
		tvNome = (TextView) findViewById(R.id.tvNome);
		tvNome.setText(getString(R.string.tutorial_test));
		tvNumero = (TextView) findViewById(R.id.tvNumero);
		tvNumero.setText("");
		imageImg = (ImageView) findViewById(R.id.ivContactBig);
		imageImg.setImageResource(R.drawable.ic_tutorial_big);

		GlowPadView mCallGlowPadView = (GlowPadView) findViewById(R.id.incomingCallWidget);
		mCallGlowPadView
				.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
					public void onFinishFinalAnimation() {
					}

					public void onGrabbed(View v, int handle) {
					}

					public void onReleased(View v, int handle) {
					}

					public void onGrabbedStateChange(View v, int handle) {
					}

					// Only target 2, the abort, is handled; other targets do nothing.
					public void onTrigger(View v, int target) {
						switch (target) {
						case 2:
							// The answered check blocks a second abort and, once set, makes any
							// queued timeout message do nothing.
							if (!answered) {
								LogCustom.i(TAG, "chiamata abortita...");
								answered = true;
								Toast.makeText(getBaseContext(),
										getString(R.string.dialer_abort),
										Toast.LENGTH_LONG).show();
								/**
								 * @category Controllo ill servizio XMPP.
								 */
								try {
									// The status is reset to available only over a logged-in
									// session. If the remote call fails, the connection's
									// disconnect callback is invoked to clear the stale service
									// reference.
									if (service != null && service.isLoggedIn()) {
										service.setStatus(null, "available",
												"available");
									}
								} catch (DeadObjectException e) {
									callConnectService.onServiceDisconnected(null);
								} catch (RemoteException e) {
									callConnectService.onServiceDisconnected(null);
								}
								finish();
							}
							break;
						default:
							break;
						}
					}
				});

		/**
		 * @category Preferenze
		 */
		settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The profile is stored as a string with a default of "3" and parsed to an int.
		PROFILE = Integer.parseInt(settings.getString(
				getString(R.string.prefProfileKey), "3"));
		
		/**
		 * @category Lancio il servizio e lo binder
		 */
		aimConServ = new Intent(this, XMPPConnectionService.class);
		// Started as well as bound, so the service keeps running after this activity unbinds in
		// onDestroy.
		startService(aimConServ);
		bindToService();
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	/**
	 * @category Controllo del tipo di chiamata
	 */
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogCustom.e(TAG, "++ ON RESUME ++");
			// Normal mode plays a ring tone, vibrate mode loops the vibrator, and silent mode does
			// nothing. onPause stops both, so they last only while the screen is in front.
			if (!mute)
				switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_NORMAL:
					toneGenerator = new ToneGenerator(
							AudioManager.STREAM_DTMF, (int) (ToneGenerator.MAX_VOLUME * 0.9f));
					if (toneGenerator != null)
						toneGenerator
								.startTone(ToneGenerator.TONE_SUP_RINGTONE);
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// No delay, vibrate 1000 ms, pause 2000 ms. Repeat index 0 loops the pattern
					// until cancel is called in onPause.
					long[] pattern = { 0, 1000, 2000 };
					if (vibrator != null)
						vibrator.vibrate(pattern, 0);
					break;
				}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LogCustom.e(TAG, "++ ON PAUSE ++");
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			// Frees the tone generator; onResume creates a new one each time.
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogCustom.e(TAG, "++ ON DESTROY ++");
		unbindFromService();
		// Marking the call answered stops a still-queued timeout message from starting the voice
		// chat after this activity is gone.
		if (!answered) {
			answered = true;
		}
	}

	/**
	 * @category Unbind dai servizi
	 */
	private void unbindFromService() {
		// callConnectService is set only in bindToService, which also registers both receivers, so
		// a non-null connection means both need unregistering.
		if (callConnectService != null) {
			unregisterReceiver(loginReceiver);
			unregisterReceiver(loginFailedReceiver);
			unbindService(callConnectService);
		}

	}
	
	/**
	 * @category Chiamata vocale al jid selezionato
	 * @param jid
	 */
	private void startSimulChat(String jid) {
		LogCustom.i(TAG, "startingSimulationChat jid:" + jid);
		Intent i = new Intent(SimulationDialerActivity.this,
				SimulationVoiceChat.class);
		i.putExtra("jid", jid);
		i.putExtra("fulljid", fulljid);
		startActivity(i);
	}


	/**
	 * @category Binding al servizio, login, logout, ecc...
	 * @return
	 */
	private boolean bindToService() {

		// Created once and kept in a field, so the same instance can be passed to unbindService
		// later.
		if (callConnectService == null)
			callConnectService = new ServiceConnection() {
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					SimulationDialerActivity.this.service = XMPPConnectionServiceCall.Stub
							.asInterface(service);
					try {
						// When the service is already logged in, the tutorial contact is used as
						// both jid and fulljid, and the voice chat starts after 6000 ms unless
						// aborted first.
						if (SimulationDialerActivity.this.service != null
								&& SimulationDialerActivity.this.service
										.isLoggedIn()) {
							logged = true;
							fulljid = getString(R.string.tutorial_test);
							if (fulljid != null) {
									jid = getString(R.string.tutorial_test);
								myHandler.sendEmptyMessageDelayed(0, 6000);
							}
						} else {
							// If not logged in but online, nothing happens here and the screen
							// waits for the LOGGED_IN or LOGIN_FAILED broadcast.
							if (!Net.isOnline(getBaseContext())) {
								Toast.makeText(
										getBaseContext(),
										getString(R.string.ConnectionFailedText),
										Toast.LENGTH_LONG).show();
								finish();
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				public void onServiceDisconnected(ComponentName name) {
					SimulationDialerActivity.this.service = null;
				}
			};

		boolean bound = bindService(aimConServ, callConnectService,
				Context.BIND_AUTO_CREATE);

		loginReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				LogCustom.i(TAG, "loginReceiver...");
				try {
					// The !logged guard skips scheduling when the bind callback already did it. If
					// this broadcast arrives first, the bind callback can still queue a second
					// message, which TimeoutHandler's answered check then ignores.
					if (!logged
							&& SimulationDialerActivity.this.service != null
							&& SimulationDialerActivity.this.service
									.isLoggedIn()) {
						logged = true;
						fulljid = getString(R.string.tutorial_test);
						if (fulljid != null) {
							jid = getString(R.string.tutorial_test);
							
							myHandler.sendEmptyMessageDelayed(0, 5000);
						}
					} else {
						if (!Net.isOnline(getBaseContext())) {
							Toast.makeText(getBaseContext(),
									getString(R.string.ConnectionFailedText),
									Toast.LENGTH_LONG).show();
							finish();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};

		registerReceiver(loginReceiver, new IntentFilter(
				"it.quaretix.android.androidim.LOGGED_IN"));

		// A failed login always shows the same toast and closes the screen, whether or not the
		// device is online.
		loginFailedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				LogCustom.i(TAG, "loginFailedReceiver...");
				if (!Net.isOnline(getBaseContext())) {
					Toast.makeText(getBaseContext(),
							getString(R.string.ConnectionFailedText),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.ConnectionFailedText),
							Toast.LENGTH_LONG).show();
				}
				finish();
			}
		};

		registerReceiver(loginFailedReceiver, new IntentFilter(
				"it.quaretix.android.androidim.LOGIN_FAILED"));

		return bound;

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed even when the call was already answered; other keys get the default
		// handling.
		boolean back=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!answered) {
				LogCustom.i(TAG, "chiamata abortita...");
				answered = true;
				Toast.makeText(getBaseContext(),
						getString(R.string.dialer_abort), Toast.LENGTH_LONG)
						.show();
				try {
					if (service != null && service.isLoggedIn()) {
						service.setStatus(null, "available", "available");
					}
				} catch (DeadObjectException e) {
					callConnectService.onServiceDisconnected(null);
				} catch (RemoteException e) {
					callConnectService.onServiceDisconnected(null);
				}
				finish();
			}
			break;

		default:
			back = super.onKeyDown(keyCode, event);
			break;
		}
		return back;
	}

    /**
     * The first message that arrives while answered is false starts the simulated voice chat with
     * jid and closes the dialer. Any later message finds answered true and does nothing.
     */
    class TimeoutHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {   
          if(!answered){
			answered = true;
			startSimulChat(jid);
			finish();}
        }
    };

}
