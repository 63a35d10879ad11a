/*
 * Puts two Android recorders behind one state machine, so callers record the same way whichever
 * output they want. In uncompressed mode, a reader thread started by start pulls PCM from
 * AudioRecord into a RandomAccessFile and keeps a running peak for getMaxAmplitude. stop ends that
 * thread and rewrites the header with the final size. The volatile state field is the only signal
 * the thread watches, so every move out of RECORDING also ends the reading loop.
 */
package it.quaretix.transcription;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import it.quaretix.utils.LogCustom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a file, in one of two ways chosen at construction:
 * uncompressed, PCM read through AudioRecord and written as a WAV file (a 44-byte RIFF header
 * whose sizes are filled in at stop); or compressed, AMR-NB through MediaRecorder.
 *
 * Use: constructor, setOutputFile, prepare, start, stop, release. The state is INITIALIZING
 * after the constructor, READY after prepare, RECORDING after start and STOPPED after stop or
 * release; a step that fails or comes out of order gives ERROR.
 *
 * getMaxAmplitude gives the largest absolute sample (0 to 32767) since the previous call, as
 * MediaRecorder.getMaxAmplitude does.
 */
public class RehearsalAudioRecorder {

	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	private static final String TAG = "RehearsalAudioRecorder";

	private final boolean uncompressed;
	/**
	 * Volatile because the reader thread polls it in readAudio while the caller's thread changes
	 * it. It also lets an ERROR set by the reader be seen by the caller.
	 */
	private volatile State state;
	private String filePath;

	// uncompressed: AudioRecord and the WAV file
	private AudioRecord audioRecord;
	private int sampleRate;
	private short channels;
	private short bitsPerSample;
	private byte[] buffer;
	private RandomAccessFile file;
	/**
	 * Bytes of PCM written after the header so far. writeHeader turns this into the two RIFF
	 * sizes.
	 */
	private int payloadSize;
	private Thread reader;
	/**
	 * The peak since the last getMaxAmplitude call. The reader thread raises it and the caller
	 * reads and resets it, both under this object's lock.
	 */
	private int maxAmplitude;

	// compressed
	private MediaRecorder mediaRecorder;

