/*
 * String keys and names for the intent extras that TestRecorder.getExtras reads. Each field is
 * matched against the launching intent, and getExtras supplies its own default when an extra is
 * absent.
 */
package it.quaretix.mictest;

public class Quaretix85Recognizer {
	public static String EXTRA_RECORDING_UNCOMPRESSED = "recording-uncompressed";
    public static String EXTRA_RECORDING_GZIP = "recording-gzip";
    public static String SHOW_NBEST_DIALOG = "show-nbest-dialog";
    public static String EXTRA_MAX_RESULTS = "android.speech.extra.MAX_RESULTS";
    public static String EXTRA_MAX_TIMEOUT = "max-timeout";
    public static String EXTRA_PROMPT = "android.speech.extra.PROMPT";
    public static String EXTRA_LANGUAGE = "android.speech.extra.LANGUAGE";
    public static String EXTRA_DEBUG_DUMP_TO_SDCARD = "debug-dump-raw";
    public static String EXTRA_MAX_SILENCE = "max-silence";
    public static String EXTRA_DECODER_URL = "decoder-url";
    public static String EXTRA_HIGH_PRIORITY = "high-priority";
    public static String EXTRA_APP_NAME = "app-name";
    public static String EXTRA_UID = "user-id";
}
