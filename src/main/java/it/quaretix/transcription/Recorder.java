/*
 * Runs one speech-capture session: it reads the launch extras, refuses to record when the network,
 * external storage or language check fails, then records from the microphone and returns the
 * decoder's transcription to whoever launched it. The flow is fixed: onCreate calls startRec,
 * which starts the recorder and VadTask. VadTask ends the recording after enough silence, or the
 * stop button does, and either way calls stopRec. stopRec optionally gzips the audio, then starts
 * SendThread and TimeoutTask together. Whichever finishes first decides the outcome: sendHandler
 * delivers the utterances, or TimeoutTask shows the network-timeout error. cancelled() and
 * onDestroy tear down the same four resources.
 */
package it.quaretix.transcription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.quaretix.chat.R;
import it.quaretix.mictest.Quaretix85Recognizer;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Net;
import it.quaretix.utils.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Recorder extends Activity {

	/**
	 * Used only by the uncompressed PCM recorder; the AMR recorder is built with all-zero
	 * parameters.
	 */
	private static final int AUDIO_SAMPLE_FREQ = 16000;

	/**
	 * Not assigned in this class; its value is copied into the "decoder" extra of every result
	 * intent.
	 */
	public Long decoder_time;

	/**
	 * sendHandler cancels this task. A cancelled AsyncTask never runs onPostExecute, so the cancel
	 * stops it from replacing a delivered result with the timeout error screen.
	 */
	private AsyncTask<Void, Void, Void> timeoutTask;
	private SendThread sendThread;
	private AsyncTask<RehearsalAudioRecorder, Integer, Integer> vadTask;

	/**
	 * sendHandler reads this when the decoder replies. When it is null the error screen is shown;
	 * otherwise its first entry, or the entry picked in the dialog, becomes the result.
	 */
	public List<String> utterances = null;
	public String filePath;
	private it.quaretix.utils.Cronometro cronometro;
	private RehearsalAudioRecorder rec;
	/**
	 * Any non-empty value set during onCreate's checks makes onCreate return before startRec.
	 * sendHandler also shows it on the error screen.
	 */
	public String errmsg = "";
	private final String TAG = "RECORDER";

	public String EXTRA_LANGUAGE;
	public String EXTRA_APP_NAME;
	public String EXTRA_DECODER_URL;
	public boolean EXTRA_RECORDING_UNCOMPRESSED;
	public boolean EXTRA_RECORDING_GZIP;
	public boolean SHOW_NBEST_DIALOG;
	public int EXTRA_MAX_RESULTS;
	public int EXTRA_MAX_TIMEOUT;
	public int EXTRA_MAX_SILENCE;
	public String EXTRA_PROMPT;
	public boolean EXTRA_DEBUG_DUMP_TO_SDCARD;
	public boolean EXTRA_HIGH_PRIORITY;
	public String EXTRA_UID;

	/**
	 * Stays "" when a calling activity exists, so the result intent then uses ACTION_SEARCH and is
	 * returned through setResult.
	 */
	private String initialAction = "";
	/**
	 * Only filled when the activity was started without a caller waiting for a result. When
	 * present, results go through this intent instead of setResult.
	 */
	private PendingIntent pending;
	private Bundle pendingBundle;

	/**
	 * Kept up to date by onPause and onResume. sendHandler shows the N-best dialog only while this
	 * is true.
	 */
	private boolean FOREGROUND = true;
	private static final int DIALOG_CHOOSE = 8675;

	private ArrayAdapter<String> adapter;

	/**
	 * Copies every option from the launch intent and fills in defaults. Absent extras mean AMR
	 * recording, gzip on, no N-best dialog, 70000 timeout, 1000 silence, dump to external storage,
	 * and an empty UID and app name.
	 */
	private void getExtras() {
		if (getIntent().hasExtra(Quaretix85Recognizer.EXTRA_LANGUAGE)) {
			EXTRA_LANGUAGE = getIntent().getExtras().getString(
					Quaretix85Recognizer.EXTRA_LANGUAGE);
		} else {
			// The fallback repeats the language code in upper case, so a default locale of "it"
			// gives "it-IT" and "en" gives "en-EN". "en-EN" then fails the supported-language
			// check in onCreate.
			EXTRA_LANGUAGE = Locale.getDefault().getLanguage()
					+ "-"
					+ Locale.getDefault().getLanguage()
							.toUpperCase(Locale.getDefault());
			LogCustom.d(TAG, "locale: " + EXTRA_LANGUAGE);
		}

		EXTRA_RECORDING_UNCOMPRESSED = getIntent().getBooleanExtra(
				Quaretix85Recognizer.EXTRA_RECORDING_UNCOMPRESSED, false);
		EXTRA_RECORDING_GZIP = getIntent().getBooleanExtra(
				Quaretix85Recognizer.EXTRA_RECORDING_GZIP, true);

		SHOW_NBEST_DIALOG = getIntent().getBooleanExtra(
				Quaretix85Recognizer.SHOW_NBEST_DIALOG, false);

		EXTRA_MAX_RESULTS = getIntent().getIntExtra(
				Quaretix85Recognizer.EXTRA_MAX_RESULTS, 5);

		EXTRA_MAX_TIMEOUT = getIntent().getIntExtra(
				Quaretix85Recognizer.EXTRA_MAX_TIMEOUT, 70000);

		EXTRA_PROMPT = getIntent().getStringExtra(
				Quaretix85Recognizer.EXTRA_PROMPT);
		if (EXTRA_PROMPT == null) {
			EXTRA_PROMPT = getString(R.string.prompt);
		}

		EXTRA_DEBUG_DUMP_TO_SDCARD = getIntent().getBooleanExtra(
				Quaretix85Recognizer.EXTRA_DEBUG_DUMP_TO_SDCARD, true);

		EXTRA_MAX_SILENCE = getIntent().getIntExtra(
				Quaretix85Recognizer.EXTRA_MAX_SILENCE, 1000);

		EXTRA_DECODER_URL = getIntent().getStringExtra(
				Quaretix85Recognizer.EXTRA_DECODER_URL);
		if (EXTRA_DECODER_URL == null) {
			EXTRA_DECODER_URL = "http://asr.example:8080/asr/JobSubmitTest";
		}

		EXTRA_HIGH_PRIORITY = getIntent().getBooleanExtra(
				Quaretix85Recognizer.EXTRA_HIGH_PRIORITY, false);

		EXTRA_UID = getIntent().getStringExtra(
				Quaretix85Recognizer.EXTRA_UID);
		if(EXTRA_UID == null) {
			EXTRA_UID = "";
		}

		EXTRA_APP_NAME = getIntent().getStringExtra(
				Quaretix85Recognizer.EXTRA_APP_NAME);
		if(EXTRA_APP_NAME == null) {
			EXTRA_APP_NAME = "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show above the lock screen and keep the screen on while recording
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getExtras();

		// Each failed check only swaps in the error layout and sets errmsg; onCreate keeps going.
		// The recorder is still prepared below, and the checks are repeated afterwards to return
		// before startRec.
		if (!Net.isWifi3GOnline(this)) {
			errmsg = getString(R.string.notReachable);
			setContentView(R.layout.transcription_error);
			Button b = (Button) findViewById(R.id.buttonAnnulla);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.buttonAnnulla: {
						cancelled();
					}
					}
				}
			});
			TextView tv = (TextView) findViewById(R.id.textError);
			tv.setText(errmsg);
		}

		if(EXTRA_DEBUG_DUMP_TO_SDCARD) {
			if (!Storage.isSdWriteable()) {
				errmsg = getString(R.string.notPresentSD);
				setContentView(R.layout.transcription_error);
				Button b = (Button) findViewById(R.id.buttonAnnulla);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.buttonAnnulla: {
							cancelled();
						}
						}
					}
				});
				TextView tv = (TextView) findViewById(R.id.textError);
				tv.setText(errmsg);
			}
		}

		LogCustom.d(TAG, "check: " + EXTRA_LANGUAGE);
		// Portuguese from Portugal is sent to the decoder as "pt-BR" before the supported-language
		// test.
		if (EXTRA_LANGUAGE.equals("pt-PT")) {
			EXTRA_LANGUAGE = "pt-BR";
		}

		if (!EXTRA_LANGUAGE.equals("de-DE") && !EXTRA_LANGUAGE.equals("it-IT")
				&& !EXTRA_LANGUAGE.equals("pt-BR") && !EXTRA_LANGUAGE.equals("pt-PT")) {
			LogCustom.e(TAG, "error: " + EXTRA_LANGUAGE);
			errmsg = getString(R.string.notSupportedLanguage);

			setContentView(R.layout.transcription_error);
			Button b = (Button) findViewById(R.id.buttonAnnulla);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.buttonAnnulla: {
						cancelled();
					}
					}
				}
			});
			TextView tv = (TextView) findViewById(R.id.textError);
			tv.setText(errmsg);
		}

		// File names such as "test.wav" are appended straight onto filePath. The same names are
		// reused for every session, so each recording overwrites the last one.
		if(EXTRA_DEBUG_DUMP_TO_SDCARD) {
			filePath = Storage.getExternalAppDir("Decoder");
		} else {
			filePath = Storage.getInternalCache(this);
		}

		// The flag picks the recorder mode and the file extension. stopRec repeats this choice
		// when it looks for the file to compress, so the two must stay in step.
		if (EXTRA_RECORDING_UNCOMPRESSED) {
			LogCustom.d(TAG, "PREPARE PCM 16BIT");
			rec = new RehearsalAudioRecorder(true, MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			rec.setOutputFile(filePath + "test.wav");
			rec.prepare();
		} else {
			LogCustom.d(TAG, "PREPARE AMR 8BIT");
			rec = new RehearsalAudioRecorder(false, 0, 0, 0, 0);
			rec.setOutputFile(filePath + "test.amr");
			rec.prepare();
		}

		adapter = new MyArrayAdapter(this, android.R.layout.simple_list_item_1);

		// Returns before recording whenever an earlier check failed or errmsg was set, which
		// leaves the error layout on screen.
		if (!Net.isWifi3GOnline(this)) {
			return;
		}
		if(EXTRA_DEBUG_DUMP_TO_SDCARD) {
			if (!Storage.isSdWriteable()) {
				return;
			}
		}
		if (rec.getState() == RehearsalAudioRecorder.State.RECORDING) {
			return;
		}
		if (!errmsg.equals("")) {
			return;
		}

		// getCallingActivity() is null when the activity was started with startActivity rather
		// than for a result. Only in that case are the caller's PendingIntent, its extra bundle
		// and the intent action picked up.
		pending = null;
		pendingBundle = null;
		if (this.getCallingActivity() == null) {
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				pending = (PendingIntent) extras
						.get(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
				pendingBundle = (Bundle) extras
						.get(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE);
			}
			initialAction = this.getIntent().getAction();
		}

		startRec();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		FOREGROUND = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		FOREGROUND = true;
	}

	@Override
	public void onDestroy() {
		// Cancels the timer, interrupts the sender, cancels the VAD loop and releases the
		// recorder, so nothing keeps running after the activity is gone.
		super.onDestroy();
		if (timeoutTask != null) {
			timeoutTask.cancel(true);
		}
		if (sendThread != null) {
			sendThread.interrupt();
		}
		if (vadTask != null) {
			vadTask.cancel(true);
		}
		if (rec != null) {
			rec.release();
		}
	}

	// fired from onCreate
	public void startRec() {
		// The recorder is started before the layout is set and before VadTask runs. VadTask's loop
		// exits at once unless the recorder is already in RECORDING.
		rec.start();

		setContentView(R.layout.transcription_record);

		TextView tv = (TextView) findViewById(R.id.prompt);
		tv.setText(EXTRA_PROMPT);

		Button b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.cancel: {
					cancelled();
				}
				}
			}
		});
		b = (Button) findViewById(R.id.stop);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.stop: {
					// Cancelling first stops VadTask from reaching onPostExecute, which would call
					// stopRec a second time.
					vadTask.cancel(true);
					vadTask = null;
					stopRec();
				}
				}
			}
		});

		vadTask = new VadTask().execute();
	}

	// called when the VadTask ends or the stop button is pressed
	public void stopRec() {
		// Stopping the recorder also ends VadTask's loop, since that loop checks for the RECORDING
		// state. The new Cronometro is read later as the "time" extra.
		rec.stop();

		cronometro = new it.quaretix.utils.Cronometro();
		cronometro.avanzaDaCapo();

		// Writes the recorded file, compressed, to test.gzip beside it.
		if (EXTRA_RECORDING_GZIP) {
			java.util.zip.GZIPOutputStream out = null;
			java.io.FileInputStream in = null;
			try {
				String filename = filePath + "test.gzip";
				out = new java.util.zip.GZIPOutputStream(
						new java.io.FileOutputStream(filename));

				String wavfile = filePath;
				if (EXTRA_RECORDING_UNCOMPRESSED) {
					wavfile += "test.wav";
				} else {
					wavfile += "test.amr";
				}
				in = new java.io.FileInputStream(wavfile);
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks until read returns end of stream (-1) or 0.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.finish();
				out.close();
			} catch (IOException e) {
				// A compression failure is only logged; the send still starts below.
				LogCustom.d(TAG, "COMPRESSION ERROR");
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					LogCustom.d(TAG, "COMPRESSION ERROR");
				}
			}
		}

		setContentView(R.layout.transcription_processing);
		Button b = (Button) findViewById(R.id.buttonAnnulla);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.buttonAnnulla: {
					cancelled();
				}
				}
			}
		});

		// SendThread gets the handler and this activity. Its message drives sendHandler, which
		// reads utterances, errmsg and decoder_time from this activity.
		sendThread = new SendThread(sendHandler, this);
		sendThread.start();

		// Started alongside the send thread, so the decoder reply and the timeout race each other.
		timeoutTask = new TimeoutTask().execute();
	}

	/**
	 * Reports RESULT_CANCELED to the caller after tearing everything down the same way as
	 * onDestroy.
	 */
	private void cancelled() {
		if (timeoutTask != null) {
			timeoutTask.cancel(true);
		}
		if (sendThread != null) {
			sendThread.interrupt();
		}
		if (vadTask != null) {
			vadTask.cancel(true);
		}
		if (rec != null) {
			rec.release();
		}

		Intent result = new Intent();
		setResult(android.app.Activity.RESULT_CANCELED, result);
		finish();
	}

	/*
	 * Riceve i dati dal decoder, li inserisce nella lista e crea la view
	 */
	private Handler sendHandler = new Handler() {
		// The Handler is built while the activity is constructed on the main thread, so this runs
		// on the UI thread and can change views. It releases the recorder and cancels the timeout
		// before choosing how to deliver the result.
		@Override
		public void handleMessage(Message m) {

			LogCustom.d(TAG, "Start sendhandler (data received)");
			

			rec.release();
			
			timeoutTask.cancel(true);

			cronometro.ferma();

			if (utterances != null) {
				// Three outcomes. With several utterances, the dialog option on and the activity
				// visible, the user picks one. With several utterances otherwise, the first is
				// used. Every other non-null case also uses the first.
				if (utterances.size() > 1 && SHOW_NBEST_DIALOG && FOREGROUND) {
					for (String txt : utterances) {
						adapter.add(txt);
					}

					try {
						showDialog(DIALOG_CHOOSE);
					} catch (Exception e) {e.printStackTrace();}
				} else if (utterances.size() > 1 && (!SHOW_NBEST_DIALOG || !FOREGROUND)){
					String result = utterances.get(0);
					
					// The action mirrors the launch: a RecognizerIntent web search yields
					// ACTION_WEB_SEARCH, anything else ACTION_SEARCH. The chosen text goes into
					// both the search query and a one-item results list.
					Intent intent = new Intent(initialAction
							.equals(RecognizerIntent.ACTION_WEB_SEARCH) ? Intent.ACTION_WEB_SEARCH
							: Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY, result);
					ArrayList<String> wordlist = new ArrayList<String>();
					wordlist.add(result);
					intent.putStringArrayListExtra(
							RecognizerIntent.EXTRA_RESULTS, wordlist);

					intent.putExtra("time", cronometro.leggi());
					intent.putExtra("decoder", decoder_time);
					// Delivery order: the caller's PendingIntent if there is one, with its bundle
					// merged in. Otherwise a web search is launched directly. Otherwise the intent
					// becomes this activity's RESULT_OK result.
					if (pending != null) {
						if (pendingBundle != null) {
							intent.putExtras(pendingBundle);
						}
						try {
							pending.send(Recorder.this, 0, intent);
						} catch (PendingIntent.CanceledException e) {
							LogCustom.w(TAG,
									"Could not sent back data using pending intent.");
						}
					} else {
						if (initialAction
								.equals(RecognizerIntent.ACTION_WEB_SEARCH)) {
							startActivity(intent);
						} else {
							setResult(android.app.Activity.RESULT_OK, intent);
						}
					}
					finish();
				} else {
					String result = utterances.get(0);

					Intent intent = new Intent(initialAction
							.equals(RecognizerIntent.ACTION_WEB_SEARCH) ? Intent.ACTION_WEB_SEARCH
							: Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY, result);
					ArrayList<String> wordlist = new ArrayList<String>();
					wordlist.add(result);
					intent.putStringArrayListExtra(
							RecognizerIntent.EXTRA_RESULTS, wordlist);

					intent.putExtra("time", cronometro.leggi());
					intent.putExtra("decoder", decoder_time);
					if (pending != null) {
						if (pendingBundle != null) {
							intent.putExtras(pendingBundle);
						}
						try {
							pending.send(Recorder.this, 0, intent);
						} catch (PendingIntent.CanceledException e) {
							LogCustom.w(TAG,
									"Could not sent back data using pending intent.");
						}
					} else {
						if (initialAction
								.equals(RecognizerIntent.ACTION_WEB_SEARCH)) {
							startActivity(intent);
						} else {
							setResult(android.app.Activity.RESULT_OK, intent);
						}
					}
					finish();
				}
			} else {
				// A null utterance list means the decoder gave nothing usable. The error text is
				// shown only if errmsg was filled.
				try {
					setContentView(R.layout.transcription_error);

					if (!errmsg.equals("")) {
						TextView tv = (TextView) findViewById(R.id.textError);
						tv.setText(errmsg);
					}

					Button b = (Button) findViewById(R.id.buttonAnnulla);
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.buttonAnnulla: {
								cancelled();
							}
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The list comes from the adapter that sendHandler filled with the utterances. Tapping row
		// "which" delivers that text exactly as sendHandler delivers a single result.
		case DIALOG_CHOOSE:
			dialog = new AlertDialog.Builder(this)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String result = adapter.getItem(which);

							Intent intent = new Intent(
									initialAction
											.equals(RecognizerIntent.ACTION_WEB_SEARCH) ? Intent.ACTION_WEB_SEARCH
											: Intent.ACTION_SEARCH);
							intent.putExtra(SearchManager.QUERY, result);
							ArrayList<String> wordlist = new ArrayList<String>();
							wordlist.add(result);
							intent.putStringArrayListExtra(
									RecognizerIntent.EXTRA_RESULTS, wordlist);

							intent.putExtra("time", cronometro.leggi());
							intent.putExtra("decoder", decoder_time);
							if (pending != null) {
								if (pendingBundle != null) {
									intent.putExtras(pendingBundle);
								}
								try {
									pending.send(Recorder.this, 0, intent);
								} catch (PendingIntent.CanceledException e) {
									LogCustom
											.w(TAG,
													"Could not sent back data using pending intent.");
								}
							} else {
								if (initialAction
										.equals(RecognizerIntent.ACTION_WEB_SEARCH)) {
									startActivity(intent);
								} else {
									setResult(android.app.Activity.RESULT_OK,
											intent);
								}
							}
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Both the cancel button and a back-press dismissal end the
								// session as cancelled.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									cancelled();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							cancelled();
						}
					}).setTitle(R.string.listtxt).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Forces black text on a white background for each row of the N-best dialog.
	 */
	private static class MyArrayAdapter extends ArrayAdapter<String> {

		public MyArrayAdapter(Context context, int simpleListItem1) {
			super(context, simpleListItem1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView) v;
			tv.setTextColor(Color.BLACK);
			tv.setBackgroundColor(Color.WHITE);
			return v;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and treated as a user cancel, so the caller receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelled();
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Waits 2 seconds, then checks the elapsed reading every 5 seconds against EXTRA_MAX_TIMEOUT.
	 * The limit can therefore be passed by up to one poll before the task finishes.
	 */
	private class TimeoutTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... notUsed) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			LogCustom.d(TAG, "START TIMEOUT TASK");

			it.quaretix.utils.Cronometro c = new it.quaretix.utils.Cronometro();
			c.avanza();
			// cancel(true) interrupts the sleep. The exception is caught, and isCancelled() ends
			// the loop on the next check.
			while (c.leggi() < EXTRA_MAX_TIMEOUT && !isCancelled()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onCancelled() {
			LogCustom.d(TAG, "CANCELLED");
		}

		/**
		 * Reached only if nobody cancelled the task. It stops the sender and shows the
		 * network-timeout error.
		 */
		protected void onPostExecute(Void r) {
			LogCustom.d(TAG, "END TIMEOUT TASK");

			sendThread.interrupt();

			LogCustom.d(TAG, "SEND TASK CANCELLED");

			try {

				errmsg = getString(R.string.networkTimeout);
				setContentView(R.layout.transcription_error);

				Button b = (Button) findViewById(R.id.buttonAnnulla);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.buttonAnnulla: {
							cancelled();
						}
						}
					}
				});
				TextView tv = (TextView) findViewById(R.id.textError);
				tv.setText(errmsg);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Polls the recorder's peak amplitude every 100 ms, drives the microphone level icon, and ends
	 * the recording once the sound stays quiet for EXTRA_MAX_SILENCE.
	 */
	private class VadTask extends
			AsyncTask<RehearsalAudioRecorder, Integer, Integer> {

		protected Integer doInBackground(RehearsalAudioRecorder... notused) {
			Integer samples_old = 0;
			Integer samples = 0;

			Integer mean_old = 0;
			Integer mean = 0;
			Integer lev_old = 0;
			Integer lev = 0;
			// Any mean at or above this value is drawn at the top level, 6.
			Integer vadThreshold = 32767;
			boolean recentMin = false;
			boolean recentMax = false;

			// finishes after EXTRA_MAX_SILENCE ms of silence

			int minSamples = 99999999;
			int maxSamples = 0;
			int maxsilence = 0;
			int timer = 0;

			// Each pass adds 100 to maxsilence when the reading is quiet and resets it to 0 when
			// it is loud. With the default 1000, about ten quiet passes in a row (roughly one
			// second) end the loop.
			while (rec.getState() == RehearsalAudioRecorder.State.RECORDING
					&& maxsilence < EXTRA_MAX_SILENCE) {
				samples = rec.getMaxAmplitude();
				mean = (samples + samples_old) / 2;

				// A new minimum or maximum is stored only when the mean passes the current bound
				// on two consecutive passes. The first pass only sets the flag, so a single spike
				// does not move the range.
				if (mean < minSamples) {
					if (recentMin) {
						minSamples = mean;
						recentMin = true;
					} else {
						recentMin = true;
					}
				} else {
					recentMin = false;
				}

				if (mean >= maxSamples) {
					if (recentMax) {
						maxSamples = mean;
						recentMax = true;
					} else {
						recentMax = true;
					}
				} else {
					recentMax = false;
				}

				// the first 15 samples are ignored for silence detection
				if (timer < 15) {
					timer++;
				} else {
					// Quiet means below a third of the observed range. With max 9000 and min 300,
					// the limit is 2900. While the start values are still in place, the limit is
					// negative and nothing counts as silence.
					if (mean < (maxSamples - minSamples) / 3) {
						maxsilence = maxsilence + 100;
					} else {
						maxsilence = 0;
					}
				}

				// The level is round(ln(mean) - 5), clamped to 1..6. A mean of 1000 gives 1.9, so
				// level 2; 20000 gives 4.9, so 5. A mean of 0 takes the log of negative infinity,
				// rounds and casts to 0, and is clamped to 1.
				lev_old = (int) Math.round((Math.log(mean_old) - 5.0));
				lev = (int) Math.round((Math.log(mean) - 5.0));

				if (mean >= vadThreshold)
					lev = 6;
				if (mean_old >= vadThreshold)
					lev_old = 6;

				if (lev < 1)
					lev = 1;
				else if (lev > 6)
					lev = 6;

				if (lev_old < 1)
					lev_old = 1;
				else if (lev_old > 6)
					lev_old = 6;

				// smooth the level change towards the previous level
				if (lev > lev_old + 1)
					lev--;
				if (lev < lev_old - 1)
					lev++;

				// Runs onProgressUpdate on the UI thread with the smoothed level. The level then
				// moves at most one step closer to the previous level on each pass, as the lines
				// above arrange.
				publishProgress(lev);
				samples_old = samples;
				mean_old = mean;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return rec.getMaxAmplitude();
		}

		/**
		 * Maps levels 1 to 6 to the matching icons, with anything else drawn as mic6. Updates that
		 * arrive after the task is cancelled are ignored.
		 */
		protected void onProgressUpdate(Integer... lev) {
			ImageView mic = (ImageView) findViewById(R.id.mic);
			if (!isCancelled()) {
				switch (lev[0]) {
				case 1:
					mic.setImageResource(R.drawable.mic1);
					break;
				case 2:
					mic.setImageResource(R.drawable.mic2);
					break;
				case 3:
					mic.setImageResource(R.drawable.mic3);
					break;
				case 4:
					mic.setImageResource(R.drawable.mic4);
					break;
				case 5:
					mic.setImageResource(R.drawable.mic5);
					break;
				case 6:
					mic.setImageResource(R.drawable.mic6);
					break;
				default:
					mic.setImageResource(R.drawable.mic6);
					break;
				}
			}
		}

		/**
		 * Runs only when the loop ended on its own, through silence or the recorder leaving
		 * RECORDING. The stop button path cancels the task, so stopRec runs once either way.
		 */
		protected void onPostExecute(Integer val) {
			LogCustom.d(TAG, "END VAD");
			stopRec();
		}
	}
}
