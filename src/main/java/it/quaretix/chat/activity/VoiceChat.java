/*
 * Runs one chat session with a single contact in text, voice or mixed mode, chosen by a stored
 * profile, over a bound connection service. Incoming messages, events, mood changes, call-end
 * notices, translations and LIS results arrive as broadcasts. Each receiver appends to
 * chat_messages and the list adapter together, answers with a "displayed" event, and may speak the
 * text or show a toast. Outgoing text comes from the edit field, from a recorder activity started
 * for a result, or from gestures, and always goes through sendMessageNew. onCreate binds the
 * service and registers the receivers, onResume rebuilds the layout from preferences, and teardown
 * runs in onPause on an explicit exit or otherwise in onDestroy.
 */
package it.quaretix.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.quaretix.chat.R;
import it.quaretix.chat.data.Abbreviazioni;
import it.quaretix.chat.models.ChatList;
import it.quaretix.chat.models.ChatMessage;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.net.LisTask;
import it.quaretix.net.PutStatisticsTask;
import it.quaretix.net.TranslateThread;
import it.quaretix.mictest.Quaretix85Recognizer;
import it.quaretix.utils.Cronometro;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Net;
import it.quaretix.utils.Preference;
import it.quaretix.utils.Rubrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements the TTS init listener so onInit runs once the engine created in onCreate is ready to
 * speak.
 */
public class VoiceChat extends Activity implements TextToSpeech.OnInitListener {
	private static final String TAG = "VoiceChat";
	// Intent request codes - Corrispondono al numero della chiamata
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	// view variables
	private TextView mConversationHiddenView;
	private Button mSpeakButtonA, mSpeakButtonD;
	private EditText mOutEditText;
	private ImageButton mDisconnectButton, mSpeakButton, mSendButton;
	private ListView mConversationView;
	private LinearLayout mEmotionalTono, mLayoutMixed, mLayoutText,
			mLayoutVoice, mCorrectionArea;
	private TextView mTitle;
	private ImageView mSmile;
	private ArrayAdapter<String> mConversationArrayAdapter;
	/**
	 * Only ever emptied and copied into the edit field, which clears the field after a send.
	 */
	private StringBuffer mOutStringBuffer;
	/**
	 * Whichever of the three profile layouts setupLayout made visible. The send, speak and compose
	 * views are looked up inside it, so they are null when that layout lacks them.
	 */
	private View vista = null;

	// etc
	public Typeface mHelvetica;
	private AudioManager am;
	private TextToSpeech mTts;
	/**
	 * questionMark is set by the question button or a gesture before recognition starts;
	 * onActivityResult appends '?' and clears it. mSpeakButtonClicked blocks a second recorder
	 * launch until the result returns or the launch fails.
	 */
	private boolean questionMark = false, mSpeakButtonClicked;
	private Animation animationSemaforo;
	/**
	 * Three digit characters that ttsSpeak reads as engine, speed and pitch; the TTS extra of
	 * every incoming message broadcast replaces it.
	 */
	private String profileTTS = "111"; // TTS profile: engine, speed, pitch
	/**
	 * Starts as a mood code from 1 to 4. setEmotionalTono overwrites it with the drawable id it
	 * chose, so afterwards it holds a resource id.
	 */
	private int emotionalTono = 2;
	private String match;
	public static final int PROFILE_VOICE = 1;
	public static final int PROFILE_TEXT = 2;
	public static final int PROFILE_MIX = 3;
	/**
	 * RECORDING is true while the recorder activity is open, and it suppresses speech and
	 * background alerts for incoming text. exit is set only by the disconnect button or the back
	 * dialog, and it moves teardown from onDestroy into onPause. send makes a recognition result
	 * go out at once. conversation chooses the list over the hidden single-line view.
	 */
	private boolean RECORDING = false, nbests = false,
			mMessageStarted = false, ACTIVITY_FOREGROUND = false,
			translate = false, conversation = true, exit = false, send = false;
	private Intent aimConServ;
	/**
	 * Created once in bindToService; non-null means the receivers were registered and the service
	 * bound, which unbindFromService checks before undoing both.
	 */
	private ServiceConnection callConnectService = null;
	private GestureLibrary gLib;
	private GestureOverlayView gestures;
	/**
	 * jid is compared with incoming broadcasts and fulljid addresses every outgoing call. Its
	 * local part is the number looked up in Rubrica for the display name.
	 */
	private String nameCaller, numCaller, jid, fulljid;
	public BroadcastReceiver messageReceiver, callEndReceiver, eventReceiver,
			emotionalTonoReceiver, translationReceiver, lisReceiver;
	/**
	 * Assigned only in onServiceConnected and cleared in onServiceDisconnected; every call through
	 * it expects the binding to be up.
	 */
	private XMPPConnectionServiceCall service;
	private SharedPreferences settings;
	/**
	 * avanza is called on it at creation, and its string form is sent with the session statistics
	 * when the chat is closed.
	 */
	private Cronometro durata;
	/**
	 * Holds one ChatMessage per adapter row, in the same order. getView and the long-click
	 * listener index it by list position, so a message must always be added to both at the same
	 * time.
	 */
	private ChatList chat_messages;
	/**
	 * Comes from the launching intent's answer extra; when true, onServiceConnected asks the
	 * service to check whether the call has already ended.
	 */
	private boolean ANSWER_FLAG = false;
	private Abbreviazioni abbreviazioni = new Abbreviazioni();
	private String lastAbbreviazione, lastWord;
	/**
	 * sostituzione is true only while the code itself rewrites the edit field, so afterTextChanged
	 * does not rerun the abbreviation check on that change. lastIsAbbreviazione marks that the
	 * last edit was a replacement that the back key may undo.
	 */
	private boolean lastIsAbbreviazione = false, sostituzione = false;
	/**
	 * Defaults are used until setupPreferences reads the profile; the text profile forces tts off.
	 */
	private boolean tts = false, speakerphone = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These flags let the chat open over the lock screen and wake the display; they are added
		// before super.onCreate.
		super.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		super.getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		super.onCreate(savedInstanceState);
		LogCustom.e(TAG, "+++ ON CREATE +++");

		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Routes audio over a Bluetooth headset when one is connected; onDestroy stops it.
		am.startBluetoothSco();

		// create timer for conversation statistics
		durata = new Cronometro();
		durata.avanza();

		setContentView(R.layout.main_chat);
		// Must be read before bindToService, because the connection callback reads ANSWER_FLAG.
		ANSWER_FLAG = getIntent().getBooleanExtra("answer", false);
		aimConServ = new Intent(this, XMPPConnectionService.class);
		// Registers all receivers and binds asynchronously; service stays null until
		// onServiceConnected runs.
		this.bindToService();

		mTts = new TextToSpeech(this, this);
		// setupChat creates the adapter and reads jid and fulljid, so it has to run before the
		// retained messages below are copied into the adapter.
		setupChat();
		// After a configuration change, the previous instance's list comes back through
		// onRetainNonConfigurationInstance. Its texts are re-added so adapter rows and
		// chat_messages line up again.
		chat_messages = (ChatList) this.getLastNonConfigurationInstance(); // get
																			// previous
																			// chat...
		if (chat_messages != null && chat_messages.size() > 0) {
			// ...but only if we have something to display
			for (ChatMessage m : chat_messages)
				mConversationArrayAdapter.add(m.getText());
		} else {
			chat_messages = new ChatList(); // new...
		}

