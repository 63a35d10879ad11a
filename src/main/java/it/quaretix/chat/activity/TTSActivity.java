/*
 * Lets the user set voice gender, speed and pitch, type a text and have it spoken aloud. Each of
 * the three seek bars keeps a small integer level in the default shared preferences, so the
 * choices survive restarts. onCreate starts the platform's speech-data check and binds the views.
 * onActivityResult creates the TextToSpeech instance only when that check passes. Until then mTts
 * stays null, and the Speak and Stop buttons do nothing. At click time the Speak handler turns the
 * three levels into an engine package, a speech rate and a pitch.
 */
package it.quaretix.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.quaretix.chat.R;

public class TTSActivity extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Request code that lets onActivityResult recognise the reply to the speech-data check started
	 * in onCreate.
	 */
	private static final int MY_DATA_CHECK_CODE = 0;
	/**
	 * Null until onActivityResult gets a passing check result, so every use below tests for null
	 * first.
	 */
	private TextToSpeech mTts;
	private TextView tSpeed, tPitch, tGender;
	private SeekBar sSpeed, sPitch, sGender;
	private EditText eText;
	private Button bSpeak, bStop;
	private SharedPreferences settings;
	/**
	 * Reassigned from settings.edit() on each seek bar change, not kept open between changes.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speech);

		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Check for TTS engine
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The result comes back later through onActivityResult, so mTts is still null for the rest
		// of onCreate.
		startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

		tSpeed = (TextView) findViewById(R.id.textViewSpeed);
		tPitch = (TextView) findViewById(R.id.textViewPitch);
		tGender = (TextView) findViewById(R.id.textViewGender);

		sSpeed = (SeekBar) findViewById(R.id.seekBarSpeed);
		sPitch = (SeekBar) findViewById(R.id.seekBarPitch);
		sGender = (SeekBar) findViewById(R.id.seekBarGender);

		eText = (EditText) findViewById(R.id.editText1);

		String gender = "";
		// A missing key reads as 1 (male); a stored value other than 0 or 1 leaves the label with
		// the prefix only.
		int g = (settings.getInt(getString(R.string.prefGenderKey), 1));
		switch (g) {
		case (0): {
			gender = getString(R.string.tts_sex_female);
			break;
		}
		case (1): {
			gender = getString(R.string.tts_sex_male);
			break;
		}
		}
		tGender.setText(getString(R.string.tts_sex) + " " + gender);
		// The progress is restored before the listener is attached below, so restoring it does not
		// write the preference back.
		sGender.setProgress(g);

		int s = (settings.getInt(getString(R.string.prefSpeedKey), 1));
		String speed = "";
		switch (s) {
		case (0): {
			speed = getString(R.string.tts_speed_slow);
			break;
		}
		case (1): {
			speed = getString(R.string.tts_speed_normal);
			break;
		}
		case (2): {
			speed = getString(R.string.tts_speed_fast);
			break;
		}
		}
		tSpeed.setText(getString(R.string.tts_speed) + " " + speed);
		sSpeed.setProgress(s);

		int p = (settings.getInt(getString(R.string.prefPitchKey), 1));
		String pitch = "";
		switch (p) {
		case (0): {
			pitch = getString(R.string.tts_pitch_young);
			break;
		}
		case (1): {
			pitch = getString(R.string.tts_pitch_adult);
			break;
		}
		case (2): {
			pitch = getString(R.string.tts_pitch_anziano);
			break;
		}
		}
		tPitch.setText(getString(R.string.tts_pitch) + " " + pitch);
		sPitch.setProgress(p);

		SeekBar.OnSeekBarChangeListener seekGenderListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Runs on every progress change, whether from the user or from code, and saves the new
			// level at once.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue,
					boolean fromUser) {
				String text = "";
				int g = sGender.getProgress();
				switch (g) {
				case (0): {
					text = getString(R.string.tts_sex_female);
					break;
				}
				case (1): {
					text = getString(R.string.tts_sex_male);
					break;
				}
				}
				tGender.setText(getString(R.string.tts_sex) + " " + text);
				editor = settings.edit();
				editor.putInt(getString(R.string.prefGenderKey), g);
				// commit writes synchronously, so the new level is stored before the handler
				// returns.
				editor.commit();
			}
		};

		sGender.setOnSeekBarChangeListener(seekGenderListener);

		SeekBar.OnSeekBarChangeListener pitchSeekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue,
					boolean fromUser) {
				int p = sPitch.getProgress();
				String pitch = "";
				switch (p) {
				case (0): {
					pitch = getString(R.string.tts_pitch_young);
					break;
				}
				case (1): {
					pitch = getString(R.string.tts_pitch_adult);
					break;
				}
				case (2): {
					pitch = getString(R.string.tts_pitch_anziano);
					break;
				}

				}
				tPitch.setText(getString(R.string.tts_pitch) + " " + pitch);
				editor = settings.edit();
				editor.putInt(getString(R.string.prefPitchKey), p);
				editor.commit();
			}
		};

		sPitch.setOnSeekBarChangeListener(pitchSeekListener);

		SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue,
					boolean fromUser) {
				int s = sSpeed.getProgress();
				String speed = "";
				switch (s) {
				case (0): {
					speed = getString(R.string.tts_speed_slow);
					break;
				}
				case (1): {
					speed = getString(R.string.tts_speed_normal);
					break;
				}
				case (2): {
					speed = getString(R.string.tts_speed_fast);
					break;
				}
				}
				tSpeed.setText(getString(R.string.tts_speed) + " " + speed);
				editor = settings.edit();
				editor.putInt(getString(R.string.prefSpeedKey), s);
				editor.commit();
			}

		};

		sSpeed.setOnSeekBarChangeListener(speedSeekListener);

		bSpeak = (Button) findViewById(R.id.buttonSpeak);
		// The three seek bars are read at click time, so the saved preferences play no part in
		// speaking.
		bSpeak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = eText.getText().toString();
				String engine = "";
				int g = sGender.getProgress();
				switch (g) {
				case (0): {
					// femminile
					engine = "com.svox.pico";

					if (!isPackageInstalled(engine)) {
						engine = "com.google.android.tts";
						if (!isPackageInstalled(engine)) {
							Toast.makeText(TTSActivity.this, getString(R.string.tts_download_pico), Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case (1): {
					// maschile
					engine = "com.ivona.tts";
					// If this package is missing, the toast is shown and the speak guard below
					// skips speaking.
					if (!isPackageInstalled(engine)) {
						Toast.makeText(TTSActivity.this, getString(R.string.tts_download_ivona), Toast.LENGTH_LONG).show();
					}
					break;
				}
				}

				// Speed level to rate multiplier, e.g. level 0 gives 0.8 and level 2 gives 1.2;
				// any other level keeps 1.
				float speech = 1f;
				int s = sSpeed.getProgress();
				switch (s) {
				case (0): {
					speech = 0.8f;
					break;
				}
				case (1): {
					speech = 1f;
					break;
				}
				case (2): {
					speech = 1.2f;
					break;
				}
				}

				float pitch = 1f;
				int p = sPitch.getProgress();
				// The pitch also depends on the gender level, e.g. pitch 2 gives 0.1 with gender 1
				// but 0.6 with gender 0; level 1 gives 1 for both.
				switch (p) {
				case (0):
					if (g == 1)
						pitch = 100;
					else
						pitch = 1.2f;
					break;
				case (1):
					pitch = 1f;
					break;
				case (2):
					if (g == 1)
						pitch = 0.1f;
					else
						pitch = 0.6f;
					break;

				}

				// Speaks only when the check has passed and the chosen engine package exists;
				// otherwise the click does nothing beyond any toast.
				if (mTts != null && isPackageInstalled(engine)) {
					mTts.setEngineByPackageName(engine);
					mTts.setPitch(pitch);
					mTts.setSpeechRate(speech);
					// QUEUE_FLUSH drops any text still queued or playing and speaks the new text
					// in its place.
					mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});

		bStop = (Button) findViewById(R.id.buttonStop);
		bStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops only while speech is playing and the engine exists.
				if (mTts != null && mTts.isSpeaking()) {
					mTts.stop();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
			// Any other result opens the install screen and leaves mTts null.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// This activity serves as its own init listener.
				mTts = new TextToSpeech(this, this);
			} else {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	/**
	 * The init status is ignored, so a Speak click does not wait for the engine to report that it
	 * is ready.
	 */
	@Override
	public void onInit(int status) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Speech stops whenever the activity leaves the foreground.
		if (mTts != null) {
			mTts.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTts != null) {
			// Releases the engine; mTts is not used again after this.
			mTts.shutdown();
		}
	}

	/**
	 * Returns true when the package manager knows the package; a NameNotFoundException yields
	 * false.
	 */
	boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		return info != null;
	}

}
