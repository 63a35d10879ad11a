/*
 * Fetches aggregate usage statistics from the statistics server on a background thread and
 * rebroadcasts them as a SERVER_STATS intent. The caller builds it with a Context and calls
 * start(). run() posts an empty request to the preference base URL plus "/GetStats" and reads the
 * body as UTF-8. It then parses the JSON envelope, copies eight integer counters into fields, and
 * puts each into the intent under its PARAM_ name. When the transfer or the parsing fails, no
 * broadcast is sent.
 */
package it.quaretix.net;

import android.content.Context;
import android.content.Intent;

import it.quaretix.chat.R;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatisticsTask extends Thread {

		private final String tag = "StatisticsTask";

		private Context context;
		
		private final String SERVLET_STATISTICS = "/GetStats";
		/**
		 * Each constant is both the key read from the JSON "data" object and the intent extra
		 * name, so renaming one changes both sides at once.
		 */
		public static final String PARAM_num_conversazioni = "num_conversazioni";
		public static final String PARAM_sec_conversazioni = "sec_conversazioni";
		public static final String PARAM_sec_conversazioni_media = "sec_conversazioni_media";
		public static final String PARAM_num_parole = "num_parole";
		public static final String PARAM_num_parole_media = "num_parole_media";
		public static final String PARAM_num_trascrizioni = "num_trascrizioni";
		public static final String PARAM_sec_trascrizioni = "sec_trascrizioni";
		public static final String PARAM_sec_trascrizioni_media = "sec_trascrizioni_media";
		
		/**
		 * Counters start at 0, so a response whose status is false still broadcasts, with every
		 * counter at zero.
		 */
		private Integer num_conversazioni = 0;
		private Integer sec_conversazioni = 0;
		private Integer sec_conversazioni_media = 0;
		private Integer num_parole = 0;
		private Integer num_parole_media = 0;
		private Integer num_trascrizioni = 0;
		private Integer sec_trascrizioni = 0;
		private Integer sec_trascrizioni_media = 0;

		public GetStatisticsTask(Context context) {
			super();
			setPriority(Thread.MAX_PRIORITY);
			this.context = context;		
		}

		public void run() {
			HttpEntity resEntity = null;
			// A new client is made on every run. Its connection manager is shut down only after
			// the body has been read, so the entity must be consumed before that shutdown.
			HttpClient client = new DefaultHttpClient();
			try {
				LogCustom.d(tag, "SENDING HTTP POST REQUEST");
				// The base URL is the stored preference, or the bundled default string resource
				// when none is set. It is built twice, once for the request and once for the log
				// line.
				HttpPost post = new HttpPost(
						Preference.getString(context, context.getString(R.string.prefStatisticsUrlKey), context.getString(R.string.statisticheUrl_nuvola)) +
						SERVLET_STATISTICS);
				
				LogCustom.d(tag, "HTTPPOST:" +
						Preference.getString(context, context.getString(R.string.prefStatisticsUrlKey), context.getString(R.string.statisticheUrl_nuvola)) + 
						SERVLET_STATISTICS);
				
				HttpResponse response = client.execute(post);
				resEntity = response.getEntity();
				LogCustom.d(tag, "response.getEntity()");
			} catch (Exception e1) {
				LogCustom.d(tag, e1.getMessage());
				e1.printStackTrace();
			}
			LogCustom.d(tag, "RECEIVING HTTP GET RESPONSE");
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
			// An empty answer still enters this branch. new JSONObject("") throws JSONException,
			// so that case also returns without broadcasting.
			if (!answer.equals("KO")) {
				try {
					JSONObject jsonAnswer = null;
					jsonAnswer = new JSONObject(answer);
					// getBoolean throws when "status" is missing, which also ends run() without a
					// broadcast.
					boolean status = jsonAnswer.getBoolean("status");
					if (status) {
						JSONObject data = jsonAnswer.getJSONObject("data");
						// If a key is missing, getInt throws partway through. The fields already
						// assigned keep their new values, but no intent is sent.
						num_conversazioni = data.getInt(PARAM_num_conversazioni);
						sec_conversazioni = data.getInt(PARAM_sec_conversazioni);
						sec_conversazioni_media = data.getInt(PARAM_sec_conversazioni_media);
						num_parole = data.getInt(PARAM_num_parole);
						num_parole_media = data.getInt(PARAM_num_parole_media);
						num_trascrizioni = data.getInt(PARAM_num_trascrizioni);
						sec_trascrizioni = data.getInt(PARAM_sec_trascrizioni);
						sec_trascrizioni_media = data.getInt(PARAM_sec_trascrizioni_media);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			} else {
				return;
			}
			Intent intent = new Intent("it.quaretix.android.androidim.SERVER_STATS");
			intent.putExtra(PARAM_num_conversazioni, num_conversazioni);
			intent.putExtra(PARAM_sec_conversazioni, sec_conversazioni);
			intent.putExtra(PARAM_sec_conversazioni_media, sec_conversazioni_media);
			intent.putExtra(PARAM_num_parole, num_parole);
			intent.putExtra(PARAM_num_parole_media, num_parole_media);
			intent.putExtra(PARAM_num_trascrizioni, num_trascrizioni);
			intent.putExtra(PARAM_sec_trascrizioni, sec_trascrizioni);
			intent.putExtra(PARAM_sec_trascrizioni_media, sec_trascrizioni_media);
			context.sendBroadcast(intent);
		}
		
}