	/**
	 * audioSource, sampleRate, channelConfig and audioFormat are AudioRecord's and are used only
	 * when uncompressed is true.
	 */
	public RehearsalAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig,
			int audioFormat) {
		this.uncompressed = uncompressed;
		try {
			if (uncompressed) {
				this.sampleRate = sampleRate;
				// Only the two mono constants give 1 channel; any other configuration counts as
				// stereo.
				channels = (short) ((channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO
						|| channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2);
				// Any encoding other than 8-bit PCM is treated as 16-bit.
				bitsPerSample = (short) (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
				// at least 100 ms of audio per read
				int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat),
						sampleRate * channels * bitsPerSample / 8 / 10);
				// At 16000 Hz, mono and 16 bits, the 100 ms term is 16000*1*16/8/10 = 3200 bytes.
				// The buffer takes that or AudioRecord's minimum, whichever is larger.
				buffer = new byte[bufferSize];
				// AudioRecord's internal buffer is twice the read size, which leaves room for the
				// next chunk to arrive while the previous one is being written to the file.
				audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize * 2);
				// A bad combination of arguments can leave AudioRecord uninitialized without
				// throwing. It is turned into an exception here so the catch below sets ERROR.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new IllegalStateException("AudioRecord not initialized");
				}
			} else {
				mediaRecorder = new MediaRecorder();
				// MediaRecorder needs source, output format and encoder in this order, all before
				// setOutputFile and prepare.
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			state = State.INITIALIZING;
		} catch (Exception e) {
			LogCustom.e(TAG, "init: " + e.getMessage());
			// Every later step checks the state first, so after a failed construction each call
			// only logs and sets ERROR again.
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		// Accepted any number of times while INITIALIZING, and the last path wins. Once prepare
		// has run, a call here sets ERROR.
		if (state != State.INITIALIZING) {
			LogCustom.e(TAG, "setOutputFile in state " + state);
			state = State.ERROR;
			return;
		}
		filePath = path;
		if (!uncompressed) {
			try {
				mediaRecorder.setOutputFile(path);
			} catch (Exception e) {
				LogCustom.e(TAG, "setOutputFile: " + e.getMessage());
				state = State.ERROR;
			}
		}
	}

	public void prepare() {
		// A null filePath means setOutputFile never ran, so prepare would have nowhere to write.
		if (state != State.INITIALIZING || filePath == null) {
			LogCustom.e(TAG, "prepare in state " + state);
			state = State.ERROR;
			return;
		}
		try {
			if (uncompressed) {
				file = new RandomAccessFile(filePath, "rw");
				// Truncates any earlier file at this path, so a shorter new take does not keep old
				// bytes at its end.
				file.setLength(0);
				payloadSize = 0;
				// A header with size 0 reserves the first 44 bytes, and the reader thread appends
				// PCM right after it.
				writeHeader();
			} else {
				mediaRecorder.prepare();
			}
			state = State.READY;
		} catch (Exception e) {
			LogCustom.e(TAG, "prepare: " + e.getMessage());
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			LogCustom.e(TAG, "start in state " + state);
			state = State.ERROR;
			return;
		}
		try {
			if (uncompressed) {
				audioRecord.startRecording();
				// RECORDING is set before the thread starts. Otherwise readAudio's loop condition
				// would fail at once and the thread would exit without reading.
				state = State.RECORDING;
				reader = new Thread() {
					public void run() {
						readAudio();
					}
				};
				reader.start();
			} else {
				mediaRecorder.start();
				state = State.RECORDING;
			}
		} catch (Exception e) {
			LogCustom.e(TAG, "start: " + e.getMessage());
			state = State.ERROR;
		}
	}

	/**
	 * Ends the recording and completes the file.
	 */
	public void stop() {
		if (state != State.RECORDING) {
			LogCustom.e(TAG, "stop in state " + state);
			state = State.ERROR;
			return;
		}
		// Leaving RECORDING first is what ends readAudio's loop. The stop and join below then wait
		// for the thread's last write before the header is rewritten.
		state = State.STOPPED;
		try {
			if (uncompressed) {
				audioRecord.stop();
				// Joining before writeHeader makes payloadSize final and keeps the reader from
				// writing while the file pointer sits at the start.
				reader.join();
				// Rewrites the header in place with the real sizes. For example, 32000 bytes of
				// PCM give 32036 as the RIFF size and 32000 as the data size.
				writeHeader();
				file.close();
				file = null;
			} else {
				mediaRecorder.stop();
			}
		} catch (Exception e) {
			LogCustom.e(TAG, "stop: " + e.getMessage());
			state = State.ERROR;
		}
	}

	/**
	 * Stops a recording still running and frees the recorder. Safe to call more than once.
	 */
	public void release() {
		// A recording still running is stopped first, so its WAV header is completed before the
		// file is closed.
		if (state == State.RECORDING) {
			stop();
		}
		try {
			// The file is still open here if the recorder was prepared but never stopped, or if a
			// step failed after the file was opened.
			if (file != null) {
				file.close();
				file = null;
			}
		} catch (IOException e) {
			LogCustom.e(TAG, "release: " + e.getMessage());
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		// ERROR is kept, so a caller can still tell after release that the recording failed.
		if (state != State.ERROR) {
			state = State.STOPPED;
		}
	}

	public int getMaxAmplitude() {
		// Outside RECORDING there is no peak to report, so 0 is returned without touching either
		// recorder.
		if (state != State.RECORDING) {
			return 0;
		}
		if (uncompressed) {
			// Read and reset together under the lock, so a peak the reader thread adds in between
			// is not lost.
			synchronized (this) {
				int max = maxAmplitude;
				maxAmplitude = 0;
				return max;
			}
		}
		// Read once into a local so the null check and the call use the same object.
		// MediaRecorder's IllegalStateException is mapped to 0.
		MediaRecorder mr = mediaRecorder;
		try {
			return mr != null ? mr.getMaxAmplitude() : 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	/**
	 * Runs on its own thread while recording: appends what AudioRecord gives to the WAV file.
	 */
	private void readAudio() {
		while (state == State.RECORDING) {
			int n = audioRecord.read(buffer, 0, buffer.length);
			// A read that returns 0 or a negative error code writes nothing, and the loop checks
			// the state again.
			if (n <= 0) {
				continue;
			}
			try {
				file.write(buffer, 0, n);
				payloadSize += n;
			} catch (IOException e) {
				LogCustom.e(TAG, "write: " + e.getMessage());
				// ERROR ends this loop. stop then logs the unexpected state instead of rewriting
				// the header, and release closes the file.
				state = State.ERROR;
				return;
			}
			int max = 0;
			if (bitsPerSample == 16) {
				// 16-bit samples are little-endian: the low byte is masked and the high byte keeps
				// its sign. For example, bytes 0x10, 0xFF give (short) 0xFF10 = -240, which counts
				// as 240.
				for (int i = 0; i + 1 < n; i += 2) {
					max = Math.max(max, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
				}
			} else {
				for (int i = 0; i < n; i++) {
					// 8-bit PCM is unsigned, with silence at 128. The distance from 128 is shifted
					// by 8 to reach the 16-bit range, so a byte of 0x20 gives 96 << 8 = 24576.
					max = Math.max(max, Math.abs((buffer[i] & 0xff) - 128) << 8);
				}
			}
			synchronized (this) {
				maxAmplitude = Math.max(maxAmplitude, max);
			}
		}
	}

	/**
	 * The 44-byte RIFF/WAVE header for payloadSize bytes of PCM; the file pointer is left after it.
	 */
	private void writeHeader() throws IOException {
		// For 16000 Hz mono 16-bit this is 32000 bytes per second, and the block align written
		// below is 2.
		int byteRate = sampleRate * channels * bitsPerSample / 8;
		file.seek(0);
		file.writeBytes("RIFF");
		// WAV fields are little-endian while RandomAccessFile writes big-endian, hence every
		// reverseBytes. The 36 is the header's 44 bytes minus the 8 taken by the RIFF id and size.
		file.writeInt(Integer.reverseBytes(36 + payloadSize));
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		// 16 is the size of the PCM fmt chunk body, and the 1 that follows is the PCM format code.
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes(channels));
		file.writeInt(Integer.reverseBytes(sampleRate));
		file.writeInt(Integer.reverseBytes(byteRate));
		file.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8)));
		file.writeShort(Short.reverseBytes(bitsPerSample));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes(payloadSize));
	}
}