		// blinking animation for the status buttons
		animationSemaforo = new AlphaAnimation(1, (float) 0.6);
		animationSemaforo.setDuration(500);
		animationSemaforo.setInterpolator(new LinearInterpolator());
		animationSemaforo.setRepeatCount(Animation.INFINITE);
		animationSemaforo.setRepeatMode(Animation.REVERSE);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogCustom.e(TAG, "+ ON RESUME +");
		// The receivers read this to choose between a background notification and an in-app toast.
		ACTIVITY_FOREGROUND = true;
		// setupPreferences must run first: it looks up the three layouts and sets the flags that
		// setupLayout and the receivers then use.
		setupPreferences();
		setupLayout();
		mConversationView.invalidateViews();
		if (conversation) {
			mConversationView.setVisibility(View.VISIBLE);
			mConversationHiddenView.setVisibility(View.GONE);
		} else {
			mConversationView.setVisibility(View.GONE);
			mConversationHiddenView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogCustom.e(TAG, "- ON PAUSE -");
		ACTIVITY_FOREGROUND = false;

		// An explicit exit tears everything down here rather than in onDestroy. The contact gets
		// the call end, presence goes back to available, the receivers and binding are released,
		// and speech is shut down.
		if (exit) {
			LogCustom.e(TAG, "- ON PAUSE - exit");
			try {
				LogCustom.e(TAG, "sendCallEnd:" + fulljid);
				service.sendCallEnd(fulljid);
			} catch (RemoteException e1) {
				LogCustom.e(TAG, "sendCallEnd Error: " + e1.getMessage());
			}
			try {
				if (service.isLoggedIn())
					service.setStatus(null, "available", "available");
			} catch (DeadObjectException e) {
				// Treats a failed remote call as a lost connection, which only sets service to
				// null.
				callConnectService.onServiceDisconnected(null);
			} catch (RemoteException e) {
				callConnectService.onServiceDisconnected(null);
			}
			this.unbindFromService();
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the message list to the next instance across a configuration change; onCreate
		// picks it up.
		return chat_messages;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogCustom.e(TAG, "--- ON DESTROY ---");
		am.stopBluetoothSco();

		// Without an explicit exit (the contact ended the call, or the system is destroying the
		// activity), teardown happens here. During a configuration change the call end and
		// presence reset are skipped, because a new instance carries on the session. The receivers
		// and binding are still released, and that instance registers them again.
		if (!exit) {
			LogCustom.e(TAG, "---  ON DESTROY --- activity in background");
			try {
				if (!isChangingConfigurations())
					service.sendCallEnd(fulljid);
			} catch (RemoteException e) {
				LogCustom.e(TAG, "sendCallEnd Error: " + e.getMessage());
			}
			try {
				if (service.isLoggedIn() && !isChangingConfigurations())
					service.setStatus(null, "available", "available");
			} catch (DeadObjectException e) {
				callConnectService.onServiceDisconnected(null);
			} catch (RemoteException e) {
				callConnectService.onServiceDisconnected(null);
			}
			this.unbindFromService();

			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
			}
		}
	}

	/**
	 * Reads the profile, stored as a string and parsed to 1, 2 or 3 (default "3", mixed), and sets
	 * tts, speakerphone, nbests, conversation and send from that profile's own keys. A value
	 * outside 1–3 leaves those flags as they were; a non-numeric value makes parseInt throw.
	 */
	private void setupPreferences() {
		settings = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		mLayoutMixed = (LinearLayout) this.findViewById(R.id.main_mix);
		mLayoutText = (LinearLayout) this.findViewById(R.id.main_text);
		mLayoutVoice = (LinearLayout) this.findViewById(R.id.main_voice);

		// All three layouts start hidden; setupLayout shows the one that matches the profile.
		mLayoutMixed.setVisibility(View.GONE);
		mLayoutText.setVisibility(View.GONE);
		mLayoutVoice.setVisibility(View.GONE);

		translate = settings.getBoolean(getString(R.string.prefTranslateKey),
				false);

		switch (Integer.parseInt(settings.getString(
				getString(R.string.prefProfileKey), "3"))) {
		case PROFILE_VOICE:
			tts = settings.getBoolean(getString(R.string.prefVoiceTTSKey),
					true);
			speakerphone = settings.getBoolean(
					getString(R.string.prefVoiceTTSSpeakerphoneKey), true);
			nbests = settings.getBoolean(getString(R.string.prefVoiceNbestKey),
					false);
			conversation = settings.getBoolean(
					getString(R.string.prefVoiceConversationKey), false);
			// In voice mode a recognised phrase is always sent without review.
			send = true;
			break;
		case PROFILE_TEXT:
			conversation = true;
			tts = false;
			send = false;
			break;
		case PROFILE_MIX:
			tts = settings.getBoolean(getString(R.string.prefMixedTTSKey),
					false);
			speakerphone = settings.getBoolean(
					getString(R.string.prefMixedTTSSpeakerphoneKey), true);
			nbests = settings.getBoolean(getString(R.string.prefMixedNbestKey),
					true);
			send = settings.getBoolean(getString(R.string.prefMixedSendKey),
					false);
			conversation = settings.getBoolean(
					getString(R.string.prefMixedConversationKey), true);
			break;

		}
	}

	/**
	 * Reads the contact from the intent extras, resolves the display name, creates the list
	 * adapter, and finds the views that do not depend on the profile layout.
	 */
	private void setupChat() {
		LogCustom.i(TAG, "setupChat()");

		mHelvetica = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeueLTStd-BdCn.otf");

		jid = super.getIntent().getStringExtra("jid");
		fulljid = super.getIntent().getStringExtra("fulljid");
		// parseName keeps the local part of the address, which is then used as the number for the
		// address-book lookup.
		numCaller = StringUtils.parseName(fulljid);
		
		nameCaller = Rubrica.getNameFromNumber(this, numCaller);

		mCorrectionArea = (LinearLayout) findViewById(R.id.correction_area);

		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new MyCustomArrayAdapter(this, R.layout.row,
				R.id.text1);
		mConversationView = (ListView) findViewById(R.id.conversation_list);
		mConversationView.setAdapter(mConversationArrayAdapter);
		mConversationView.setOnItemLongClickListener(long_listener_msg);

		// used when no conversation is displayed
		mConversationHiddenView = (TextView) findViewById(R.id.conversation_hidden);
		mConversationHiddenView.setOnLongClickListener(long_listener_toast);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");

		mTitle = (TextView) findViewById(R.id.title_right_text);
		mTitle.setText((Rubrica.getNameFromNumber(this, numCaller))
				.toUpperCase());
		mSmile = (ImageView) findViewById(R.id.title_smile);
	}

