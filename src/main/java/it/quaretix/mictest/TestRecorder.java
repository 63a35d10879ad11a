/*
 * Runs a microphone test screen. onCreate reads the intent extras, picks an output directory,
 * prepares a RehearsalAudioRecorder and calls startRec, which starts recording and launches
 * VadTask. VadTask polls the amplitude every 100 ms and publishes a level from 1 to 6; that level
 * drives the mic image and the shared interval counters, and the task ends after enough quiet
 * polls. stopRec then optionally gzips the recording and grades the microphone from those
 * counters. Cancel, back and the error screen all go through cancelled, which releases the
 * recorder and finishes with RESULT_CANCELED.
 */
package it.quaretix.mictest;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.quaretix.chat.R;
import it.quaretix.transcription.RehearsalAudioRecorder;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class TestRecorder extends Activity {
	private final String TAG = "TestRecorder";
	//audio
	private static final int AUDIO_SAMPLE_FREQ = 16000; //Hz
	/**
	 * Created only when the storage check in onCreate passes, so it can be null in onDestroy and
	 * cancelled.
	 */
	private RehearsalAudioRecorder rec;
	/**
	 * Directory prefix to which file names such as "test.amr" are appended directly.
	 */
	public String filePath;
	//extras
	public String EXTRA_LANGUAGE;
	public boolean EXTRA_RECORDING_UNCOMPRESSED;
	public boolean EXTRA_RECORDING_GZIP;
	public boolean SHOW_NBEST_DIALOG;
	public int EXTRA_MAX_RESULTS;
	public int EXTRA_MAX_TIMEOUT;
	public String EXTRA_PROMPT;
	public boolean EXTRA_DEBUG_DUMP_TO_SDCARD;
	public int EXTRA_MAX_SILENCE;
	public String EXTRA_DECODER_URL;
	public boolean EXTRA_HIGH_PRIORITY;
	public String EXTRA_UID;
	public String EXTRA_APP_NAME;
	//other
	private AsyncTask<RehearsalAudioRecorder, Integer, Integer> vt;
	public String errmsg = "";
	private boolean FOREGROUND = true;
	
	/**
	 * Written by onProgressUpdate on the UI thread and read by stopRec to grade the test.
	 */
	private int saturation_intervals = 0;
	/**
	 * Starts at -1, so after n level-1 updates it holds n-1. For example, five quiet updates give
	 * 4, which passes the ">3" background-noise test in stopRec.
	 */
	private int minimum_intervals = -1;
	private int total_intervals = 0;
	
	/**
	 * Fills the EXTRA_ fields from the launching intent, using a default for each extra that is
	 * absent.
	 */
	private void getExtras() {	
		if (getIntent().hasExtra(Quaretix85Recognizer.EXTRA_LANGUAGE)) {
	    	EXTRA_LANGUAGE=getIntent().getExtras().getString(Quaretix85Recognizer.EXTRA_LANGUAGE);
	    }
	    else {
	    	// For example, a default locale language of "it" gives "it-IT".
	    	EXTRA_LANGUAGE = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getLanguage().toUpperCase(); 
	    	LogCustom.d(TAG,"locale: " + EXTRA_LANGUAGE );
	    }
		// Set to false regardless of the intent, so onCreate takes the AMR branch and stopRec
		// compresses test.amr.
		EXTRA_RECORDING_UNCOMPRESSED = false;
		EXTRA_RECORDING_GZIP = getIntent().getBooleanExtra(Quaretix85Recognizer.EXTRA_RECORDING_GZIP,true);	
		SHOW_NBEST_DIALOG = getIntent().getBooleanExtra(Quaretix85Recognizer.SHOW_NBEST_DIALOG,false);
		EXTRA_MAX_RESULTS = getIntent().getIntExtra(Quaretix85Recognizer.EXTRA_MAX_RESULTS, 5);
		EXTRA_MAX_TIMEOUT = getIntent().getIntExtra(Quaretix85Recognizer.EXTRA_MAX_TIMEOUT, 70000);
		EXTRA_PROMPT = getIntent().getStringExtra(Quaretix85Recognizer.EXTRA_PROMPT);
		if(EXTRA_PROMPT == null) { //default value if not provided
			EXTRA_PROMPT = getString(R.string.prompt);
		}
		// Defaults to true, so without this extra onCreate requires a writable SD card.
		EXTRA_DEBUG_DUMP_TO_SDCARD = getIntent().getBooleanExtra(Quaretix85Recognizer.EXTRA_DEBUG_DUMP_TO_SDCARD,true);
		// With the default of 1000 ms, ten consecutive quiet 100 ms polls end the VAD loop.
		EXTRA_MAX_SILENCE = getIntent().getIntExtra(Quaretix85Recognizer.EXTRA_MAX_SILENCE, 1000);
		EXTRA_DECODER_URL = getIntent().getStringExtra(Quaretix85Recognizer.EXTRA_DECODER_URL);
		if(EXTRA_DECODER_URL == null) { //default value if not provided
			EXTRA_DECODER_URL = "http://decoder.example:8080/asr/JobSubmitTest";
		}
		EXTRA_HIGH_PRIORITY = getIntent().getBooleanExtra(Quaretix85Recognizer.EXTRA_HIGH_PRIORITY,false);
		EXTRA_UID = getIntent().getStringExtra(Quaretix85Recognizer.EXTRA_UID);
		if(EXTRA_UID == null) { //default value if not provided
			EXTRA_UID = "";
		}
		EXTRA_APP_NAME = getIntent().getStringExtra(Quaretix85Recognizer.EXTRA_APP_NAME);
		if(EXTRA_APP_NAME == null) { //default value if not provided
			EXTRA_APP_NAME = "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {						
		super.onCreate(savedInstanceState);

		// These flags let the test screen appear over the lock screen and keep the display on
		// while recording.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getExtras();
				
		// The error screen returns before rec is created, so only cancelled can leave it.
		if (EXTRA_DEBUG_DUMP_TO_SDCARD && !Storage.isSdWriteable()) {
			errmsg = getString(R.string.notPresentSD);			
			setContentView(R.layout.transcription_error);
			Button c = (Button) findViewById(R.id.buttonAnnulla);
			c.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.buttonAnnulla) {
						cancelled();
					}
				}
			});
			TextView errorText = (TextView)findViewById(R.id.textError);
			errorText.setText(errmsg);
			return;
		}
		//dump to external storage if requested,
		//otherwise dump to the internal cache
		if(EXTRA_DEBUG_DUMP_TO_SDCARD)
			filePath = Storage.getExternalAppDir("Decoder");
		else
			filePath = Storage.getInternalCache(this);
		
		// The PCM path writes test.wav at 16 kHz mono. The other path writes test.amr, and stopRec
		// picks the same name by the same flag.
		if(EXTRA_RECORDING_UNCOMPRESSED) {
			LogCustom.d(TAG, "PREPARE PCM 16BIT");
			rec = new RehearsalAudioRecorder(true, MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			rec.setOutputFile(filePath+"test.wav");
			rec.prepare();
		} else {
			LogCustom.d(TAG, "PREPARE AMR 8BIT");
			rec = new RehearsalAudioRecorder(false, 0, 0, 0, 0);
			rec.setOutputFile(filePath+"test.amr");
			rec.prepare();
		}
		// The recorder must be prepared before startRec calls rec.start.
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
	/**
	 * Stops polling and frees the recorder if the activity is destroyed without cancelled or
	 * stopRec.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(vt != null) vt.cancel(true);
		if (rec!= null) rec.release();
	}
	
	
	/**
	 * Switches to the recording layout only after recording has started, then starts the VAD task
	 * that ends the recording on silence.
	 */
	public void startRec() {
		rec.start();
		setContentView(R.layout.transcription_record);

		TextView t = (TextView)findViewById(R.id.prompt);
		t.setText(EXTRA_PROMPT);
		
		Button c = (Button) findViewById(R.id.cancel);
		c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.cancel) {
					cancelled();
				}
			}
		});
		Button s = (Button) findViewById(R.id.stop);
		s.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.stop) {
					// Cancelling the task stops onPostExecute from running, so stopRec is called
					// here directly instead.
					vt.cancel(true);
					vt = null;
					stopRec();
				}
			}
		});
		
		// Passes no recorder; doInBackground reads the rec field instead.
		vt= new VadTask().execute(); 
		
	}
	
	/**
	 * Stops the recorder, optionally writes a gzip copy, then shows the grade and the counters on
	 * the result layout.
	 */
	public void stopRec() {
		rec.stop();
		if (EXTRA_RECORDING_GZIP) {
			String outFilename;
			GZIPOutputStream out = null;
			FileInputStream in = null;
			try {
				outFilename = filePath + "test.gzip";
				out = new GZIPOutputStream(new FileOutputStream(outFilename));
				String inFilename;
				if(EXTRA_RECORDING_UNCOMPRESSED)
					inFilename = filePath + "test.wav";
				else
					inFilename = filePath + "test.amr";
				in = new FileInputStream(inFilename);
				int len;
				byte buf[] = new byte[1024]; 
				// read returns -1 at end of file, which ends the copy.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				// finish writes the gzip trailer before the stream is closed.
				out.finish();
				out.close();
			} catch (IOException e) {
				LogCustom.d(TAG, "COMPRESSION ERROR");
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
					LogCustom.d(TAG, "COMPRESSION ERROR");
				}
			}
		}
		
		setContentView(R.layout.transcription_test);
		TextView TVresults = (TextView)findViewById(R.id.textTestResult);
		TextView TVdetails = (TextView)findViewById(R.id.textTestDetail);
		
		// For example, with total 50, minimum 10 and saturation 5, the saturation count is above 3
		// and below (50-10)/3 = 13, so the result is mictest2.
		if(minimum_intervals > 3) { //we are hearing background noise
			if(saturation_intervals <= 3){ //negligible number of saturated segments
				TVresults.setText(getString(R.string.mictest1));
			} else if(saturation_intervals < (total_intervals - minimum_intervals)/3) {
				TVresults.setText(getString(R.string.mictest2));
			} else {
				TVresults.setText(getString(R.string.mictest4));
			}			
		} else { // we are not hearing background noise
			if(saturation_intervals <= 3) { //negligible number of saturated segments
				TVresults.setText(getString(R.string.mictest2));
			} else if(saturation_intervals < (total_intervals - minimum_intervals)/3) {
				TVresults.setText(getString(R.string.mictest3));
			} else {
				TVresults.setText(getString(R.string.mictest4));
			}
		}
		
		// Shows the raw counts the grade was based on.
		TVdetails.setText(getString(R.string.mictestobs)+ " " + total_intervals +"\n");
		TVdetails.append(getString(R.string.mictestmin) + " " + minimum_intervals +"\n");
		TVdetails.append(getString(R.string.mictestmax) + " " + saturation_intervals);
		
		Button c = (Button) findViewById(R.id.buttonAnnulla);
		c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.buttonAnnulla) {
					cancelled();
				}
			}
		});
			
	}
	
	/**
	 * Shared exit for the cancel buttons and the back key; each step is null-checked because rec
	 * is never created on the error screen.
	 */
	private void cancelled(){
		if(vt != null) vt.cancel(true);
		if (rec!= null) rec.release();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * Polls the recorder about every 100 ms on a background thread and reports a level from 1 to 6
	 * to the UI thread.
	 */
	private class VadTask extends AsyncTask<RehearsalAudioRecorder, Integer, Integer> {
		@Override
		protected Integer doInBackground(RehearsalAudioRecorder... mRec) {
			int ignoredSamples = 0;
			int previousAmp = 0;
			// The large start value lets the first low readings pull the minimum down, but only on
			// the second consecutive one.
			int dbmin = 99999999;
			int dbmax = 0;
			int previousDb = 0;
			// Mean amplitudes at or above this value are forced to level 6.
			int threshold = (32767);
			boolean prevDbMin = false;
			boolean prevDbMax = false;
			
			int silenceMillis = 0;
							
			// The loop ends when recording stops or when silence reaches EXTRA_MAX_SILENCE.
			while (rec.getState() == RehearsalAudioRecorder.State.RECORDING && silenceMillis < EXTRA_MAX_SILENCE ) {
				int amp = rec.getMaxAmplitude();
				
				//two samples to reduce noise, but only two
				int actualDb = (amp + previousAmp)/2;
				
				//min and max move only after two consecutive samples beyond them
				if(actualDb<dbmin) {
					if(prevDbMin) {
						dbmin=actualDb;
					}
					prevDbMin = true;
				} else {
					prevDbMin = false;
				}
				if(actualDb>=dbmax) {
					if(prevDbMax) {
						dbmax=actualDb;
					}
					prevDbMax = true;
				} else {
					prevDbMax = false;
				}
					
				// The first 15 polls, about 1.5 s, never count as silence, so dbmin and dbmax can
				// settle first.
				if (ignoredSamples < 15) {
					ignoredSamples++;
				} else if (actualDb < (dbmax-dbmin)/3) {
					silenceMillis += 100;
				} else {
					silenceMillis = 0;
				}
					
				// The natural log maps amplitude to a small level. For example, ln(1000) - 5 ≈
				// 1.91 rounds to 2, and ln(20000) - 5 ≈ 4.90 rounds to 5.
				int level = (int) Math.round(Math.log(actualDb) - 5);
				int previousLevel = (int) Math.round(Math.log(previousDb) - 5);
					
				if(actualDb>=threshold) level = 6;
				if(previousDb>=threshold) previousLevel = 6;
					
				LogCustom.d(TAG, "MEAN AMPLITUDE: " + actualDb + " LEVEL:" + level);
					
				// Small or zero amplitudes give values below 1 and clamp to 1.
				if(level<1) level=1;
				else if(level>6) level=6;
				if(previousLevel<1) previousLevel=1;
				else if(previousLevel>6) previousLevel=6;

				// A jump of more than one step is reduced by one. For example, previous 2 and new
				// 5 give 4.
				if(level > previousLevel+1) level--;
				if(level < previousLevel-1) level++;

				// Delivered to onProgressUpdate on the UI thread, which updates the image and the
				// counters.
				publishProgress(level);
				
				previousAmp = amp;
				previousDb = actualDb;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			// The returned amplitude is passed to onPostExecute, which does not use it.
			return rec.getMaxAmplitude();
		}
			@Override
		protected void onProgressUpdate(Integer... progress) {
			
			// Counted before the isCancelled check, so updates arriving after cancel still add to
			// the total.
			total_intervals++;
			ImageView mic = (ImageView)findViewById(R.id.mic);
			if(!isCancelled()){
				switch(progress[0]) {
					// Level 1 counts as a quiet interval and level 6 as a saturated one; both feed
					// the grade in stopRec.
					case 1:mic.setImageResource(R.drawable.mic1); minimum_intervals++; break;
					case 2:mic.setImageResource(R.drawable.mic2); break;
					case 3:mic.setImageResource(R.drawable.mic3); break;
					case 4:mic.setImageResource(R.drawable.mic4); break;
					case 5:mic.setImageResource(R.drawable.mic5); break;
					case 6:mic.setImageResource(R.drawable.mic6); saturation_intervals++; break;
					default: mic.setImageResource(R.drawable.mic6); break;
				}
			}
		} 
			@Override
		protected void onPostExecute(Integer result) {
				LogCustom.d(TAG, "END VAD");
				stopRec();
		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is consumed and ends the test as cancelled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	cancelled();
			finish();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
