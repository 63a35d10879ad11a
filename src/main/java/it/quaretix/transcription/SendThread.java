/*
 * Uploads a recorded utterance to a speech-recognition server and stores the outcome on the
 * Recorder that started it. The constructor copies the server URL, user id, app name and device
 * model from the Recorder. The run first checks that the language is one of four the server
 * handles. It then posts a multipart form with decoding options and the audio file. The reply is a
 * first line with the decoder's time and then a result document. TranscriptionResultParser turns
 * that document into recorder.utterances, while any failure puts a localized message in
 * recorder.errmsg instead. Every path ends by sending an empty message to the parent handler,
 * which then reads whichever of the two fields was set.
 */
package it.quaretix.transcription;

import android.os.Build;
import android.os.Handler;

import it.quaretix.chat.R;
import it.quaretix.utils.LogCustom;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SendThread extends Thread{

	private final String TAG = "SENDTHREAD";

	private Handler parentHandler;
	private Recorder recorder;

	/**
	 * Always replaced in the constructor by the Recorder's decoder URL.
	 */
	private String serverUrl = "http://asr.example:8080/asr/JobSubmitTest";
	private String uid = "";
	private String app = "";
	private String device = "";

	public SendThread(Handler parentHandler, Recorder recorder){
		this.parentHandler = parentHandler;
		this.recorder = recorder;
		// Runs at the highest thread priority.
		setPriority(MAX_PRIORITY);
		serverUrl = recorder.EXTRA_DECODER_URL;
		uid = recorder.EXTRA_UID;
		// Spaces and dots are removed from the app name and device model, so "My App 2.0" is sent
		// as "MyApp20".
		app = recorder.EXTRA_APP_NAME.replace(" ", "").replace(".", "");
		device = Build.MODEL.replace(" ", "").replace(".", "");
	}

	public void run(){


		HttpEntity resEntity = null;
		
		LogCustom.d(TAG, "check: " + recorder.EXTRA_LANGUAGE );
		// Only de-DE, it-IT, pt-BR and pt-PT are accepted, with exact case. Any other language
		// sends nothing, sets errmsg and still notifies the handler below.
		if (!recorder.EXTRA_LANGUAGE.equals("de-DE") && !recorder.EXTRA_LANGUAGE.equals("it-IT") && !recorder.EXTRA_LANGUAGE.equals("pt-BR") && !recorder.EXTRA_LANGUAGE.equals("pt-PT")){
			//errore: lingua non supportata			
			LogCustom.e(TAG, "error: " + recorder.EXTRA_LANGUAGE );
			recorder.errmsg = recorder.getString(R.string.notSupportedLanguage);
		}
		else{
			// preparo l'invio
			HttpClient client = new DefaultHttpClient();

			try {
				LogCustom.d(TAG, "SENDING HTTP POST REQUEST:" + serverUrl );
				HttpPost httpPost = new HttpPost(serverUrl);					
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// nbests carries the maximum number of alternative results as text.
				StringBody p_nbests = new StringBody(""+recorder.EXTRA_MAX_RESULTS);					
				reqEntity.addPart("nbests", p_nbests);

				StringBody p_debug = new StringBody("true");					
				reqEntity.addPart("debug", p_debug);

				StringBody p_uncompressed;
				File f;
				// The file is built by plain concatenation, so recorder.filePath must end with a
				// path separator. An uncompressed recording is read from test.wav, any other from
				// test.amr.
				if(recorder.EXTRA_RECORDING_UNCOMPRESSED){
					LogCustom.i(TAG, "EXTRA_RECORDING_UNCOMPRESSED = true");
					p_uncompressed = new StringBody("true");
					f = new File(recorder.filePath + "test.wav");
				}else{
					LogCustom.i(TAG, "EXTRA_RECORDING_UNCOMPRESSED = false");
					p_uncompressed = new StringBody("false");
					f = new File(recorder.filePath + "test.amr");
				}
				reqEntity.addPart("uncompressed", p_uncompressed);

				StringBody p_gzip;
				// With gzip on, the file becomes test.gzip whatever the compression choice above,
				// while the uncompressed part still reports that earlier choice.
				if(recorder.EXTRA_RECORDING_GZIP){
					LogCustom.i(TAG, "EXTRA_RECORDING_GZIP = true");
					p_gzip = new StringBody("true");
					f = new File(recorder.filePath +"test.gzip");
				} else{
					p_gzip = new StringBody("false");
				}
				reqEntity.addPart("gzip", p_gzip);

				StringBody p_language = new StringBody(""+recorder.EXTRA_LANGUAGE);
				reqEntity.addPart("language", p_language);

				// Only it-IT requests carry the extra demo=true part.
				if(recorder.EXTRA_LANGUAGE.equals("it-IT")){

					LogCustom.i(TAG, "EXTRA_HIGH_PRIORITY = true");
					StringBody p_demo = new StringBody("true");
					reqEntity.addPart("demo", p_demo);
				}

				StringBody p_uid = new StringBody(uid);
				reqEntity.addPart("uid", p_uid);

				StringBody p_device = new StringBody(device);
				reqEntity.addPart("device", p_device);

				StringBody p_app = new StringBody(app);
				reqEntity.addPart("app", p_app);					

				// The audio goes in the part named "myFile". A file that can't be read fails
				// during execute and is caught below, leaving resEntity null.
				FileBody bin = new FileBody(f);
				reqEntity.addPart("myFile", bin);
				httpPost.setEntity(reqEntity);

				LogCustom.d(TAG, "client.execute(post)");
				HttpResponse response = client.execute(httpPost);
				resEntity = response.getEntity();
				LogCustom.d(TAG, "response.getEntity()");

			} catch (Exception e) {
				LogCustom.e(TAG, "ERRORE: " + e.getMessage());
				e.printStackTrace();
			}

			LogCustom.d(TAG, "RECEIVING HTTP POST RESPONSE");
			// Stays "" when no entity arrived or its body could not be read.
			String xmlresponse = "";
			if (resEntity != null) {
				try {
					xmlresponse = EntityUtils.toString(resEntity,"UTF-8");
				} catch (ParseException e1) {
					
					LogCustom.d(TAG, "EntityUtils.toString ParseException:" + e1.getMessage());
					e1.printStackTrace();
				} catch (IOException e1) {
					LogCustom.d(TAG, "EntityUtils.toString IOException:" + e1.getMessage());
					e1.printStackTrace();
				}
			}
			// The body has already been fully read into a string, so closing the connections here
			// loses nothing.
			client.getConnectionManager().shutdown();


			LogCustom.d(TAG, "RECEIVED HTTP POST RESPONSE - PARSING RESULTS");

			LogCustom.d(TAG, "Server answer:"+xmlresponse);
			
			// The reply must begin with a number on its own line. For example, "1520\n<results>…"
			// sets decoder_time to 1520, and only the text after the first newline goes to the
			// parser.
			try {
				// prelevo il tempo impiegato dal decoder e lo scarto dalla stringa
				recorder.decoder_time = Long.parseLong(xmlresponse.substring(0, xmlresponse.indexOf("\n")).replace("\n", "") );
				xmlresponse = xmlresponse.substring(xmlresponse.indexOf("\n")+1);
				recorder.utterances = TranscriptionResultParser.parseResults(new StringReader(xmlresponse));
			} catch (IllegalArgumentException e) {
				// A non-numeric first line raises NumberFormatException, which extends
				// IllegalArgumentException, so it is reported as not parsable.
				LogCustom.d(TAG, "Errore parse IllegalArgumentException:" + e.getMessage());
				recorder.errmsg = recorder.getString(R.string.notParsable);
			}catch (ParserConfigurationException e) {
				LogCustom.d(TAG, "Errore parse ParserConfigurationException:" + e.getMessage());
				recorder.errmsg = recorder.getString(R.string.notParsable);
			}catch (IOException e) {
				LogCustom.d(TAG, "Errore parse IOException:" + e.getMessage());
				recorder.errmsg = recorder.getString(R.string.notReachable);
			}catch (Exception e) {
				// An empty reply, or one with no newline, makes substring(0, -1) throw; that ends
				// here and is reported as not reachable.
				LogCustom.d(TAG, "Errore parse Exception:" + e.getMessage());
				recorder.errmsg = recorder.getString(R.string.notReachable);
			}
		}
		
		// Sent on every path, including the unsupported-language one, so the handler must check
		// errmsg before using utterances.
		parentHandler.sendEmptyMessage(0);
	}
	
	
	/**
	 * Reads the first line as the decoder time and returns the remaining lines, each ending in
	 * "\n". An empty stream gives a null first line, and the parse then throws.
	 */
	public String convertStreamToString(InputStream is) throws Exception {
		// Convert the content stream to a String
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line="";
		StringBuilder total = new StringBuilder();
		
		// prima riga: tempo del decoder
		line = in.readLine();
		recorder.decoder_time = Long.parseLong(line.replace("\n", "") );
		
		while ((line = in.readLine()) != null) {
			total.append(line + "\n");
		}
		is.close();		
		return total.toString();
	}

}