	/**
	 * Shows the layout for the current profile and wires its controls. It runs on every resume, so
	 * the listeners are set again each time. Views found through vista may be missing and are
	 * null-checked; the disconnect and mood buttons are looked up in the whole window.
	 */
	private void setupLayout() {
		LogCustom.i(TAG, "setupLayout()");
		settings = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		mLayoutMixed.setVisibility(View.GONE);
		mLayoutText.setVisibility(View.GONE);
		mLayoutVoice.setVisibility(View.GONE);

		switch (Integer.parseInt(settings.getString(
				getString(R.string.prefProfileKey), "3"))) {
		case PROFILE_VOICE:
			vista = mLayoutVoice;
			mLayoutVoice.setVisibility(View.VISIBLE);
			break;
		case PROFILE_TEXT:
			vista = mLayoutText;
			mLayoutText.setVisibility(View.VISIBLE);
			conversation = true;
			break;
		case PROFILE_MIX:
			vista = mLayoutMixed;
			mLayoutMixed.setVisibility(View.VISIBLE);
			break;
		}

		// Initialize the compose field with a listener for the return key
		mOutEditText = (EditText) vista.findViewById(R.id.edit_text_out);
		if (mOutEditText != null) {
			mOutEditText.setOnEditorActionListener(mWriteListener);
			mOutEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// Sends the composing event once per message: mMessageStarted stays true until
					// sendMessageNew resets it.
					if (mMessageStarted == false
							&& !(s.toString().equals(""))) {
						mMessageStarted = true;
						try {
							service.sendEvent(fulljid, "composing");
						} catch (RemoteException e) {
							LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
						}
					}
					// Any edit ends the chance to undo the last replacement with the back key.
					// checkAbbreviazioni sets the flag again after its own setText, which is why
					// that assignment comes after the rewrite.
					lastIsAbbreviazione = false;
					// Checks the last word only when the text ends in a space, meaning a word was
					// just finished, and never during the code's own rewrites. Example: typing
					// "see u" and then a space checks the word "u".
					if (!sostituzione && s.toString().length() > 0
							&& (s.toString().substring(
									s.toString().length() - 1)).equals(" ")) {
						LogCustom.d(TAG, "mOutEditText:"+mOutEditText.getText().toString()+"|editable:"+s.toString()+"|");
						checkAbbreviazioni();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		}

		// Initialize the disconnect button with a listener that will disconnect
		// from current conversation
		mDisconnectButton = (ImageButton) findViewById(R.id.buttonDisconnect);
		mDisconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Statistics are posted only when the server preference equals the default server
				// string. The user id and the contact address are sent as their hashCode values,
				// together with durata's string form.
				if (getString(R.string.serverDefault_nuvola).equals(
						Preference.getString(VoiceChat.this,
								getString(R.string.prefServerKey), ""))) {
					new PutStatisticsTask(VoiceChat.this, "" + Preference.getString(
							VoiceChat.this,
							getString(R.string.prefJabberIdKey), "user")
							.hashCode(), "" + fulljid.hashCode(), durata.toString())
							.start();
				}
				// Setting exit before finish makes onPause run the teardown and send the call end.
				exit = true;
				finish();
			}
		});

		// Initialize the send button with a listener that for click events
		mSendButton = (ImageButton) vista.findViewById(R.id.button_send);
		if (mSendButton != null) {
			mSendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Send a message using content of the edit text widget
					checkAbbreviazioni();
					TextView view = (TextView) vista
							.findViewById(R.id.edit_text_out);
					String message = view.getText().toString();
					sendMessageNew(message);

				}
			});
		}

		// Initialize the speak button to start voice recognition
		mSpeakButton = (ImageButton) vista.findViewById(R.id.button_speak);
		if (mSpeakButton != null) {
			mSpeakButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Ignores further taps until onActivityResult or a failed launch clears the
					// flag, so only one recorder runs at a time.
					if (mSpeakButtonClicked == false) {
						mSpeakButtonClicked = true;
						mMessageStarted = true;
						try {
							service.sendEvent(fulljid, "composing");
						} catch (RemoteException e) {
							LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
						}
						startVoiceRecognitionActivity();
					}
				}
			});
		}

		if (mSpeakButton != null)
			mSpeakButton.setOnLongClickListener(long_listener_mic);

		mSpeakButtonA = (Button) findViewById(R.id.button_speak_affermazione);
		if (mSpeakButtonA != null) {
			mSpeakButtonA.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mSpeakButtonClicked == false) {
						mSpeakButtonClicked = true;
						mMessageStarted = true;
						try {
							service.sendEvent(fulljid, "composing");
						} catch (RemoteException e) {
							LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
						}
						startVoiceRecognitionActivity();
					}
				}
			});
		}

		if (mSpeakButtonA != null)
			mSpeakButtonA.setOnLongClickListener(long_listener_mic);

		mSpeakButtonD = (Button) findViewById(R.id.button_speak_domanda);
		if (mSpeakButtonD != null) {
			mSpeakButtonD.setOnClickListener(new View.OnClickListener() {
				// Works like the plain speak button, but sets questionMark so the result gets a
				// '?' appended.
				public void onClick(View v) { // remember it's a question
					if (mSpeakButtonClicked == false) {
						mSpeakButtonClicked = true;
						mMessageStarted = true;
						questionMark = true;
						try {
							service.sendEvent(fulljid, "composing");
						} catch (RemoteException e) {
							LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
						}
						startVoiceRecognitionActivity();
					}
				}
			});
		}

		if (mSpeakButtonD != null)
			mSpeakButtonD.setOnLongClickListener(long_listener_mic);

		mEmotionalTono = (LinearLayout) findViewById(R.id.emotional_tono);
		setEmotionalTono(emotionalTono);

		findViewById(R.id.emo_1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEmoPressed(1);
			}
		});
		findViewById(R.id.emo_2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEmoPressed(2);
			}
		});
		findViewById(R.id.emo_3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEmoPressed(3);
			}
		});
		findViewById(R.id.emo_4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEmoPressed(4);
			}
		});

		// The first call above received a mood code. This second call receives the drawable id the
		// first one stored, which the switch leaves unchanged.
		setEmotionalTono(emotionalTono);
	}

	/**
	 * Highlights exactly one of the four mood buttons by first setting all of them to off. It then
	 * stores the choice under EmoKey and sends it to the contact. A value outside 1–4 leaves all
	 * four off but is still stored and sent.
	 */
	private void setEmoPressed(int emopressed) {
		ImageButton mEmo1 = (ImageButton) findViewById(R.id.emo_1), mEmo2 = (ImageButton) findViewById(R.id.emo_2), mEmo3 = (ImageButton) findViewById(R.id.emo_3), mEmo4 = (ImageButton) findViewById(R.id.emo_4);

		// default
		mEmo1.setBackgroundResource(R.drawable.custom_button_emo_off);
		mEmo2.setBackgroundResource(R.drawable.custom_button_emo_off);
		mEmo3.setBackgroundResource(R.drawable.custom_button_emo_off);
		mEmo4.setBackgroundResource(R.drawable.custom_button_emo_off);

		switch (emopressed) {
		case 1:
			mEmo1.setBackgroundResource(R.drawable.custom_button_emo_on);
			break;
		case 2:
			mEmo2.setBackgroundResource(R.drawable.custom_button_emo_on);
			break;
		case 3:
			mEmo3.setBackgroundResource(R.drawable.custom_button_emo_on);
			break;
		case 4:
			mEmo4.setBackgroundResource(R.drawable.custom_button_emo_on);
			break;
		default:
			break;
		}

		Preference.set(this, "EmoKey", emopressed);
		try {
			service.sendEmotionalTono(fulljid, emopressed);
		} catch (RemoteException e) {
			LogCustom.e(TAG, "Errore in sendEmotionalTono: " + e.getMessage());
		}

	}

	/**
	 * Launches the recorder activity by class name with these extras: the n-best dialog flag, a
	 * user id made from fulljid's hashCode, the decoder URL preference, the app name with its
	 * version, and the maximum silence in ms (default "1000"). Any failure, such as a missing
	 * activity, is caught and resets the click and recording flags so the buttons work again.
	 */
	private void startVoiceRecognitionActivity() {
		try {
			Intent intent = new Intent();
			intent.setClassName(getBaseContext(),
					"it.quaretix.transcription.Recorder");
			intent.putExtra("show-nbest-dialog", nbests);
			intent.putExtra("user-id", "" + fulljid.hashCode());
			intent.putExtra("decoder-url", settings.getString(
					getString(R.string.prefDecoderUrlKey),
					getString(R.string.decoderUrl_nuvola)));
			intent.putExtra("app-name",
					getString(R.string.app_name)
							+ "-"
							+ this.getPackageManager().getPackageInfo(
									this.getPackageName(), 0).versionName);

			intent.putExtra(Quaretix85Recognizer.EXTRA_MAX_SILENCE, Integer
					.parseInt(settings.getString(
							getString(R.string.prefSilenceKey), "1000")));

			// disaccoppio TTS e SR per problemi di sovrapposizione
			if (mTts.isSpeaking())
				mTts.stop();

			// Set just before the launch; onActivityResult clears it for this request code.
			RECORDING = true;
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		} catch (Exception e) {
			LogCustom.e(TAG, "VoiceRecognition Exception: " + e.getMessage());
			mSpeakButtonClicked = false;
			RECORDING = false;
		}
	}

	/**
	 * Used when the activity is in the background. It posts an empty, auto-cancelling notification
	 * that only vibrates, always under id 9876 so each new one replaces the last. It then shows
	 * the text in a long toast.
	 */
	private void backgroundToast(String message) {
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		Notification notif = new Notification();
		notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;
		notif.defaults = Notification.DEFAULT_VIBRATE;
		nm.notify(9876, notif);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_in,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void incomingToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_in,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Outgoing text uses custom_toast_out and incoming text custom_toast_in; otherwise both are
	 * the same long, vertically centred toast.
	 */
	private void outcomingToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_out,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Gives every present status button the green background and stops its blinking. Called when
	 * the service is logged in and after an incoming message.
	 */
	private void semaforoVerde() {
		if (mSendButton != null) {
			mSendButton.clearAnimation();
			mSendButton.setBackgroundResource(R.drawable.custom_button_green);
		}
		if (mSpeakButton != null) {
			mSpeakButton.clearAnimation();
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_green);
		}
		if (mSpeakButtonA != null) {
			mSpeakButtonA.clearAnimation();
			mSpeakButtonA
					.setBackgroundResource(R.drawable.custom_button_green);
		}
		if (mSpeakButtonD != null) {
			mSpeakButtonD.clearAnimation();
			mSpeakButtonD
					.setBackgroundResource(R.drawable.custom_button_green);
		}
	}

	/**
	 * Red blinking buttons, shown when the contact sends a composing event.
	 */
	private void semaforoRosso() {
		if (mSendButton != null) {
			mSendButton.setBackgroundResource(R.drawable.custom_button_red);
			mSendButton.startAnimation(animationSemaforo);
		}
		if (mSpeakButton != null) {
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_red);
			mSpeakButton.startAnimation(animationSemaforo);
		}
		if (mSpeakButtonA != null) {
			mSpeakButtonA.setBackgroundResource(R.drawable.custom_button_red);
			mSpeakButtonA.startAnimation(animationSemaforo);
		}
		if (mSpeakButtonD != null) {
			mSpeakButtonD.setBackgroundResource(R.drawable.custom_button_red);
			mSpeakButtonD.startAnimation(animationSemaforo);
		}
	}

	/**
	 * Grey blinking buttons, shown when the service reports that it is not logged in.
	 */
	private void semaforoGrigio() {
		if (mSendButton != null) {
			mSendButton.setBackgroundResource(R.drawable.custom_button_grey);
			mSendButton.startAnimation(animationSemaforo);
		}
		if (mSpeakButton != null) {
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_grey);
			mSpeakButton.startAnimation(animationSemaforo);
		}
		if (mSpeakButtonA != null) {
			mSpeakButtonA.setBackgroundResource(R.drawable.custom_button_grey);
			mSpeakButtonA.startAnimation(animationSemaforo);
		}
		if (mSpeakButtonD != null) {
			mSpeakButtonD.setBackgroundResource(R.drawable.custom_button_grey);
			mSpeakButtonD.startAnimation(animationSemaforo);
		}
	}

	/**
	 * Creates the connection callback once, then registers the six receivers and binds with
	 * BIND_AUTO_CREATE so the service starts if needed. unbindFromService undoes exactly these
	 * registrations.
	 */
	private void bindToService() {
		if (callConnectService == null) {
			callConnectService = new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
						IBinder boundService) {
					service = XMPPConnectionServiceCall.Stub
							.asInterface(boundService);

					try {
						// When answering, the call end may have arrived before this activity was
						// bound, so the service is asked to check for it.
						if (ANSWER_FLAG) {
							LogCustom.i(TAG, "CHECKING IF CALL END WAS RECEIVED");
							service.checkCallEnd(fulljid);
						}

						if (!service.isLoggedIn()) {
							semaforoGrigio();
						} else {
							semaforoVerde();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				public void onServiceDisconnected(ComponentName className) {
					service = null;
				}
			};
		}

		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The TTS profile is taken from every message broadcast, even one meant for
				// another contact.
				profileTTS = intent.getStringExtra("TTS");
				String inJid = intent.getStringExtra("jid");
				String message = intent.getStringExtra("message");
				LogCustom.i(TAG, "inJid=" + inJid + " jid=" + jid);
				// Only a message from this contact is shown, and it stops an ordered broadcast
				// from reaching lower-priority receivers. A message from anyone else still turns
				// the buttons green.
				if (jid != null && inJid != null) {
					if (jid.equalsIgnoreCase(inJid)) {
						printMessage(message);
						messageReceiver.abortBroadcast();
					}
					semaforoVerde();
				} else
					LogCustom.e(TAG, "ERRORE: jid o inJid Errati");

			}
		};

		eventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String event = intent.getStringExtra("event");

				// composing turns the buttons red. displayed carries the id returned by
				// sendMessage; that message is marked and the list is redrawn, which hides its
				// progress bar.
				if (event.equals("composing")) {
					semaforoRosso();
				} else if (event.equals("displayed")) {
					String message_id = intent.getStringExtra("message_id");
					LogCustom.i(TAG,
							"DISPLAYED msgID:" + message_id + " presente:"
									+ chat_messages.isPresentId(message_id));
					chat_messages.setDisplayed(message_id);
					mConversationArrayAdapter.notifyDataSetChanged();
				}
			}
		};

		emotionalTonoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Receives a code from 1 to 4 and lets setEmotionalTono show the matching face.
				emotionalTono = intent.getExtras().getInt("EMOTIONAL_TONO");
				setEmotionalTono(emotionalTono);
			}
		};

		translationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getExtras().getString("TEXT");
				String translation = intent.getExtras().getString(
						"TRANSLATEDTEXT");

				// With the LIS preference on, the translation goes to LisTask instead of being
				// shown. Otherwise the original text and its translation are stored together, and
				// the row shows the translation.
				if (settings.getBoolean(getString(R.string.prefLisKey), false)) {
					LisTask lt = new LisTask(VoiceChat.this, translation);
					lt.start();
				} else {

					ChatMessage cm = new ChatMessage("", message, "",
							translation, false);
					chat_messages.add(cm); // we store the text of the message

					mConversationArrayAdapter.add(translation); // ...but
																// visualize the
																// translation

					// send event displayed
					try {
						service.sendEvent(fulljid, "displayed");
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					// Speech starts after the first ':' so the sender prefix is not read. Example:
					// "abc: hello" speaks " hello"; with no colon, indexOf gives -1 and the whole
					// text is spoken.
					if (tts && !RECORDING) {
						// skip the prefix up to the first ':'
						ttsSpeak(translation
								.substring(translation.indexOf(":") + 1));
					}

					// In the background the user gets a vibrating notification and a toast, unless
					// recording. In the foreground without the list view, the text appears as a
					// toast.
					if (ACTIVITY_FOREGROUND == false && !RECORDING)
						backgroundToast(nameCaller + ": " + translation);
					if (ACTIVITY_FOREGROUND == true && conversation == false) {

						incomingToast(nameCaller + ": " + translation);

						// the toast is shown twice
						incomingToast(nameCaller + ": " + translation);
					}
					semaforoVerde();
				}
			}
		};

		lisReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getExtras().getString("TEXT");
				String lis = intent.getExtras().getString("LIS");

				// Stores the text together with its LIS form; getView shows both in the text
				// profile when the LIS preference is on.
				ChatMessage cm = new ChatMessage("", message, lis, false);
				chat_messages.add(cm); // we store the text of the message

				mConversationArrayAdapter.add(message); // ...but visualize

				// send event displayed
				try {
					service.sendEvent(fulljid, "displayed");
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (tts && !RECORDING) {
					// skip the prefix up to the first ':'
					ttsSpeak(message.substring(message.indexOf(":") + 1));
				}

				if (ACTIVITY_FOREGROUND == false && !RECORDING)
					backgroundToast(nameCaller + ": " + message);
				if (ACTIVITY_FOREGROUND == true && conversation == false) {

					incomingToast(nameCaller + ": " + message);

					// the toast is shown twice
					incomingToast(nameCaller + ": " + message);
				}
				semaforoVerde();
			}
		};

		// Ends the session when this contact hangs up. exit stays false, so onDestroy sends the
		// call end and releases everything.
		callEndReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String inJid = intent.getStringExtra("jid");
				LogCustom.i(TAG, "inJid=" + inJid + " jid=" + jid);
				if (jid.equalsIgnoreCase(inJid)) {
					LogCustom.i(TAG,
							"chiusura conversazione da parte dell'interlocutore");
					Toast.makeText(getApplicationContext(),
							getString(R.string.fineConversazione), Toast.LENGTH_LONG)
							.show();
					finish();
				}
			}
		};

		this.registerReceiver(messageReceiver, new IntentFilter(
				"it.quaretix.android.androidim.NEW_MESSAGE"));

		this.registerReceiver(eventReceiver, new IntentFilter(
				"it.quaretix.android.androidim.NEW_EVENT"));

		this.registerReceiver(callEndReceiver, new IntentFilter(
				"it.quaretix.android.androidim.CALL_END"));

		this.registerReceiver(emotionalTonoReceiver, new IntentFilter(
				"it.quaretix.android.androidim.EMOTIONAL_TONO"));

		this.registerReceiver(lisReceiver, new IntentFilter(
				"it.quaretix.android.androidim.LIS"));

		this.registerReceiver(translationReceiver, new IntentFilter(
				"it.quaretix.android.androidim.Translate"));

		// Binding is asynchronous: service can be used only after onServiceConnected.
		bindService(aimConServ, callConnectService,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Acts only after bindToService has created the connection; it unregisters the same six
	 * receivers and then unbinds.
	 */
	private void unbindFromService() {
		if (callConnectService != null) {
			unregisterReceiver(messageReceiver);
			unregisterReceiver(eventReceiver);
			unregisterReceiver(callEndReceiver);
			unregisterReceiver(emotionalTonoReceiver);
			unregisterReceiver(translationReceiver);
			unregisterReceiver(lisReceiver);
			unbindService(callConnectService);
		}
	}

	/**
	 * Routes an incoming message: translation comes first, then LIS, each finished later by its
	 * own receiver. Otherwise the message is stored and shown, acknowledged as displayed, possibly
	 * spoken, and announced, just as on the translation path.
	 */
	private void printMessage(String message) {
		if (settings.getBoolean(getString(R.string.prefTranslateKey), false)) {
			TranslateThread tt = new TranslateThread(this, message);
			tt.start();
		} else if (settings.getBoolean(getString(R.string.prefLisKey), false)) {
			LisTask lt = new LisTask(this, message);
			lt.start();
		} else {
			ChatMessage cm = new ChatMessage("", message, false);
			chat_messages.add(cm);
			mConversationArrayAdapter.add(message);

			// send event displayed
			try {
				service.sendEvent(fulljid, "displayed");
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (tts && !RECORDING) {
				// skip the prefix up to the first ':'
				ttsSpeak(message.substring(message.indexOf(":") + 1));
			}

			if (ACTIVITY_FOREGROUND == false && !RECORDING)
				backgroundToast(nameCaller + ": " + message);
			if (ACTIVITY_FOREGROUND == true && conversation == false) {

				incomingToast(nameCaller + ": " + message);

				// the toast is shown twice
				incomingToast(nameCaller + ": " + message);
			}
			semaforoVerde();
		}
	}

	/**
	 * Turns plain text into HTML. Angle brackets are escaped first, newlines become <br/>, http
	 * and ftp URLs become links, and emoticons become img tags. Longer emoticons are replaced
	 * before the shorter ones they contain, and those with '>' or '<' are matched in escaped form.
	 * Example: ">:-)" becomes "&gt;:-)" and then the devil image, before the ":-)" rule can take
	 * its tail.
	 */
	private String parseEmo(String message) {
		// simple parser to avoid HTML code
		message = message.replaceAll(">", "&gt;");
		message = message.replaceAll("<", "&lt;");
		message = message.replaceAll("\n", "<br/>");
		message = message.replaceAll("(?:ht|f)tp://\\S+(?<![!.?])",
				"<a href=\"$0\">$0</a>");

		message = message.replaceAll("&gt;:-\\)",
				"<img src=\"smile_devil\">"); // >:-)
		message = message.replaceAll("&gt;:\\)",
				"<img src=\"smile_devil\">"); // >:)
		message = message.replaceAll(":-\\)", "<img src=\"smile_smile\">"); // :-)
		message = message.replaceAll(":\\)", "<img src=\"smile_smile\">"); // :)
		message = message.replaceAll(";-\\)", "<img src=\"smile_wink\">"); // ;-)
		message = message.replaceAll(";\\)", "<img src=\"smile_wink\">"); // ;)
		message = message.replaceAll(":-\\(", "<img src=\"smile_unhappy\">"); // :-(
		message = message.replaceAll(":\\(", "<img src=\"smile_unhappy\">"); // :(
		message = message.replaceAll("\\]:->", "<img src=\"smile_devil\">"); // ]:->
		message = message.replaceAll("B-\\)",
				"<img src=\"smile_coolglasses\">"); // B-)
		message = message.replaceAll("8-\\)",
				"<img src=\"smile_coolglasses\">"); // 8-)
		message = message.replaceAll(":-D", "<img src=\"smile_biggrin\">"); // :-D
		message = message.replaceAll(":-&gt;", "<img src=\"smile_biggrin\">"); // :->
		message = message.replaceAll(":D", "<img src=\"smile_biggrin\">"); // :D
		message = message.replaceAll(":&gt;", "<img src=\"smile_biggrin\">"); // :>
		message = message.replaceAll("xD", "<img src=\"smile_biggrin\">"); // xD
		message = message.replaceAll(":'-\\(", "<img src=\"smile_cry\">"); // :'-(
		message = message.replaceAll(":'\\(", "<img src=\"smile_cry\">"); // :'(
		message = message.replaceAll(";-\\(", "<img src=\"smile_cry\">"); // ;-(
		message = message.replaceAll(";\\(", "<img src=\"smile_cry\">"); // ;(
		message = message.replaceAll(":-/", "<img src=\"smile_frowning\">");// :-/
		message = message.replaceAll(":-S", "<img src=\"smile_frowning\">"); // :-S
		message = message.replaceAll(":S", "<img src=\"smile_frowning\">"); // :S
		message = message.replaceAll(":-\\$", "<img src=\"smile_blush\">"); // :-$
		message = message.replaceAll(":\\$", "<img src=\"smile_blush\">"); // :$
		message = message.replaceAll(":-@", "<img src=\"smile_angry\">"); // :-@
		message = message.replaceAll(":@", "<img src=\"smile_angry\">"); // :@
		message = message.replaceAll(":-\\[", "<img src=\"smile_bat\">"); // :-[
		message = message.replaceAll(":\\[", "<img src=\"smile_bat\">"); // :[
		message = message.replaceAll(":-\\*", "<img src=\"smile_kiss\">"); // :-*
		message = message.replaceAll(":\\*", "<img src=\"smile_kiss\">"); // :*
		message = message.replaceAll(":-P", "<img src=\"smile_tongue\">"); // :-P
		message = message.replaceAll(":P", "<img src=\"smile_tongue\">"); // :P
		message = message.replaceAll(":-p", "<img src=\"smile_tongue\">"); // :-p
		message = message.replaceAll(":p", "<img src=\"smile_tongue\">"); // :p
		message = message.replaceAll(":-O", "<img src=\"smile_oh\">"); // :-O
		message = message.replaceAll(":O", "<img src=\"smile_oh\">"); // :O
		message = message.replaceAll("&lt;3", "<img src=\"smile_heart\">"); // <3
		message = message.replaceAll("\\(@\\)", "<img src=\"smile_pussy\">");// (@)
		message = message.replaceAll("\\(%\\)", "<img src=\"smile_cuffs\">");// (%)
		message = message.replaceAll("\\(S\\)", "<img src=\"smile_moon\">"); // (S)
		message = message.replaceAll("\\(I\\)", "<img src=\"smile_lamp\">"); // (I)
		message = message.replaceAll("\\(8\\)", "<img src=\"smile_music\">"); // (8)
		message = message.replaceAll("\\(B\\)", "<img src=\"smile_beer\">"); // (B)
		message = message.replaceAll("\\(L\\)", "<img src=\"smile_heart\">"); // (L)
		message = message.replaceAll("\\(6\\)", "<img src=\"smile_devil\">"); // (6)
		message = message.replaceAll("\\(W\\)", "<img src=\"smile_brflower\">");// (W)
		message = message.replaceAll("\\(Z\\)", "<img src=\"smile_boy\">"); // (Z)
		message = message.replaceAll("\\(X\\)", "<img src=\"smile_girl\">"); // (X)
		message = message.replaceAll("\\(E\\)", "<img src=\"smile_mail\">"); // (E)
		message = message.replaceAll("\\(N\\)", "<img src=\"smile_thumbdown\">");// (N)
		message = message.replaceAll("\\(P\\)", "<img src=\"smile_photo\">");// (P)
		message = message.replaceAll("\\(K\\)", "<img src=\"smile_kiss\">");// (K)
		message = message.replaceAll("\\(Y\\)", "<img src=\"smile_thumbup\">");// (Y)
		message = message.replaceAll("\\(\\}\\)",
				"<img src=\"smile_hugleft\">"); // (})
		message = message
				.replaceAll("\\(U\\)", "<img src=\"smile_brheart\">");// (U)
		message = message
				.replaceAll("\\(F\\)", "<img src=\"smile_flower\">"); // (F)
		message = message.replaceAll("\\(H\\)",
				"<img src=\"smile_coolglasses\">"); // (H)
		message = message.replaceAll("\\(D\\)", "<img src=\"smile_drink\">");// (D)
		message = message.replaceAll("\\(T\\)", "<img src=\"smile_phone\">");// (T)
		message = message.replaceAll("\\(C\\)", "<img src=\"smile_coffee\">");// (C)
		message = message.replaceAll("\\(\\{\\)",
				"<img src=\"smile_hugright\">"); // ({)
		message = message.replaceAll("\\(\\*\\)", "<img src=\"smile_star\">");// (*)
		message = message.replaceAll("\\(R\\)", "<img src=\"smile_rainbow\">");// (R)

		return message;
	}

	/**
	 * Ignores blank text. When offline or when the remote call fails, it only shows a toast and
	 * keeps the text. On success the returned id is stored with the message so a later displayed
	 * event can find it, and the row is added with a "Me:" prefix. mMessageStarted is reset so the
	 * next edit sends composing again.
	 */
	public void sendMessageNew(String message) {
		// Check that there's actually something to send
		if (message.trim().equals(""))
			return;

		if (Net.isOnline(getApplicationContext()) == false) {
			Toast.makeText(getApplicationContext(), R.string.check_connection,
					Toast.LENGTH_SHORT).show();
		} else {

			// Send message and get id
			String id_message = "";
			try {
				id_message = service.sendMessage(fulljid, message);
			} catch (RemoteException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.check_connection,
						Toast.LENGTH_SHORT).show();
				return;
			}
			LogCustom.i("VoiceChat", "id_message = " + id_message);

			// Any successful send hides the correction area.
			mCorrectionArea.setVisibility(View.GONE);

			ChatMessage cm = new ChatMessage(id_message, message, true);
			chat_messages.add(cm); // we store the text of the message
			mConversationArrayAdapter.add("Me:  " + message);

			// Sending the correction marker keeps the edit field, which the long-click listeners
			// have just filled with the text to be corrected.
			if (!message.equals(getResources().getString(R.string.correction))) {
				// Reset out string buffer to zero and clear the edit text
				// field
				mOutStringBuffer.setLength(0);

				if (mOutEditText != null)
					mOutEditText.setText(mOutStringBuffer);
			}

			if (conversation == false) {
				if (!message.equals(getResources()
						.getString(R.string.correction)))
					outcomingToast(message);

				outcomingToast(message);

			}

			mMessageStarted = false;
		}
	}

	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			boolean ret = false;
			// IME_NULL with a key-up event is the Enter key. Nothing is sent while the send button
			// is disabled.
			if ((actionId == EditorInfo.IME_NULL)
					&& event.getAction() == KeyEvent.ACTION_UP
					&& mSendButton.isEnabled()) {
				checkAbbreviazioni();
				String message = view.getText().toString();
				sendMessageNew(message);
				ret = true;
			}
			return ret;
		}
	};

	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {

		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
			// Only the best prediction counts, and only with a score above 2.0. In voice mode it
			// starts a question recording; in text mode it appends '?' and sends. In mixed mode it
			// records when the field is empty, and otherwise appends '?' and sends.
			ArrayList<Prediction> predictions = gLib.recognize(gesture);

			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if (prediction.score > 2.0) {
					switch (Integer.parseInt(settings.getString(
							getString(R.string.prefProfileKey), "3"))) {
					case PROFILE_VOICE:
						questionMark = true;
						mMessageStarted = true;
						try {
							service.sendEvent(fulljid, "composing");
						} catch (RemoteException e) {
							LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
						}
						startVoiceRecognitionActivity();
						break;
					case PROFILE_TEXT:
						mOutEditText.append("?");
						sendMessageNew(mOutEditText.getText().toString());
						break;
					case PROFILE_MIX:
						if (mOutEditText.getText().toString().equals("")) {
							questionMark = true;
							mMessageStarted = true;
							try {
								service.sendEvent(fulljid, "composing");
							} catch (RemoteException e) {
								LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
							}
							startVoiceRecognitionActivity();
						} else {
							mOutEditText.append("?");
							sendMessageNew(mOutEditText.getText().toString());
						}
						break;
					}
				}
			}

		}

	};

	private AdapterView.OnItemLongClickListener long_listener_msg = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {

			// Long-pressing a row that is not a correction marker copies its text into the compose
			// field and shows the correction area. For the user's own message the marker is sent
			// too, unless the last sent message already was one.
			String rettifica = getResources().getString(R.string.correction);

			// if not pressed on correction message
			if (!chat_messages.get(position).getText().equals(rettifica)) {

				// put this message on edittext
				mOutEditText.setText(chat_messages.get(position).getText());

				// send EDIT only if is my msg
				if (chat_messages.get(position).isSender()) {

					// check if last message isn't correction before sending
					if (!chat_messages.getLastSentMessage().equals(rettifica))
						sendMessageNew(rettifica);

				}

				if (mCorrectionArea != null)
					mCorrectionArea.setVisibility(View.VISIBLE);

			}

			return true;
		}

	};

	private View.OnLongClickListener long_listener_mic = new View.OnLongClickListener() {

		public boolean onLongClick(View arg0) {

			String rettifica = getResources().getString(R.string.correction);

			// Sends the marker only when something was sent before and it was not already a
			// marker, then records a new phrase. Unlike a tap, this does not check
			// mSpeakButtonClicked.
			if (!chat_messages.getLastSentMessage().equals("")
					&& !chat_messages.getLastSentMessage().equals(rettifica))
				sendMessageNew(rettifica);// send correction to chat WITHOUT
											// verify length edittext, send
											// correction!

			mMessageStarted = true;
			try {
				service.sendEvent(fulljid, "composing");
			} catch (RemoteException e) {
				LogCustom.e(TAG, "sendEvent ERROR: " + e.getMessage());
			}

			// start voice recog
			startVoiceRecognitionActivity();

			return true;
		}
	};

	/**
	 * Used on the hidden-conversation view: it puts the last sent text back for editing and sends
	 * the marker. Returning false leaves the long click unconsumed.
	 */
	private View.OnLongClickListener long_listener_toast = new View.OnLongClickListener() {

		public boolean onLongClick(View arg0) {

			String rettifica = getResources().getString(R.string.correction);

			// se ultimo messaggio mandato NON era rettifica
			if (!chat_messages.getLastSentMessage().equals("")
					&& !chat_messages.getLastSentMessage().equals(rettifica)) {

				// ...put this message on edittext
				mOutEditText.setText(chat_messages.getLastSentMessage());

				// ...send correction msg
				sendMessageNew(rettifica);

				// ...show button
				if (mCorrectionArea != null)
					mCorrectionArea.setVisibility(View.VISIBLE);
			}

			return false;
		}
	};

	/**
	 * The click and recording flags are cleared for any result code, so cancelling also re-enables
	 * the buttons. The results list becomes one string through its toString with the brackets
	 * removed. Example: [hello] gives "hello"; two results [a, b] give "a, b".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case VOICE_RECOGNITION_REQUEST_CODE:
			mSpeakButtonClicked = false;
			RECORDING = false;
			if (resultCode == RESULT_OK) {
				match = data.getExtras().get(RecognizerIntent.EXTRA_RESULTS)
						.toString().replace("[", "").replace("]", "").trim();

				if (mOutEditText != null)
					mOutEditText.setText(match);

				if (questionMark) {
					mOutEditText.append("?");
					questionMark = false;
				}

				// In send mode the result goes out at once, including any appended '?'.
				if (send)
					this.sendMessageNew(mOutEditText.getText().toString());

				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		Intent serverIntent = null;
		switch (item.getItemId()) {
		// Opens settings with a chat flag; changes take effect when onResume reads the preferences
		// again.
		case R.id.settings:
			serverIntent = new Intent(this, SettingsActivity.class)
					.putExtra("chat", true);
			this.startActivity(serverIntent);
			break;
		default:
			success = false;
		}
		return success;
	}

	/**
	 * Rows are built from chat_messages by position, not from the strings the adapter holds; those
	 * strings only set the row count. Every call inflates a new row.
	 */
	public class MyCustomArrayAdapter extends ArrayAdapter<String> {

		public MyCustomArrayAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = getLayoutInflater().inflate(R.layout.row, parent, false);

			TextView label = (TextView) row.findViewById(R.id.text1);
			label.setTypeface(mHelvetica);

			// "small" sets 12 dip and "large" 20 dip; "medium" or any other value keeps the
			// layout's size.
			if (settings.getString(getString(R.string.prefFontsKey), "medium")
					.equals("small"))
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			else if (settings.getString(getString(R.string.prefFontsKey),
					"medium").equals("large"))
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			label.setText(chat_messages.get(position).getText().toUpperCase());

			ProgressBar sending = (ProgressBar) row.findViewById(R.id.sending);
			TextView left = (TextView) row.findViewById(R.id.left);
			TextView right = (TextView) row.findViewById(R.id.right);
			LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			LinearLayout.LayoutParams collapsedParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);

			// Own messages get a red label, the left spacer collapsed to weight 0 and the right
			// spacer at weight 1. The progress bar stays visible until a displayed event marks the
			// message.
			if (chat_messages.get(position).isSender()) {
				label.setBackgroundResource(R.drawable.custom_button_red);
				left.setLayoutParams(collapsedParams);
				right.setLayoutParams(fillParams);

				if (chat_messages.get(position).isDisplayed())
					sending.setVisibility(View.GONE);
				else
					sending.setVisibility(View.VISIBLE);

			} else {
				// Received messages swap the spacers and use a black label. A second text can
				// follow after a blank line: the LIS form in the text profile with LIS on,
				// otherwise the translation when that preference is on.
				left.setLayoutParams(fillParams);
				right.setLayoutParams(collapsedParams);
				label.setBackgroundResource(R.drawable.custom_button_black);
				sending.setVisibility(View.GONE);

				// display LIS answer
				if (Integer.parseInt(settings.getString(getString(R.string.prefProfileKey), "3")) == PROFILE_TEXT
						&& settings.getBoolean(getString(R.string.prefLisKey),
								false) == true
						&& chat_messages.get(position).getLis() != null) {

					label.setText(chat_messages.get(position).getText()
							.toUpperCase()
							+ "\n\n"
							+ chat_messages.get(position).getLis()
									.toUpperCase());

				} else if (settings.getBoolean(
						getString(R.string.prefTranslateKey), false) == true
						&& chat_messages.get(position).getTranslation() != null) {

					label.setText(chat_messages.get(position).getText()
							.toUpperCase()
							+ "\n\n"
							+ chat_messages.get(position).getTranslation()
									.toUpperCase());
				}
			}

			return row;
		}
	}

	/**
	 * Back opens a confirmation. OK always posts statistics, sets exit and finishes; Cancel keeps
	 * the chat open. Returning true stops the default back handling. Back reaches this method only
	 * when dispatchKeyEvent has not used it to undo an abbreviation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Exit")
					.setMessage(R.string.close_conversation)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									new PutStatisticsTask(VoiceChat.this, ""
											+ Preference.getString(
													VoiceChat.this,
													getString(R.string.prefJabberIdKey),
													"user").hashCode(), ""
											+ fulljid.hashCode(),
											durata.toString()).start();
									exit = true;
									finish();
								}
							}).show();
			break;
		default:
			success = super.onKeyDown(keyCode, event);
			break;
		}

		return success;
	}

	/**
	 * When the mood preference is on (default true), codes 1–4 map to a face drawable, whose id is
	 * stored in emotionalTono and shown in the title. Any other value shows whatever id the field
	 * already holds. With the preference off, the face and the mood buttons are hidden.
	 */
	private void setEmotionalTono(int tono) {
		if (settings.getBoolean(getString(R.string.prefTonoKey), true)) {
			switch (tono) {
			case 1:
				emotionalTono = R.drawable.smile_smile_black;
				break;
			case 2:
				emotionalTono = R.drawable.smile_stare_black;
				break;
			case 3:
				emotionalTono = R.drawable.smile_unhappy_black;
				break;
			case 4:
				emotionalTono = R.drawable.smile_angry_black;
				break;
			default:
				break;
			}

			mEmotionalTono.setVisibility(View.VISIBLE);
			mSmile.setVisibility(View.VISIBLE);
			mSmile.setImageResource(emotionalTono);
		} else {
			mSmile.setVisibility(View.GONE);
			mEmotionalTono.setVisibility(View.GONE);
		}
	}

	/**
	 * profileTTS must hold at least three digit characters, or substring or parseInt throws.
	 * Example: "102" gives g=1 (the single-package engine), s=0 (speed 0.8) and p=2 (pitch 0.1 for
	 * that engine, 0.6 for the others). Speech goes to the voice-call stream and flushes anything
	 * still queued.
	 */
	private void ttsSpeak(String message) {

		Integer g = Integer.parseInt(profileTTS.substring(0, 1)), s = Integer
				.parseInt(profileTTS.substring(1, 2)), p = Integer
				.parseInt(profileTTS.substring(2, 3));

		LogCustom.i(TAG, "TTS profile:" + profileTTS + " g:"
				+ g.toString() + " p:" + p.toString() + " s:" + s.toString());

		String engine = "";
		// get TTS engine
		switch (g) {
		// Engine 0 tries one package and then a fallback, showing a toast when neither is
		// installed. Engine 1 names a single package. Any other value leaves engine empty.
		case 0:
			engine = "com.svox.pico";
			if (!isPackageInstalled(engine)) {
				engine = "com.google.android.tts";
				if (!isPackageInstalled(engine)) {
					Toast.makeText(this, "Scarica Pico TTS dal market android",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 1:
			engine = "com.ivona.tts";
			break;
		}

		// get speed - 0 slow - 1 normal - 2 fast
		float speed = 1;
		switch (s) {
		case 0:
			speed = (float) 0.8;
			break;
		case 1:
			speed = 1;
			break;
		case 2:
			speed = (float) 1.2;
			break;
		}

		// get pitch
		float pitch = 1;
		switch (p) {
		case 0:
			// Pitch code 0 gives 100 for engine 1 and 1.2 otherwise; code 1 always gives 1.
			if (g == 1)
				pitch = 100;
			else
				pitch = (float) 1.2;
			break;
		case 1:
			pitch = 1;
			break;
		case 2:
			if (g == 1)
				pitch = (float) 0.1;
			else
				pitch = (float) 0.6;
			break;
		}

		if (speakerphone)
			am.setSpeakerphoneOn(true);
		else
			am.setSpeakerphoneOn(false);

		HashMap<String, String> hashStream = new HashMap<String, String>();
		hashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
				String.valueOf(AudioManager.STREAM_VOICE_CALL));

		// When the engine package is not installed, the text is still spoken with the current
		// engine, without changing pitch or rate.
		if (isPackageInstalled(engine)) {
			mTts.setEngineByPackageName(engine);
			mTts.setPitch(pitch);
			mTts.setSpeechRate(speed);
			mTts.speak(message, TextToSpeech.QUEUE_FLUSH, hashStream);
		} else
			mTts.speak(message, TextToSpeech.QUEUE_FLUSH, hashStream);
	}

	/**
	 * Returns true when getPackageInfo finds the package; an unknown name throws
	 * NameNotFoundException and gives false.
	 */
	boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			PackageInfo pi = pm.getPackageInfo(packagename, 0);
			if (pi != null)
				installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Runs once the engine from onCreate is ready: it sets Italian, turns the speaker on, and
	 * speaks a single space on the voice-call stream. A failure is only logged.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			LogCustom.i(TAG, "TTS inizializzato con successo");
			mTts.setLanguage(Locale.ITALY);
			am.setSpeakerphoneOn(true);

			// speak a blank utterance once the engine is ready
			HashMap<String, String> hashStream = new HashMap<String, String>();
			hashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_VOICE_CALL));
			mTts.speak(" ", TextToSpeech.QUEUE_FLUSH, hashStream);
		} else if (status == TextToSpeech.ERROR) {
			LogCustom.e(TAG, "errore di inizializzazione TTS");
		}

	}

	/**
	 * When the preference is on and the lowercased last word is a key of abbreviazioni.lista,
	 * replaces that word with its value. A trailing space is removed for the lookup and added back
	 * afterwards. Example: for "go wd ", lastWord is "wd"; if lista maps "wd" to V, the field
	 * becomes "go " + V + " " and the cursor moves to the end.
	 */
	private void checkAbbreviazioni() {
		LogCustom.d(TAG, "checkAbbreviazioni");
		if(Preference.getBoolean(this, getString(R.string.prefAbbreviationsKey), false)) {
			String testo = mOutEditText.getText().toString();
			if(testo.length() > 0 && !testo.equals(" ")) {
				boolean lastIsSpace = (testo.substring(testo.length() - 1)).equals(" ");
				if(lastIsSpace)
					testo = testo.substring(0, testo.length() - 1);
				lastWord = testo.substring(testo.lastIndexOf(" ") + 1);
				String abbreviazione = abbreviazioni.lista.get(lastWord.toLowerCase());
				LogCustom.d(TAG, "lastWord:"+lastWord.toLowerCase()+"|abbrev:"+abbreviazione);
				if(abbreviazione != null) {
					// lastIndexOf cuts the text at the word's last occurrence, which is the word
					// just typed because nothing follows it.
					testo = testo.substring(0, testo.lastIndexOf(lastWord)) + abbreviazione;
					if(lastIsSpace)
						testo += " ";
					// sostituzione brackets setText so the watcher skips its check.
					// lastIsAbbreviazione is set only after setText, because the watcher clears
					// it.
					sostituzione = true;
					mOutEditText.setText(testo);
					sostituzione = false;
					mOutEditText.setSelection(testo.length());
					
					lastAbbreviazione = abbreviazione;
					lastIsAbbreviazione = true;
				}
			}
		}
	}
	
	/**
	 * With abbreviations on, a back key right after a replacement swaps the last occurrence of the
	 * abbreviation back to the typed word, adds a space, and consumes the event so the exit dialog
	 * does not open. The rewrite clears lastIsAbbreviazione through the watcher, so later back
	 * events go on to onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		LogCustom.d(TAG, "dispatchKeyEvent");
		if(Preference.getBoolean(this, getString(R.string.prefAbbreviationsKey), false)) {
			String testo = mOutEditText.getText().toString();
			if(testo.length() > 0 && !testo.equals(" ")) {
				if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && lastIsAbbreviazione) {
					testo = testo.substring(0, testo.lastIndexOf(lastAbbreviazione)) + lastWord;
					testo += " ";
					sostituzione = true;
					mOutEditText.setText(testo);
					sostituzione = false;
					mOutEditText.setSelection(testo.length());
					return true;
				}
			}
		}
		LogCustom.i("key pressed", String.valueOf(event.getKeyCode()));
		return super.dispatchKeyEvent(event);
	}
}
