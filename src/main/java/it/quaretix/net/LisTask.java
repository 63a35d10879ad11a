/*
 * Sends a text to a configurable server on a background thread and broadcasts the returned result
 * under the LIS action, paired with the original text. run() posts the text as the UTF-8 form
 * field "text" to the preference base URL plus "/IS" and reads the body. It takes data.is from a
 * JSON envelope whose status is true. Every failure path substitutes the service_unavailable
 * string, so each run sends exactly one broadcast.
 */
package it.quaretix.net;

import android.content.Context;
import android.content.Intent;

import it.quaretix.chat.R;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LisTask extends Thread {

	private final String tag = "LisTask";

	private Context context;

	private String testo;
	private String lis;

	private final String SERVLET_LIS = "/IS";
	private final String PARAM_TEXT = "text";

	public LisTask(Context context, String testo) {
		super();
		setPriority(Thread.MAX_PRIORITY);
		this.context = context;
		this.testo = testo;
		// lis starts as the input text, but every path in run() reassigns it before the broadcast.
		this.lis = testo;
	}

	public void run() {
		HttpEntity resEntity = null;
		HttpClient client = new DefaultHttpClient();
		try {
			LogCustom.d(tag, "SENDING HTTP POST REQUEST");
			HttpPost post = new HttpPost(
					Preference.getString(context, context.getString(R.string.preflisUrlKey), context.getString(R.string.lisUrl_nuvola)) + 
					SERVLET_LIS);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair(PARAM_TEXT, testo));
			// Passing UTF-8 to the form entity keeps non-ASCII text intact in the posted body.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			LogCustom.d(tag, "HTTPPOST:" +
					Preference.getString(context, context.getString(R.string.preflisUrlKey), context.getString(R.string.lisUrl_nuvola)) + 
					SERVLET_LIS);

			HttpResponse response = client.execute(post);
			resEntity = response.getEntity();
			LogCustom.d(tag, "response.getEntity()");
		} catch (Exception e1) {
			LogCustom.d(tag, e1.getMessage());
			e1.printStackTrace();
		}
		LogCustom.d(tag, "RECEIVING HTTP GET RESPONSE");
		// With no entity, answer stays empty. That is not "KO", so it reaches the JSON parser,
		// which throws and yields service_unavailable.
		String answer = "";
		if (resEntity != null) {
			try {
				answer = EntityUtils.toString(resEntity, "UTF-8");
			} catch (ParseException e) {
				answer = "KO";
				e.printStackTrace();
			} catch (IOException e) {
				answer = "KO";
				e.printStackTrace();
			}
			LogCustom.i(tag, answer);
		}
		client.getConnectionManager().shutdown();
		if (answer.equals("KO")) {
			lis = context.getString(R.string.service_unavailable);
		} else {
			try {
				JSONObject jsonAnswer = null;
				jsonAnswer = new JSONObject(answer);
				boolean status = jsonAnswer.getBoolean("status");
				// A false status and a missing data.is both end in the same unavailable message,
				// so receivers cannot tell the two apart.
				if (status == true) {
					JSONObject data = jsonAnswer.getJSONObject("data");
					lis = data.getString("is");
				} else {
					lis = context.getString(R.string.service_unavailable);
				}
			} catch (JSONException e) {
				lis = context.getString(R.string.service_unavailable);
			}
		}
		Intent intent = new Intent("it.quaretix.android.androidim.LIS");
		intent.putExtra("TEXT", testo);
		intent.putExtra("LIS", lis);
		context.sendBroadcast(intent);
	}

}
