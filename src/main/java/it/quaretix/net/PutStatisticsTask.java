/*
 * Reports one finished conversation to the statistics server on a background thread. It sends a
 * form POST of user_a, user_b and duration to the preference base URL plus "/AddConversazione".
 * The response is never read and failures are only logged, so the caller gets no confirmation.
 * Construct it with the three values and call start().
 */
package it.quaretix.net;

import android.content.Context;

import it.quaretix.chat.R;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PutStatisticsTask extends Thread {

		private final String tag = "PutStatisticsTask";

		private Context context;
		
		private final String SERVLET_STATISTICS = "/AddConversazione";
		public static final String PARAM_DURATION = "duration";
		public static final String PARAM_USER_A = "user_a";
		public static final String PARAM_USER_B = "user_b";
		
		private String user_a;
		private String user_b;
		private String duration;  

		public PutStatisticsTask(Context context, String user_a, String user_b, String duration) {
			super();
			setPriority(Thread.MAX_PRIORITY);
			this.context = context;
			this.user_a = user_a;
			this.user_b = user_b;
			this.duration = duration;
		}

		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				LogCustom.d(tag, "SENDING HTTP POST REQUEST");
				HttpPost post = new HttpPost(
						Preference.getString(context, context.getString(R.string.prefStatisticsUrlKey), context.getString(R.string.statisticheUrl_nuvola)) + 
						SERVLET_STATISTICS);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair(PARAM_USER_A, user_a));
				nameValuePairs.add(new BasicNameValuePair(PARAM_USER_B, user_b));
				nameValuePairs.add(new BasicNameValuePair(PARAM_DURATION, duration));
				// No charset is passed here, unlike the UTF-8 form entities in the other tasks, so
				// the body uses the library's default form encoding.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				LogCustom.d(tag, "HTTPPOST:" +
						Preference.getString(context, context.getString(R.string.prefStatisticsUrlKey), context.getString(R.string.statisticheUrl_nuvola)) + 
						SERVLET_STATISTICS);
				// The full parameter list, including both user values, is written to the debug
				// log.
				LogCustom.d(tag, "HTTPPARAMS:" + nameValuePairs.toString());
				
				client.execute(post);
				
			} catch (Exception e1) {
				LogCustom.d(tag, e1.getMessage());
				e1.printStackTrace();
			}
			// The shutdown sits after the catch, so the connection manager is released on success
			// and on failure.
			client.getConnectionManager().shutdown();
		}
		
}
