package it.quaretix.stubs;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's microphone, which the host (Robolectric) lacks: a shadow of
 * MediaRecorder, registered for all tests in robolectric.properties. Between start and stop it
 * writes an AMR-NB file to the output file: the "#!AMR\n" header, then one 12.2 kbit/s frame per
 * 20 ms of recording. getMaxAmplitude gives a speech level for the first part of the recording,
 * then near silence; speaking sets the level and how long it lasts.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	private static final int FRAME_MILLIS = 20;
	/** A 12.2 kbit/s frame: its header byte (frame type 7, quality bit set), then 31 bytes of speech parameters. */
	private static final byte FRAME_HEADER = 0x3C;
	private static final int FRAME_BYTES = 31;
	private static final int SILENCE = 10;

	private static volatile int level = 8000;
	private static volatile long speechMillis = 1500;

	private final Random voice = new Random();
	private OutputStream out;
	private long start, frames;

	/** The level of each recording's first millis milliseconds; near silence comes after. */
	public static void speaking(int level, long millis) {
		Microphone.level = level;
		Microphone.speechMillis = millis;
	}

	@Implementation
	protected synchronized void start() {
		super.start();
		try {
			out = new FileOutputStream(getOutputPath());
			// The output format and encoder that were set are ignored and the file is always
			// AMR-NB, where MediaRecorder writes the format it was given.
			out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		start = System.currentTimeMillis();
		frames = 0;
	}

	@Implementation
	protected synchronized int getMaxAmplitude() {
		if (out == null)
			return 0;
		// MediaRecorder reports the largest amplitude sampled since the previous call, but here
		// the level depends only on the time recorded.
		return record() < speechMillis ? level : SILENCE;
	}

	@Implementation
	protected synchronized void stop() {
		if (out != null) {
			record();
			close();
		}
		super.stop();
	}

	@Implementation
	protected synchronized void release() {
		close();
		super.release();
	}

	/** Appends the frames of the time recorded since the last call and returns the time recorded. */
	private long record() {
		long recorded = System.currentTimeMillis() - start;
		byte[] frame = new byte[1 + FRAME_BYTES];
		try {
			for (; frames < recorded / FRAME_MILLIS; frames++) {
				// speech changes from frame to frame; silence gives the same frame each time
				if (frames * FRAME_MILLIS < speechMillis)
					voice.nextBytes(frame);
				else
					Arrays.fill(frame, (byte) 0);
				frame[0] = FRAME_HEADER;
				out.write(frame);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return recorded;
	}

	private void close() {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out = null;
	}
}
