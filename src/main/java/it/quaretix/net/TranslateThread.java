/*
 * Translates one message into the device's language on its own thread and reports the outcome by
 * broadcast. It sends a GET with the UTF-8 encoded text and the locale's language to a translation
 * URL read from the default shared preferences. It reads the JSON reply and takes
 * data.translations[0].translatedText. If the network or the JSON fails, the translation is left
 * empty. A broadcast limited to this app's package is still sent with both the original and the
 * translated text.
 */
package it.quaretix.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.quaretix.chat.R;
import it.quaretix.utils.LogCustom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TranslateThread extends Thread {
	private final String TAG = "TranslateThread";

	private Context context;
	private String readMessage;

	public TranslateThread(Context c, String message) {
		context = c;
		readMessage = message;
	}

	@Override
	public void run() {

		// Only the language code is used as the target, for example "it" for an Italian locale,
		// without the country.
		String lang = Locale.getDefault().getLanguage();
		LogCustom.d(TAG, "Locale:" + lang);

		BufferedReader in = null;
		String strJSONObject = "";

		try {
			HttpClient client = new DefaultHttpClient();
			// URLEncoder turns spaces into '+', so "ciao mondo" is sent as "q=ciao+mondo".
			String safeMessage = URLEncoder.encode(readMessage, "UTF-8");
			LogCustom.d(TAG, safeMessage);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String translateUrl = settings.getString(context.getString(R.string.prefTranslateUrlKey), "");

			// Gives, for example, translateUrl + "?ei=UTF-8&q=ciao+mondo&target=it"; an empty
			// preference leaves a URL with no host.
			HttpGet get = new HttpGet(translateUrl + "?ei=UTF-8&q=" + safeMessage + "&target=" + lang);

			HttpResponse responseGet = client.execute(get);
			in = new BufferedReader(new InputStreamReader(responseGet.getEntity().getContent(), "UTF-8"));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			client.getConnectionManager().shutdown();
			// The body is JSON read as UTF-8. Each line gets the platform separator appended.
			strJSONObject = sb.toString();
			LogCustom.d(TAG, "JSON:" + strJSONObject);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the reader when an exception interrupted the read; on the normal path it is
			// already closed, and closing it again does nothing.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		String answer="";
		// gestisco il json
		try {

			// Expects {"data":{"translations":[{"translatedText":...}]}} and uses only the first
			// entry; an empty body after a network failure throws JSONException, so answer stays
			// "".
			JSONTokener tokener = new JSONTokener(strJSONObject);
			JSONObject json = new JSONObject(tokener);
			json = json.getJSONObject("data");
			JSONArray values = json.getJSONArray("translations");
			JSONObject subElement = values.getJSONObject(0);

			answer = subElement.getString("translatedText");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		LogCustom.d(TAG, "Traduzione: " + answer);

		Intent i = new Intent("it.quaretix.android.androidim.Translate");
		// Restricts delivery to receivers inside this application's package.
		i.setPackage(context.getPackageName());
		// Sent on every path: TEXT carries the untranslated message and TRANSLATEDTEXT carries the
		// result or "".
		i.putExtra("TEXT", readMessage);
		i.putExtra("TRANSLATEDTEXT", answer);
		context.sendBroadcast(i);
	}

}
