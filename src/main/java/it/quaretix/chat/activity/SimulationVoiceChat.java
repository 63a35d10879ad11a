/*
 * Runs a scripted tutorial chat. A delayed-message handler posts canned incoming lines, recolours
 * the buttons, steps through the emotional tone icons, opens and closes the options menu, and
 * finally closes the screen. Meanwhile the user can type, dictate through an external recorder
 * activity, and send messages, which are only added locally and marked displayed. Incoming text
 * goes through printMessage, which either shows it at once or hands it to a translation or LIS
 * worker whose result returns through translationReceiver or lisReceiver. The handler, the
 * receivers and the UI callbacks share chat_messages, the list adapter, the profile flags,
 * RECORDING, ACTIVITY_FOREGROUND and exit, and onResume must run setupPreferences before
 * setupLayout.
 */
package it.quaretix.chat.activity;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
 * Implements OnInitListener so the TextToSpeech built in onCreate reports its readiness to onInit;
 * until then ttsSpeak stays silent.
 */
public class SimulationVoiceChat extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * These values match the integer parsed from the profile preference string; its default "3"
	 * selects PROFILE_MIX.
	 */
	public static final int PROFILE_VOICE 	= 1;
	public static final int PROFILE_TEXT 	= 2;
	public static final int PROFILE_MIX 	= 3;

	/**
	 * Serves only to clear the compose field after a send, by setting its length to zero and
	 * setting it as the field's text.
	 */
	private StringBuffer mOutStringBuffer;

	// Layout Views
	private EditText mOutEditText;
	private LinearLayout mLayoutMixed;
	private LinearLayout mLayoutText;
	private LinearLayout mLayoutVoice;
	private LinearLayout mCorrectionArea;
	private LinearLayout mEmotionalTono;
	private ImageButton mSpeakButton;
	private Button mSpeakButtonA;
	private Button mSpeakButtonD;
	private ImageButton mSendButton;
	private ImageButton mAttachmentButton;
	private ImageButton mDisconnectButton;
	private ListView mConversationView;
	
	private TextView mTitle;
	private TextView mConversationHiddenView;
	private ImageView mSmile;

	/**
	 * Bluetooth SCO is started on this in onCreate and stopped in onDestroy, and ttsSpeak and
	 * onInit switch the speakerphone through it.
	 */
	private AudioManager am;

	/**
	 * A shared endless pulse: semaforoRosso, semaforoGrigio, semaforoMic and semaforoTel start it
	 * on buttons, and semaforoVerde clears it.
	 */
	private Animation animationSemaforo;
	/**
	 * Each add to this list is paired with an add to mConversationArrayAdapter, so adapter
	 * position N and list index N name the same message; getView reads its text and flags from
	 * here by position.
	 */
	private ChatList chat_messages;
	private ArrayAdapter<String> mConversationArrayAdapter;

	/**
	 * Compared, ignoring case, with the jid extra of each incoming message broadcast.
	 */
	private String jid;
	private String fulljid;
	private String nameCaller;
	private String numCaller;

	/**
	 * Keeps a second tap from launching the recorder twice; onActivityResult or a failed launch
	 * clears it.
	 */
	private boolean mSpeakButtonClicked;

	/**
	 * A long press on a list item copies its text into the compose field and shows the correction
	 * area; long presses on a correction marker itself are ignored, and returning true consumes
	 * the event.
	 */
	private AdapterView.OnItemLongClickListener long_listener_msg = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			String rettifica = getResources().getString(R.string.correction);
			// se è un messaggio di rettifica lo ignoro
			if(!chat_messages.get(position).getText().equals(rettifica)){
				// preparo il messaggio per le rettifiche
				mOutEditText.setText(chat_messages.get(position).getText());
				// A correction marker goes out only for the user's own messages, and only if the
				// last sent message is not already a marker, so two markers are never sent in a
				// row.
				if(chat_messages.get(position).isSender() && !chat_messages.getLastSentMessage().equals(rettifica) ){
					// invio il messaggio di rettifica
					sendMessageNew(rettifica);
				}
				if(mCorrectionArea != null)
					mCorrectionArea.setVisibility(View.VISIBLE);
			}
			return true;
		}
	};

	/**
	 * A long press on a mic button sends a correction marker (unless nothing was sent yet or the
	 * last message already was one) and then starts dictation, without the mSpeakButtonClicked
	 * guard the plain click uses.
	 */
	private View.OnLongClickListener long_listener_mic = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			String rettifica = getResources().getString(R.string.correction);
			if (!chat_messages.getLastSentMessage().equals("") && !chat_messages.getLastSentMessage().equals(rettifica)){
				sendMessageNew(rettifica);
			}
			mMessageStarted = true;	
			startVoiceRecognitionActivity();
			return true;
		}
	};

	/**
	 * Attached to the placeholder text shown when the list is hidden; it refills the field with
	 * the last sent message, since no list item can be pressed. Returning false leaves the long
	 * click unconsumed.
	 */
	private View.OnLongClickListener long_listener_toast = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			String rettifica = getResources().getString(R.string.correction);
			if (!chat_messages.getLastSentMessage().equals("") && !chat_messages.getLastSentMessage().equals(rettifica)){
				// preparo il messaggio per le rettifiche
				mOutEditText.setText(chat_messages.getLastSentMessage());
				// invio il messaggio di rettifica
				sendMessageNew(rettifica);
				if(mCorrectionArea != null)
					mCorrectionArea.setVisibility(View.VISIBLE);
			}
			return false;
		}
	};

	public Typeface mHelvetica;
	private View vista = null;

	private boolean questionMark = false;
    /**
     * Three digits read one by one in ttsSpeak as engine, speed and pitch codes; each message
     * broadcast replaces it with its "TTS" extra. With "111", engine 1, speed 1.0 and pitch 1.0
     * are chosen.
     */
    private String profileTTS = "111";
	/**
	 * Holds first the tone index (1 to 4) from the broadcast; setEmotionalTono then overwrites it
	 * with a drawable resource id.
	 */
	private int emotionalTono = 2;
	private TextToSpeech mTts;
	private boolean mTts_init = false;
	/**
	 * True while the recorder activity is out; it keeps TTS and background alerts from firing
	 * during dictation.
	 */
	private boolean RECORDING = false;
	private boolean tts = false;
	private boolean speakerphone = true;
	private boolean nbests = false;
	private boolean send = false;
	private boolean translate = false;
	private boolean conversation = true;
	private boolean exit = false;
	/**
	 * Set in onResume and cleared in onPause; the tutorial handler pauses and counts time while it
	 * is false.
	 */
	private boolean ACTIVITY_FOREGROUND = false;
	private boolean mMessageStarted = false;

	private ServiceConnection callConnectService = null;
	private Intent aimConServ;
	private boolean ANSWER_FLAG = false;

	private XMPPConnectionServiceCall service;

	public BroadcastReceiver emotionalTonoReceiver;
	public BroadcastReceiver messageReceiver;
	public BroadcastReceiver eventReceiver;
	/**
	 * Of the receivers, only lisReceiver and translationReceiver are registered, in bindToService,
	 * and unregisterReceiver in unbindFromService removes them.
	 */
	public BroadcastReceiver lisReceiver;
	public BroadcastReceiver translationReceiver;
	public BroadcastReceiver callEndReceiver;

	// Intent request codes
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	/**
	 * onActivityResult uses these two codes to tell recorder results from contact picks.
	 */
	private static final int PICK_CONTACT_REQUEST_CODE = 1111;

	// Debugging
	private static final String TAG = "VoiceChat";
	private SharedPreferences settings;
	private GestureOverlayView gestures;
	private GestureLibrary gLib;

	private String match;

	/**
	 * Post-incremented for each sent message, giving ids "test0", "test1" and so on, which
	 * setDisplayed later looks up.
	 */
	private int simulIdMessage = 0;
	private Abbreviazioni abbreviazioni = new Abbreviazioni();
	/**
	 * lastWord and lastAbbreviazione hold the word and the expansion from the latest replacement
	 * so dispatchKeyEvent can undo it.
	 */
	private String lastWord;
	private String lastAbbreviazione;
	/**
	 * sostituzione is true only around programmatic setText calls, so afterTextChanged does not
	 * run the abbreviation check on text the code itself wrote.
	 */
	private boolean lastIsAbbreviazione = false, sostituzione = false;
	/**
	 * Started in onCreate to time the session.
	 */
	private Cronometro durata;
	
	/**
	 * Counts 5-second handler ticks spent in the background; at 20 (about 100 seconds) the handler
	 * finishes the activity.
	 */
	int count_in_background = 0;		// conteggio tempo in background
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so a recreated activity resumes the
	 * tutorial at the same step.
	 */
	int tutorial_step = 1;  			// contiene il numero del passo di tutorial da eseguire (crea sempre un nuovo messaggio o apre il menu )
	String TUTORIAL_STEP = "tutorial_step";
	Handler myHandler = new TimeoutHandler(); // handler utilizzato per ritardare i messaggi di tutorial
	/**
	 * Carries only the first tutorial step; TimeoutHandler has its own m field, which shadows this
	 * one for every later step.
	 */
	Message m = new Message(); // handler message

	/**
	 * Sets the window flags before the layout is inflated, so the screen turns on, shows over the
	 * lock screen and stays on for the whole tutorial.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Imposto la finestra
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		LogCustom.e(TAG, "+++ ON CREATE +++");

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Routes voice-call audio to a Bluetooth headset when one is connected; onDestroy stops
		// it.
		am.startBluetoothSco();

		durata = new Cronometro();
		durata.avanza();

		setContentView(R.layout.main_chat);

		ANSWER_FLAG = this.getIntent().getBooleanExtra("answer", false);
		
		// bindToService reads aimConServ, so the intent must exist before the call below.
		aimConServ = new Intent(this, XMPPConnectionService.class);
		bindToService(); // viene effettuato il bind per ricevere messaggi da altri jid

		// Initialisation is asynchronous: onInit sets mTts_init, and until then ttsSpeak does
		// nothing.
		mTts = new TextToSpeech(SimulationVoiceChat.this,this); // inizializzo la TTS

		// configura le varie aree definite dai layout
		setupChat();
		
		// Restores the list kept by onRetainNonConfigurationInstance after a configuration change
		// and re-adds each text to the new adapter that setupChat just built. Null, as on a first
		// start, yields a new empty list.
		chat_messages = (ChatList) getLastNonConfigurationInstance();

		if(chat_messages != null && chat_messages.size() > 0){
			for(ChatMessage m : chat_messages){
				mConversationArrayAdapter.add(m.getText());	
			}	
		}
		else
			chat_messages = new ChatList();

		// gestione animazioni
		animationSemaforo = new AlphaAnimation(1.0f,0.6f);
		// Fades from full to 60% opacity in 500 ms and back again, repeating forever.
		animationSemaforo.setDuration(500);
		animationSemaforo.setInterpolator(new LinearInterpolator());
		animationSemaforo.setRepeatCount(Animation.INFINITE);
		animationSemaforo.setRepeatMode(Animation.REVERSE);
		
		// With a saved state the first message carries the saved step instead of 1, and the
		// tutorial starts one second later.
		if (savedInstanceState!= null)
			tutorial_step = savedInstanceState.getInt(TUTORIAL_STEP);
		m.arg1 = tutorial_step;
		myHandler.sendMessageDelayed(m, 1000);
	}

	/**
	 * Preferences and layout are reloaded on every resume, so changes made in SettingsActivity
	 * take effect on return; invalidateViews redraws rows with any new font size.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogCustom.e(TAG, "+ ON RESUME +");
		ACTIVITY_FOREGROUND = true;
		setupPreferences();
		setupLayout();
		mConversationView.invalidateViews();
		// With the list hidden, a placeholder view takes its place and messages are also shown as
		// toasts.
		if(conversation){
			mConversationView.setVisibility(View.VISIBLE);
			mConversationHiddenView.setVisibility(View.GONE);
		}else{
			mConversationView.setVisibility(View.GONE);
			mConversationHiddenView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops any speech in progress when the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogCustom.e(TAG, "- ON PAUSE -");
		if (mTts != null) {
			if (mTts.isSpeaking()) {
				mTts.stop();
			}
		}
		ACTIVITY_FOREGROUND = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(TUTORIAL_STEP, tutorial_step);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Hands chat_messages to the next instance across a configuration change; onCreate rebuilds
	 * the adapter from it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return chat_messages;
	}

	/**
	 * Clearing the handler's queue stops any pending tutorial step. A dead or failing service is
	 * handled by calling the connection's own disconnect callback, which sets service to null
	 * before unbinding.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogCustom.e(TAG, "--- ON DESTROY ---");
		myHandler.removeCallbacksAndMessages(null);
		try{
			am.stopBluetoothSco();

			// imposto il profilo dell'utente con lo stato online
			if (service != null && service.isLoggedIn()) {
				service.setStatus(null, "available", "available");
			}


		} catch (DeadObjectException e) {
			callConnectService.onServiceDisconnected(null);
		} catch (RemoteException e) {
			callConnectService.onServiceDisconnected(null);
		}

		// Unbinding comes before the TTS is shut down and released.
		unbindFromService();

		// Stop the TTS and release its resources if they were created
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
	}

	/**
	 * Legge le preferenze condivise per il profilo selezionato
	 * (traduzione, TTS, vivavoce, nbest, invio immediato, conversazione).
	 */
	private void setupPreferences() {

		// Get the default shared preferences.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Besides the flags, this finds the three profile layouts and hides them all; setupLayout
        // depends on these fields and shows one of them, so this method must run first.
        mLayoutMixed = (LinearLayout) findViewById(R.id.main_mix);
        mLayoutText = (LinearLayout) findViewById(R.id.main_text);
        mLayoutVoice = (LinearLayout) findViewById(R.id.main_voice);

        mLayoutMixed.setVisibility(LinearLayout.GONE);
        mLayoutText.setVisibility(LinearLayout.GONE);
        mLayoutVoice.setVisibility(LinearLayout.GONE);

		translate 	= settings.getBoolean(getString(R.string.prefTranslateKey), false);

        // A non-numeric profile string throws NumberFormatException, and a number outside 1 to 3
        // matches no case, leaving the flags as they were. For "1", send is always true, so
        // dictated text is sent without editing.
        switch ( Integer.parseInt(settings.getString(this.getString(R.string.prefProfileKey), "3")) )
        {
            case PROFILE_VOICE:

                this.tts 			= settings.getBoolean(this.getString(R.string.prefVoiceTTSKey), true);
                this.speakerphone 	= settings.getBoolean(this.getString(R.string.prefVoiceTTSSpeakerphoneKey), true);
                this.nbests 		= settings.getBoolean(this.getString(R.string.prefVoiceNbestKey), false);
                this.conversation	= settings.getBoolean(this.getString(R.string.prefVoiceConversationKey), false);
                this.send 			= true;

                break;

            case PROFILE_TEXT:

            	// The text profile forces the list visible and turns TTS and auto-send off,
            	// leaving speakerphone and nbests unchanged.
            	this.conversation	= true;
	            this.tts 			= false;
	            this.send 			= false;

                break;

            case PROFILE_MIX:

                this.tts 			= settings.getBoolean(this.getString(R.string.prefMixedTTSKey), false);
                this.speakerphone 	= settings.getBoolean(this.getString(R.string.prefMixedTTSSpeakerphoneKey), true);
                this.nbests         = settings.getBoolean(this.getString(R.string.prefMixedNbestKey), true);
                this.send 			= settings.getBoolean(this.getString(R.string.prefMixedSendKey), false);
                this.conversation	= settings.getBoolean(this.getString(R.string.prefMixedConversationKey), true);

                break;
        }
	}

	/**
	 * Reads the jid and fulljid extras; the name shown for the other side is a tutorial string,
	 * not a contact. numCaller is the user part of fulljid, as parsed by Smack's
	 * StringUtils.parseName.
	 */
	private void setupChat() {
		LogCustom.i(TAG, "setupChat()");

		mHelvetica = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueLTStd-BdCn.otf");

		jid = getIntent().getStringExtra("jid");
		fulljid = getIntent().getStringExtra("fulljid");
		numCaller = StringUtils.parseName(fulljid);
		
		nameCaller = getString(R.string.tutorial_test);

		mCorrectionArea = (LinearLayout) findViewById(R.id.correction_area);

		// The adapter's rows are drawn from chat_messages by position, not from the strings added
		// to the adapter.
		mConversationArrayAdapter = new MyCustomArrayAdapter(this,R.layout.row, R.id.text1);

		mConversationView = (ListView) findViewById(R.id.conversation_list);
		mConversationView.setAdapter(mConversationArrayAdapter);
		mConversationView.setOnItemLongClickListener(long_listener_msg);

		mConversationHiddenView = (TextView) findViewById(R.id.conversation_hidden);
		mConversationHiddenView.setOnLongClickListener(long_listener_toast);
		
		mOutStringBuffer = new StringBuffer("");

		mTitle = (TextView) findViewById(R.id.title_right_text);
		mTitle.setText(getString(R.string.tutorial_test).toUpperCase());

		mSmile = (ImageView) findViewById(R.id.title_smile);
	}

	/**
	 * Shows the layout for the current profile and wires its controls. If the profile matches no
	 * case, vista keeps its previous value. Views are looked up inside vista, and some layouts
	 * lack some of them, hence the null checks.
	 */
	private void setupLayout() {
		LogCustom.i(TAG, "setupLayout()");

		// Get the default shared preferences.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mLayoutMixed.setVisibility(LinearLayout.GONE);
		mLayoutText.setVisibility(LinearLayout.GONE);
		mLayoutVoice.setVisibility(LinearLayout.GONE);

		switch (Integer.parseInt( settings.getString(this.getString(R.string.prefProfileKey), "3")) )
		{
			case PROFILE_VOICE:
				vista = mLayoutVoice;
				mLayoutVoice.setVisibility(LinearLayout.VISIBLE);
	
	
				break;
	
			case PROFILE_TEXT:
				vista = mLayoutText;
				mLayoutText.setVisibility(LinearLayout.VISIBLE);
				conversation = true;
	
				break;
	
			case PROFILE_MIX:
				vista = mLayoutMixed;
				mLayoutMixed.setVisibility(LinearLayout.VISIBLE);
	
				break;
	
		}    

		// Initialize the compose field with a listener for the return key
		mOutEditText = (EditText) vista.findViewById(R.id.edit_text_out);
		if(mOutEditText != null){
			mOutEditText.setOnEditorActionListener(mWriteListener);
			mOutEditText.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void afterTextChanged(Editable s) {
					// mMessageStarted records that the user has begun composing; a send clears it.
					if(!mMessageStarted && !s.toString().equals("")){
						mMessageStarted = true;
					}
					// A trailing space ends a word, which triggers the abbreviation check. Any
					// change ends the chance to undo the last replacement; the replacement and
					// its undo set the text themselves and are not checked again.
					lastIsAbbreviazione = false;
					if(!sostituzione && s.toString().length() > 0 && s.toString().substring(s.toString().length()-1).equals(" ")){
						LogCustom.d(TAG, "mOutEditText:"+mOutEditText.getText().toString()+"|editable:"+s.toString()+"|");
						checkAbbreviazioni();
					}
				}
			});
		}
		// Setting exit first stops the tutorial handler from running another step while the
		// activity finishes.
		mDisconnectButton = (ImageButton)findViewById(R.id.buttonDisconnect);
		mDisconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				exit = true;
				finish();
			}
		});
		mAttachmentButton = (ImageButton)findViewById(R.id.ibAllegati);
		mAttachmentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				showAttachmentsDialog();
			}
		});
		// Initialize the send button with a listener that for click events
		mSendButton = (ImageButton) vista.findViewById(R.id.button_send);
		// The abbreviation check runs first, so a final word typed without a trailing space is
		// still expanded before the text is read and sent.
		if(mSendButton != null){
			mSendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkAbbreviazioni();
					TextView view = (TextView) vista.findViewById(R.id.edit_text_out);
					String message = view.getText().toString();
					sendMessageNew(message);
				}
			});
		}

		// Initialize the speak button with a listener that for click events
		mSpeakButton = (ImageButton) vista.findViewById(R.id.button_speak);
		// The guard lets only one recorder launch through until onActivityResult or a failed
		// launch clears mSpeakButtonClicked.
		if(mSpeakButton != null){
			mSpeakButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!mSpeakButtonClicked){	
						mSpeakButtonClicked = true;
						mMessageStarted = true;
						startVoiceRecognitionActivity();
					}
				}
			});
		}
		if(mSpeakButton != null) mSpeakButton.setOnLongClickListener(long_listener_mic);

		// Initialize the speak button with a listener that for click events
		mSpeakButtonA = (Button) findViewById(R.id.button_speak_affermazione);
		if(mSpeakButtonA != null){
			mSpeakButtonA.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!mSpeakButtonClicked){	
						mSpeakButtonClicked = true;
						mMessageStarted = true;
						startVoiceRecognitionActivity();
					}
				}
			});
		}
		if(mSpeakButtonA != null) mSpeakButtonA.setOnLongClickListener(long_listener_mic);
		
		// Initialize the speak button with a listener that for click events
		mSpeakButtonD = (Button) findViewById(R.id.button_speak_domanda);
		// The question button also sets questionMark, so onActivityResult appends "?" to the
		// recognised text.
		if(mSpeakButtonD != null){
			mSpeakButtonD.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!mSpeakButtonClicked){	
						mSpeakButtonClicked = true;
						mMessageStarted = true;
						questionMark = true;
						startVoiceRecognitionActivity();
					}
				}
			});
		}
		if(mSpeakButtonD != null) mSpeakButtonD.setOnLongClickListener(long_listener_mic);
		
		mEmotionalTono = (LinearLayout) findViewById(R.id.emotional_tono);
		// Each tone button stores its index through setEmoPressed.
		findViewById(R.id.emo_1).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setEmoPressed(1);
			}
		});
		findViewById(R.id.emo_2).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setEmoPressed(2);
			}
		});
		findViewById(R.id.emo_3).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setEmoPressed(3);
			}
		});
		findViewById(R.id.emo_4).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setEmoPressed(4);
			}
		});
	}
	
    /**
     * Turns all four tone buttons off, then lights the chosen one; a value outside 1 to 4 leaves
     * all off but is still stored under "EmoKey".
     */
    private void setEmoPressed(int emopressed){
	    ImageButton mEmo1 = (ImageButton) findViewById(R.id.emo_1);
	    ImageButton mEmo2 = (ImageButton) findViewById(R.id.emo_2);
	    ImageButton mEmo3 = (ImageButton) findViewById(R.id.emo_3);
	    ImageButton mEmo4 = (ImageButton) findViewById(R.id.emo_4);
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
	    }
	    Preference.set(this, "EmoKey", emopressed);
	}

	/**
	 * Launches the recorder activity by class name with the n-best, decoder URL, app name and
	 * silence extras; its result comes back to onActivityResult under
	 * VOICE_RECOGNITION_REQUEST_CODE. Any exception, including a missing package version, is
	 * caught and resets the guards.
	 */
	private void startVoiceRecognitionActivity() {
		try {
			Intent intent = new Intent();
			intent.setClassName(getBaseContext(), "it.quaretix.transcription.Recorder");
			intent.putExtra("show-nbest-dialog", 		nbests);
			intent.putExtra("decoder-url", 			    settings.getString(getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_nuvola)));
			// The app name is joined to this package's version name with a hyphen.
			intent.putExtra("app-name", 				getString(R.string.app_name) + "-" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			// The silence limit is stored as a string (default "1000"). A non-numeric value
			// throws, and the catch below logs it and frees the speak buttons, so the recorder
			// is not started.
			intent.putExtra(Quaretix85Recognizer.EXTRA_MAX_SILENCE, 		Integer.parseInt(settings.getString(getString(R.string.prefSilenceKey), "1000")));
			// Any speech in progress is stopped before recording starts.
			if (mTts != null) {
				if (mTts.isSpeaking()) {
					mTts.stop();
				}
			}
			// Set just before the launch, so incoming messages arriving during dictation are
			// neither spoken nor alerted in the background.
			RECORDING = true;
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		} catch (Exception e) {
			LogCustom.e(TAG, "VoiceRecognition Exception: " + e.getMessage());
			mSpeakButtonClicked = false;
			RECORDING = false;
		}      
	}

	/**
	 * Posts a vibrating notification under the fixed id 9876, so a newer alert takes the place of
	 * an older one, then shows the same custom toast as incomingToast.
	 */
	private void backgroundToast(String message){
		//initiating notification
		NotificationManager nm =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notif=new Notification();
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults = Notification.DEFAULT_VIBRATE;

		nm.notify(9876, notif);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_in,(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	/**
	 * incomingToast and outcomingToast differ only in the layout they inflate, custom_toast_in or
	 * custom_toast_out.
	 */
	private void incomingToast(String message){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_in,(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void outcomingToast(String message){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_out,(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Green means ready: the pulse is cleared and every existing button turns green; each one is
	 * null-checked because only some layouts have it.
	 */
	private void semaforoVerde(){
		if(mSendButton != null){
			mSendButton.clearAnimation();
			mSendButton.setBackgroundResource(R.drawable.custom_button_green);
		}
		if(mSpeakButton != null){
			mSpeakButton.clearAnimation();
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_green);
		}
		if(mSpeakButtonA != null){
			mSpeakButtonA.clearAnimation();
			mSpeakButtonA.setBackgroundResource(R.drawable.custom_button_green);
		}
		if(mSpeakButtonD != null){
			mSpeakButtonD.clearAnimation();
			mSpeakButtonD.setBackgroundResource(R.drawable.custom_button_green);
		}
	}

	/**
	 * Red pulsing is shown on a "composing" event and at tutorial step 3.
	 */
	private void semaforoRosso(){
		if(mSendButton != null){
			mSendButton.setBackgroundResource(R.drawable.custom_button_red);
			mSendButton.startAnimation(animationSemaforo);
		}
		if(mSpeakButton != null){
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_red);
			mSpeakButton.startAnimation(animationSemaforo);
		}
		if(mSpeakButtonA != null){
			mSpeakButtonA.setBackgroundResource(R.drawable.custom_button_red);
			mSpeakButtonA.startAnimation(animationSemaforo);
		}
		if(mSpeakButtonD != null){
			mSpeakButtonD.setBackgroundResource(R.drawable.custom_button_red);
			mSpeakButtonD.startAnimation(animationSemaforo);
		}
	}

	/**
	 * Grey pulsing is shown when the bound service reports it is not logged in.
	 */
	private void semaforoGrigio(){
		if(mSendButton != null){
			mSendButton.setBackgroundResource(R.drawable.custom_button_grey);
			mSendButton.startAnimation(animationSemaforo);
		}
		if(mSpeakButton != null){
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_grey);
			mSpeakButton.startAnimation(animationSemaforo);
		}
		if(mSpeakButtonA != null){
			mSpeakButtonA.setBackgroundResource(R.drawable.custom_button_grey);
			mSpeakButtonA.startAnimation(animationSemaforo);
		}
		if(mSpeakButtonD != null){
			mSpeakButtonD.setBackgroundResource(R.drawable.custom_button_grey);
			mSpeakButtonD.startAnimation(animationSemaforo);
		}
	}
	
	/**
	 * Only the mic buttons pulse green, hinting that the user can dictate.
	 */
	private void semaforoMic(){
		if(mSpeakButton != null){
			mSpeakButton.setBackgroundResource(R.drawable.custom_button_green);
			mSpeakButton.startAnimation(animationSemaforo);
		}
		if(mSpeakButtonA != null){
			mSpeakButtonA.setBackgroundResource(R.drawable.custom_button_green);
			mSpeakButtonA.startAnimation(animationSemaforo);
		}
		if(mSpeakButtonD != null){
			mSpeakButtonD.setBackgroundResource(R.drawable.custom_button_green);
			mSpeakButtonD.startAnimation(animationSemaforo);
		}
	}
	
	/**
	 * Only the disconnect button pulses red, at the last tutorial step before the closing timeout.
	 */
	private void semaforoTel(){
		if(mDisconnectButton != null){
			mDisconnectButton.setBackgroundResource(R.drawable.custom_button_red);
			mDisconnectButton.startAnimation(animationSemaforo);
		}
	}


	/**
	 * Creates the service connection once, builds the receivers, registers lisReceiver and
	 * translationReceiver, and binds with BIND_AUTO_CREATE. The connection callback later fills
	 * the service field.
	 */
	private void bindToService(){
		if(callConnectService == null){
			callConnectService = new ServiceConnection(){

				public void onServiceConnected(ComponentName name,IBinder binder) {
					// asInterface wraps the binder in the AIDL proxy; the login state decides
					// between grey and green buttons.
					service = XMPPConnectionServiceCall.Stub.asInterface(binder);
					try {
						if (!service.isLoggedIn())
							semaforoGrigio();
						else{
							semaforoVerde();
						}
					}catch (RemoteException e) {
						e.printStackTrace();
					}	
				}

				public void onServiceDisconnected(
						ComponentName name) {
					service = null;
				}

			};
		}

		// Riceve i messaggi dal servizio di chat per gli altri jid
		messageReceiver = new BroadcastReceiver() {

			// The message is shown whatever its sender; when its jid matches this chat,
			// abortBroadcast stops an ordered broadcast from reaching lower-priority receivers.
			public void onReceive(Context context, Intent intent) {			
				// Each incoming message brings its own TTS profile, which ttsSpeak uses for the
				// next utterance.
				profileTTS 	= intent.getStringExtra("TTS");			  	
				String inJid = intent.getStringExtra("jid");
				String message = intent.getStringExtra("message");
				printMessage(message);				
				LogCustom.i(TAG,"inJid="+inJid+" jid="+jid);
				if(jid != null && inJid != null){
					if(jid.equalsIgnoreCase(inJid))
						messageReceiver.abortBroadcast();
					semaforoVerde();
				}
				else LogCustom.e(TAG, "ERRORE: jid o inJid Errati");	 			  	
			}	
		};
		
		eventReceiver = new BroadcastReceiver() {

			// "composing" turns the buttons red; "displayed" marks the message with that id as
			// seen and redraws the list so its sending spinner hides.
			public void onReceive(Context context, Intent intent) {				  	
				String event = intent.getStringExtra("event");
				if(event.equals("composing")){
					semaforoRosso();
				}
				else if(event.equals("displayed")){
					String message_id = intent.getStringExtra("message_id");
					LogCustom.i(TAG,"DISPLAYED msgID:"+message_id+" presente:"+chat_messages.isPresentId(message_id));
					chat_messages.setDisplayed(message_id);
					mConversationArrayAdapter.notifyDataSetChanged();
				}
			}			
		};
		
		emotionalTonoReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// Stores the raw index, which setEmotionalTono then maps to a drawable id.
				emotionalTono = intent.getExtras().getInt("EMOTIONAL_TONO");
				setEmotionalTono(emotionalTono);
			}
		};

		translationReceiver = new BroadcastReceiver() {

			// When LIS is also on, the translation goes on to a LisTask whose result arrives
			// through lisReceiver; otherwise the original text and its translation are stored, and
			// the translation is listed, spoken and alerted.
			public void onReceive(Context context, Intent intent) {
				String message = intent.getExtras().getString("TEXT");
				String translation = intent.getExtras().getString("TRANSLATEDTEXT");
				
		  	  	if (settings.getBoolean(getString(R.string.prefLisKey), false)){
				    LisTask lt = new LisTask(SimulationVoiceChat.this,translation);
				    lt.start();
			  	}else{
					ChatMessage cm = new ChatMessage("", message, "", translation, false);	     
					chat_messages.add(cm);
					mConversationArrayAdapter.add(translation);
			  	    // Speech skips everything up to the first colon; without a colon indexOf gives
			  	    // -1, so the whole string is spoken. For "Bot: ciao", " ciao" is spoken.
			  	    if(tts && !RECORDING) ttsSpeak(translation.substring(translation.indexOf(":")+1));
					if(!ACTIVITY_FOREGROUND && !RECORDING) backgroundToast(nameCaller+": "+translation);
					if(ACTIVITY_FOREGROUND && !conversation) {
						incomingToast(nameCaller+": "+translation);
						incomingToast(nameCaller+": "+translation);
					}
			  	}
			}		
		};
		
		lisReceiver = new BroadcastReceiver() {

			// Stores the text with its LIS rendering; getView shows the LIS part only in the text
			// profile.
			public void onReceive(Context context, Intent intent) {
				String message = intent.getExtras().getString("TEXT");
				String lis     = intent.getExtras().getString("LIS");
				ChatMessage cm = new ChatMessage("", message, lis, false);	     
				chat_messages.add(cm);
				mConversationArrayAdapter.add(message);				
		  	    if(tts && !RECORDING) ttsSpeak(message.substring(message.indexOf(":")+1));
				if(!ACTIVITY_FOREGROUND && !RECORDING) backgroundToast(nameCaller+": "+message);
				if(ACTIVITY_FOREGROUND && !conversation) {
					incomingToast(nameCaller+": "+message);
					incomingToast(nameCaller+": "+message);
				}
				semaforoVerde();		
			}		
		};
		
		// registro il received lis all'interno della classe
		registerReceiver(lisReceiver, new IntentFilter("it.quaretix.android.androidim.LIS"));
		registerReceiver(translationReceiver, new IntentFilter("it.quaretix.android.androidim.Translate"));
		bindService(aimConServ, callConnectService, Context.BIND_AUTO_CREATE);
	}

	private void unbindFromService(){
		// Pairs with the receiver registrations and the bind made in bindToService.
		if(callConnectService != null){
			unregisterReceiver(lisReceiver);
			unregisterReceiver(translationReceiver);
			unbindService(callConnectService);
		}
	}

	/**
	 * Translation takes priority over LIS; with neither on, the message is listed and spoken, an
	 * alert is raised, and the buttons turn green at once. The other two paths do this work when
	 * their result broadcast arrives.
	 */
	private void printMessage(String message){
	    if (settings.getBoolean(getString(R.string.prefTranslateKey), false)){
		  	  TranslateThread tt = new TranslateThread(SimulationVoiceChat.this,message);
		  	  tt.start();
		  }else if (settings.getBoolean(getString(R.string.prefLisKey), false)){
		  	  LisTask lt = new LisTask(SimulationVoiceChat.this,message);
		  	  lt.start();
		  }else{
	        ChatMessage cm = new ChatMessage("", message, false);	     
			chat_messages.add(cm);
			mConversationArrayAdapter.add(message);
		  	if(tts && !RECORDING) ttsSpeak(message.substring(message.indexOf(":")+1));
			// In the background and not recording, a notification with a toast alerts the user; in
			// the foreground with the list hidden, a toast shows the text instead.
			if(!ACTIVITY_FOREGROUND && !RECORDING) backgroundToast(nameCaller+": "+message);
			if(ACTIVITY_FOREGROUND && !conversation) {
				incomingToast(nameCaller+": "+message);
				incomingToast(nameCaller+": "+message);
			}
			semaforoVerde();
		}
	}
	
	/**
	 * aggiunge il messaggio inviato alla conversazione simulata e lo segna come visualizzato
	 * 
	 * @param message
	 */
	public void sendMessageNew(String message){
        // Blank or whitespace-only text is ignored, and when offline only a toast is shown, so the
        // id counter advances only for messages actually added.
        if(!message.trim().equals("")){
        	if(!Net.isOnline(this.getApplicationContext())){
        		Toast.makeText(this.getApplicationContext(), R.string.check_connection, Toast.LENGTH_SHORT).show();
        	}
        	else{
    			// Post-increment: the first message gets "test0".
    			String id_message = "test"+simulIdMessage++;
    			LogCustom.i(TAG, "id_message = "+id_message);
        		mCorrectionArea.setVisibility(View.GONE);

				ChatMessage cm = new ChatMessage(id_message, message,true);
				chat_messages.add(cm);
				// getView draws the text held in chat_messages at the same position, so this
				// prefixed string only keeps the adapter's count in step with the list.
				mConversationArrayAdapter.add("Me:  " + message);

				// pulisco la casella di testo
				if(!message.equals(getResources().getString(R.string.correction))){
					mOutStringBuffer.setLength(0);
					if(mOutEditText != null)
						mOutEditText.setText(mOutStringBuffer);
				}
				if(!conversation) {
					if(!message.equals(getResources().getString(R.string.correction)))
						outcomingToast(message);
					outcomingToast(message);
				}	
				mMessageStarted = false;
				// With no real peer, the message is marked displayed at once, so its row shows no
				// sending spinner.
				chat_messages.setDisplayed(id_message);
				mConversationArrayAdapter.notifyDataSetChanged();
        	}
        }
	}

	/**
	 * For both request codes the result is put into the compose field and sent at once when send
	 * is set. The recorder branch clears the guard and RECORDING first, whatever the result, so a
	 * cancelled dictation frees the buttons.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_CONTACT_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Uri contact = data.getData();
				match = Rubrica.getContactInfoFromUri(this, contact);
				if(mOutEditText != null)
					mOutEditText.setText(match);					
				if (send) sendMessageNew(mOutEditText.getText().toString());
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case VOICE_RECOGNITION_REQUEST_CODE:
			mSpeakButtonClicked = false;
			RECORDING = false;
			if (resultCode == Activity.RESULT_OK) {
				// Store the received string
				match = data.getExtras().get(RecognizerIntent.EXTRA_RESULTS).toString().replace("[", "").replace("]", "").trim();
				if(mOutEditText != null)
					mOutEditText.setText(match);
				// "?" is appended after the recognised text has been set, so it ends the message.
				if(questionMark){
					mOutEditText.append("?");
					questionMark = false;
				}
				if (send) sendMessageNew(mOutEditText.getText().toString());
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	/**
	 * Only the settings item is handled; it opens SettingsActivity with chat=true, and onResume
	 * applies the changes on return.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		case R.id.settings:
			serverIntent = new Intent(this, SettingsActivity.class);
			serverIntent.putExtra("chat", true);
			startActivity(serverIntent);
			return true;
		}
		return false;
	}

	/**
	 * Back asks for confirmation first; confirming sets exit so the tutorial handler stops before
	 * finish. dispatchKeyEvent may consume the key first to undo an abbreviation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Exit")
			.setMessage(R.string.close_conversation)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {	
					exit = true;
					finish();
				}

			})
			.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
		{
			// If the action is a key-up event on the return key, send the message
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) 
			{
	            // The return key sends only while the send button is enabled, running the
	            // abbreviation check first, as the button does.
	            if(mSendButton.isEnabled()) 
				{
					checkAbbreviazioni();
					String message = view.getText().toString();
					sendMessageNew(message);
					return true;
				}
			}
			return false;
		}
	};

	// un gesto riconosciuto aggiunge il punto interrogativo al messaggio
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		// Only the best prediction counts, and only with a score above 2.0. Voice dictates a
		// question; text appends "?" and sends; mixed dictates when the field is empty and
		// otherwise appends and sends.
		public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if (prediction.score > 2.0) {
					switch (Integer.parseInt(settings.getString(getString(R.string.prefProfileKey), "3"))) {
					case PROFILE_VOICE:
						questionMark = true;
						mMessageStarted = true;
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

	/**
	 * Maps tone 1 to 4 to its face drawable and shows it blinking: 500 ms per fade with 20
	 * reversed repeats, that is 21 runs or about 10.5 seconds.
	 */
	private void setEmotionalTono(int tono){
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
		}
		mEmotionalTono.setVisibility(View.VISIBLE);
		mSmile.setVisibility(View.VISIBLE);
		mSmile.setImageResource(emotionalTono);
		Animation aEmotionalTono = new AlphaAnimation(1.0f,0.1f);
		aEmotionalTono.setDuration(500);
		aEmotionalTono.setInterpolator(new LinearInterpolator());
		aEmotionalTono.setRepeatCount(20);
		aEmotionalTono.setRepeatMode(Animation.REVERSE);
		mSmile.setAnimation(aEmotionalTono);
	}

	/**
	 * Each call inflates a new row and reads the message from chat_messages by position, so that
	 * list and the adapter must stay the same length.
	 */
	public class MyCustomArrayAdapter extends ArrayAdapter<String> {

		public MyCustomArrayAdapter( Context context, int resource, int textViewResourceId) {
			super(context,resource,textViewResourceId);
		}

		public View getView(int position,View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.row,parent,false);
			TextView label=(TextView)row.findViewById(R.id.text1);

			label.setTypeface(mHelvetica);

			// "small" sets 12 dip and "large" sets 20 dip; "medium" keeps the size from the row
			// layout.
			if(settings.getString(getString(R.string.prefFontsKey), "medium").equals("small"))
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			else if(settings.getString(getString(R.string.prefFontsKey), "medium").equals("large"))
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			label.setText(chat_messages.get(position).getText().toUpperCase());

			ProgressBar sending = (ProgressBar)row.findViewById(R.id.sending);
			TextView left = (TextView)row.findViewById(R.id.left);
			TextView right = (TextView)row.findViewById(R.id.right);

			// The spacer given weight 1 takes the free width while the other collapses to zero, so
			// sent and received bubbles sit on opposite sides.
			LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(0, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			LinearLayout.LayoutParams collapsedParams = new LinearLayout.LayoutParams(0, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);

			// i messaggi inviati hanno lo sfondo rosso e l'icona di invio finche' non sono visualizzati
			if(chat_messages.get(position).isSender()){
				label.setBackgroundResource(R.drawable.custom_button_red);
				// imposto parametri a sinistra
				left.setLayoutParams(collapsedParams);
				right.setLayoutParams(fillParams);
				// se ha ricevuto la spunta non mostro l'icona di invio 
				if(chat_messages.get(position).isDisplayed())
					sending.setVisibility(View.GONE);
				else
					sending.setVisibility(View.VISIBLE);
			}else{
				// messaggi ricevuti: sfondo nero, con LIS o traduzione se attive
				left.setLayoutParams(fillParams);
				right.setLayoutParams(collapsedParams);
				label.setBackgroundResource(R.drawable.custom_button_black);
				sending.setVisibility(View.GONE);
				// LIS text is appended only in the text profile when LIS is on; otherwise a stored
				// translation is appended when translation is on.
				if(Integer.parseInt(settings.getString(getString(R.string.prefProfileKey), "3")) == PROFILE_TEXT && 
						settings.getBoolean(getString(R.string.prefLisKey), false) && chat_messages.get(position).getLis()!=null){

					label.setText(chat_messages.get(position).getText().toUpperCase()+"\n\n"+chat_messages.get(position).getLis().toUpperCase());
				}else if (settings.getBoolean(getString(R.string.prefTranslateKey), false) && chat_messages.get(position).getTranslation()!=null){

					label.setText(chat_messages.get(position).getText().toUpperCase()+"\n\n"+chat_messages.get(position).getTranslation().toUpperCase());
				}
			}
			return row;	
		}
	}
	
	/**
	 * handler che gestisce i secondi relativi al tutorial per il passaggio da un messaggio all'altro
	 *
	 */
	@SuppressLint("HandlerLeak")
	class TimeoutHandler extends Handler {
			/**
			 * This field shadows the activity's m, and each step replaces it with a fresh Message
			 * from Message.obtain.
			 */
			Message m = Message.obtain();
		
			/**
			 * The exit check runs first: once exit is set, no step runs and nothing is
			 * rescheduled, so the chain of delayed messages ends.
			 */
			@Override
			public void handleMessage(Message msg) {
				// dopo 20 controlli in background chiude la simulazione
				if(!exit && count_in_background >= 20){
					exit = true;
					finish();
				}
		
				// While in the background the same step is rescheduled every 5 seconds without
				// advancing, so the tutorial resumes where it paused and the 20-tick limit
				// applies.
				if (!exit && !ACTIVITY_FOREGROUND){
					count_in_background++;
					LogCustom.i(TAG,"count in background:"+count_in_background);
					m = Message.obtain();
					m.arg1 = msg.arg1;
					myHandler.sendMessageDelayed(m,5000);
				} else if(!exit){
	                // Each step does its action, increments tutorial_step and schedules the next
	                // with its own delay; steps 5 to 8 light the four tone buttons one second
	                // apart.
	                switch (msg.arg1) {
		                case 1:
		                		printMessage(getString(R.string.tutorial_1));
		                		m = Message.obtain();
								tutorial_step++;
								m.arg1 = tutorial_step;
								myHandler.sendMessageDelayed(m,10000);
		                    break;
		                case 2:
		                	// The text profile gets a different second message; the button changes
		                	// are the same on both branches.
		                	if(Integer.parseInt(settings.getString(getString(R.string.prefProfileKey), "3")) != PROFILE_TEXT){
		                		semaforoVerde();
		                		printMessage(getString(R.string.tutorial_2));
		                		m = Message.obtain();
								tutorial_step++;
								m.arg1 = tutorial_step;
								myHandler.sendMessageDelayed(m,10000);
		                		semaforoMic();
		                	}else {
		                		semaforoVerde();
		                		printMessage(getString(R.string.tutorial_is));
		                		m = Message.obtain();
								tutorial_step++;
								m.arg1 = tutorial_step;
								myHandler.sendMessageDelayed(m,10000);
		                		semaforoMic();
		                	}
		                    break;
		                case 3:
		                		printMessage(getString(R.string.tutorial_3));
		                		m = Message.obtain();
								tutorial_step++;
								m.arg1 = tutorial_step;
								myHandler.sendMessageDelayed(m,10000);
								semaforoRosso();
		                    break;
		                case 4:
		                	semaforoVerde();
			                printMessage(getString(R.string.tutorial_4));
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,5000);
		                	break;
			            case 5:
			            	setEmoPressed(1);
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,1000);
			            	break;
			            case 6:
			            	setEmoPressed(2);
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,1000);
			            	break;
			            case 7:
			            	setEmoPressed(3);
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,1000);
			            	break;
			            case 8:
			            	setEmoPressed(4);
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,1000);
			            	break;
			            case 9:
			                printMessage(getString(R.string.tutorial_5));
			                setEmotionalTono(1);
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,10000);
			            	break;
		                case 10:
		                	semaforoVerde();
			                printMessage(getString(R.string.tutorial_6));
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,5000);
		                	// The menu opened here is closed by step 11, five seconds later.
		                	openOptionsMenu();
		                	break;
		                case 11:
		                	semaforoVerde();
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							myHandler.sendMessageDelayed(m,5000);
		                	closeOptionsMenu();
		                	break;
		                case 12:
		                	semaforoVerde();
			                printMessage(getString(R.string.tutorial_7));
			                m = Message.obtain();
							tutorial_step++;
							m.arg1 = tutorial_step;
							// Waits 120000 ms, two minutes, before step 13 ends the tutorial.
							myHandler.sendMessageDelayed(m,120000);
							semaforoTel();
		                    break;
		                case 13:
	                		// The last step shows the closing toast, sets exit and finishes the
	                		// activity.
	                		Toast.makeText(getBaseContext(), getString(R.string.tutorial_end), Toast.LENGTH_LONG).show();
		                	exit = true;
		                    finish();
		                    break;
	                }
				}
			}
	}
	
	/**
	 * Inizializza la TTS in italiano e la predispone sul vivavoce.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			LogCustom.i(TAG, "TTS inizializzato con successo");
			mTts.setLanguage(Locale.ITALY);
			am.setSpeakerphoneOn(true); // attiva stream TTS su vivavoce
			
			HashMap<String, String> hashStream = new HashMap<String, String>();
			hashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_VOICE_CALL));
			mTts.speak(" ", TextToSpeech.QUEUE_ADD, hashStream);

			// mTts_init gates ttsSpeak; after an ERROR status it stays false and nothing is
			// spoken.
			mTts_init = true;
		} else if (status == TextToSpeech.ERROR) {
			LogCustom.e(TAG, "errore di inizializzazione TTS" );
		}
	}

	/**
	 * Decodes profileTTS digit by digit, so the string needs at least three digit characters. For
	 * "021": engine 0 picks Pico, or Google TTS if Pico is missing, speed 2 gives 1.2 and pitch 1
	 * gives 1.0.
	 */
	private void ttsSpeak(String message){
		if(mTts_init){
            Integer engineCode = Integer.parseInt(profileTTS.substring(0, 1));
            Integer speedCode = Integer.parseInt(profileTTS.substring(1, 2));
            Integer pitchCode = Integer.parseInt(profileTTS.substring(2, 3));
            LogCustom.i(TAG, "TTS profile:" + profileTTS + " g:" + engineCode.toString() + " p:" + pitchCode.toString() + " s:" + speedCode.toString());
            
            float speed = 1.0f;
            String engine = "";
            switch(engineCode){
                case 0:
                    engine = "com.svox.pico";
                    if(!isPackageInstalled(engine)){
		                engine = "com.google.android.tts";
		                if(!isPackageInstalled(engine)){
		                	Toast.makeText(this, "Scarica Pico TTS dal market android", Toast.LENGTH_LONG).show();
		                }
	                }
                    break;
                case 1:
                    engine = "com.ivona.tts";
                    break;
            }
            switch(speedCode){
                case 0:
                    speed = 0.8f;
                    break;
                case 1:
                    speed = 1.0f;
                    break;
                case 2:
                    speed = 1.2f;
                    break;
            }
            float pitch = 1.0f;
            switch(pitchCode){
                case 0:
                	// Engine 1 gets much wider pitch values (100.0 or 0.1) than the other engines
                	// (1.2 or 0.6).
                	if(engineCode==1) pitch = 100.0f;else pitch = 1.2f;
                    break;
                case 1:
                    pitch = 1.0f;
                    break;
                case 2:
                	if(engineCode==1) pitch = 0.1f;else pitch = 0.6f;
                    break;
            }
            
			// The speakerphone follows the profile's preference before each utterance.
			if(speakerphone) am.setSpeakerphoneOn(true); else am.setSpeakerphoneOn(false);
			
			HashMap<String, String> hashStream = new HashMap<String, String>();
			hashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_VOICE_CALL));
			
			// If the chosen package is not installed, the text is spoken with the current engine
			// and its current pitch and rate, since the new values are set only on the installed
			// branch.
			if(isPackageInstalled(engine)){
                mTts.setEngineByPackageName(engine);
                mTts.setPitch(pitch);
                mTts.setSpeechRate(speed);
				mTts.speak(message, TextToSpeech.QUEUE_ADD, hashStream);
			}else{
				mTts.speak(message, TextToSpeech.QUEUE_ADD, hashStream);
			}
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false.
	 */
	boolean isPackageInstalled(String packageName) {
	    PackageManager packageManager = getPackageManager();
	    boolean installed = false;
	    try {
	       PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
	       if(pi!=null) installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed =false;
	    }
	    return installed;
	}

	/**
	 * Controlla l'ultima parola della casella di testo modificabile e la sostituisce da abbreviazioni se trovata nella lista
	 */
	private void checkAbbreviazioni(){
		LogCustom.d(TAG, "checkAbbreviazioni");
		if(Preference.getBoolean(this, getString(R.string.prefAbbreviationsKey), false)){
			String testo = mOutEditText.getText().toString();
			// Example: for "ok grz " the trailing space is removed, lastWord becomes "grz" and is
			// looked up in lower case; if lista has an entry, its value replaces the word and the
			// space is put back.
			if(testo.length() > 0 && !testo.equals(" ")) {
				boolean lastIsSpace = testo.substring(testo.length()-1).equals(" ");
				if(lastIsSpace)
					testo = testo.substring(0, testo.length()-1);
				lastWord = testo.substring(testo.lastIndexOf(" ")+1);
				String abbreviazione = abbreviazioni.lista.get(lastWord.toLowerCase());
	
				LogCustom.d(TAG, "lastWord:"+lastWord.toLowerCase()+"|abbrev:"+abbreviazione);
				
				if(abbreviazione!=null){
					// lastIndexOf finds the final occurrence, which is the last word just
					// extracted.
					testo = testo.substring(0, testo.lastIndexOf(lastWord)) + abbreviazione;
					if(lastIsSpace)
						testo += " ";
					// setText fires afterTextChanged, which clears lastIsAbbreviazione, so the
					// undo flags must be set after this call.
					sostituzione = true;
					mOutEditText.setText(testo);
					sostituzione = false;
					mOutEditText.setSelection(testo.length());
					// dispatchKeyEvent looks this expansion up to undo the change.
					lastAbbreviazione = abbreviazione;
					lastIsAbbreviazione = true;
				}
			}
		}
	}

	/**
	 * A back key right after an expansion puts back the original word and a space, and returns
	 * true so the exit dialog does not open. The setText here fires afterTextChanged, which clears
	 * lastIsAbbreviazione, so only one undo is possible; any other key goes to normal dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogCustom.d(TAG, "dispatchKeyEvent");
		if(Preference.getBoolean(this, getString(R.string.prefAbbreviationsKey), false)){
			String testo = mOutEditText.getText().toString();
			if(testo.length() > 0 && !testo.equals(" ")) {			
				if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && lastIsAbbreviazione){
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

	@SuppressLint("NewApi")
	private void showAttachmentsDialog(){
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
		    builder = new AlertDialog.Builder(this);
		}else{
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		}
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_attachments, null);
		builder.setView(dialogLayout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);
		alertDialog.show();
		LinearLayout llPosition = (LinearLayout) dialogLayout.findViewById(R.id.llPosition);
		LinearLayout llContact = (LinearLayout) dialogLayout.findViewById(R.id.llContact);
		llPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				Toast.makeText(SimulationVoiceChat.this, "position", Toast.LENGTH_SHORT).show();
			}
		});
		llContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
				Toast.makeText(SimulationVoiceChat.this, "contact", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
