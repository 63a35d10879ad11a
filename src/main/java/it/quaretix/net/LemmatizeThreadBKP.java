/*
 * Sends a text to a fixed lemmatization endpoint as a URL-encoded GET query and broadcasts the
 * original text plus a result string under the LIS action. run() fetches the body and getLis()
 * walks the nested JSON into Lis records collected in a LisList. LisList.getLis() then supplies
 * the string placed in the "LIS" extra. A broadcast is always sent, even when the request or the
 * parsing fails; in that case "LIS" is null.
 */
package it.quaretix.net;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import it.quaretix.chat.models.Lis;
import it.quaretix.chat.models.LisList;
import it.quaretix.utils.LogCustom;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LemmatizeThreadBKP extends Thread {

	private final String TAG = "LEMMATIZETHREAD";
	private final String serverUrl = "http://203.0.113.10/nls?Text=";

	private Context context;

	private String testo;
	private String lis;

	public LemmatizeThreadBKP(Context context, String testo) {
		super();
		setPriority(Thread.MAX_PRIORITY);

		this.context = context;
		this.testo = testo;
	}

	public void run() {
		HttpEntity resEntity = null;
		try {
			LogCustom.d(TAG, "SENDING HTTP POST REQUEST");
			// Encoding with UTF-8 keeps spaces and accented characters from breaking the query
			// string that is appended to serverUrl.
			String safeMessage = URLEncoder.encode(testo, "UTF-8");


			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(serverUrl + safeMessage);
			LogCustom.d(TAG, "client.execute(get)");
			HttpResponse response = client.execute(get);
			resEntity = response.getEntity();
			LogCustom.d(TAG, "response.getEntity()");

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		LogCustom.d(TAG, "RECEIVING HTTP GET RESPONSE");
		// If reading the body fails, answer stays empty. getLis("") then fails in the JSON parser
		// and returns null.
		String answer = "";
		if (resEntity != null) {
			try {
				answer = EntityUtils.toString(resEntity, "UTF-8");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// lis is assigned only here, so with no entity it keeps its default value of null.
			lis = getLis(answer);
		}
		LogCustom.d(TAG, "RECEIVED HTTP POST RESPONSE - PARSING RESULTS");
		LogCustom.d(TAG, "Server answer:" + answer);
		LogCustom.d(TAG, "LIS:" + lis);
		Intent intent = new Intent("it.quaretix.android.androidim.LIS");
		intent.putExtra("TEXT", testo);
		intent.putExtra("LIS", lis);
		context.sendBroadcast(intent);
	}

	private LisList getLisList(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, LisList.class);
	}

	/**
	 * Expects an outer array whose first element is the array of term objects. For each term it
	 * uses only the first entry of the first MORPHO array and the first SYN EDGE, so any further
	 * entries are ignored.
	 */
	private String getLis(String jsonanswer) {
		LisList lisList=new LisList(); 
		try {
			JSONArray json = new JSONArray(jsonanswer);
			JSONArray root = json.getJSONArray(0);
			// CPOSTAG and POSTAG are never read from the response, so every Lis gets empty strings
			// for them.
			String CPOSTAG = "";
			String POSTAG = "";
			
			for (int termini = 0; termini < root.length(); termini++) {
				JSONObject termine = root.getJSONObject(termini);

				JSONArray morpho1 = termine.getJSONArray("MORPHO");
				JSONArray morpho2 = morpho1.getJSONArray(0);
				JSONObject morphoObj = morpho2.getJSONObject(0);
				JSONObject synObj = termine.getJSONObject("SYN");
				JSONArray edge = synObj.getJSONArray("EDGE");
				JSONObject edgeObj = edge.getJSONObject(0);

				// getString throws JSONException for any absent key, and that discards the whole
				// sentence by returning null rather than skipping the one term.
				String LEMMA = morphoObj.getString("LEMMA");
				String MOOD = morphoObj.getString("MOOD");
				String TENSE = morphoObj.getString("TENSE");
				String PERSON = morphoObj.getString("PERSON");
				String NUMBER = morphoObj.getString("NUMBER");
				String ID = synObj.getString("ID");
				String HEAD = synObj.getString("HEAD");
				String POS = edgeObj.getString("POS");
				String DEPREL = edgeObj.getString("DEPREL");
				Lis lisTerm = new Lis(LEMMA, CPOSTAG, POSTAG, MOOD, TENSE, PERSON, NUMBER, ID, HEAD, POS, DEPREL);

				LogCustom.i(TAG, "Lemma:" + LEMMA +
						" cpos:" + CPOSTAG +
						" pos:" + POSTAG +
						" mood:" + MOOD +
						" tense:" + TENSE +
						" person:" + PERSON +
						" number:" + NUMBER +
						" id:" + ID +
						" head:" + HEAD +
						" pos:" + POS +
						" deprel:" + DEPREL);
				lisList.add(lisTerm);
			}

		} catch (ParseException e1) {
			LogCustom.d(TAG, "EntityUtils.toString ParseException:" + e1.getMessage());
			e1.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return lisList.getLis();
	}
}
