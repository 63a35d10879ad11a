/*
 * Sends the password for the stored account to a registration server from the login screen, then
 * either logs in or clears the stored credentials. doInBackground takes the password as params[0]
 * and derives the phone from the stored Jabber id. It sends both in a GET query to the preference
 * registration URL plus "/Register?" and returns the body, or "KO". onPostExecute runs on the UI
 * thread and checks LogInActivity's progress dialog to choose between login() and a reset. The
 * activity must be a LogInActivity, because its cookie store, dialog and login() are reached
 * through casts.
 */
package it.quaretix.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import it.quaretix.chat.R;
import it.quaretix.chat.activity.LogInActivity;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RegisterTask extends AsyncTask<String, Void, String> {

	private final String SERVLET_REGISTER = "/Register?";
	private final String PARAM_USERNAME = "phone=";
	private final String PARAM_PASSWORD = "password=";

	private final String tag = "RequestTask";

	private Activity activity;

	public RegisterTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		HttpEntity resEntity = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			LogCustom.d(tag, "SENDING HTTP GET REQUEST");
			// The phone is the part of the stored Jabber id before "@". If there is no "@",
			// indexOf returns -1 and substring throws; the catch then leaves answer as "KO".
			String safeTel = URLEncoder.encode(Preference.getString(activity, activity.getString(R.string.prefJabberIdKey), "").substring(0, Preference.getString(activity, activity.getString(R.string.prefJabberIdKey), "").indexOf("@")), "UTF-8");
			String safePassword = URLEncoder.encode(params[0].trim(), "UTF-8");
			HttpGet get=new HttpGet(Preference.getString(activity, activity.getString(R.string.prefRegistrationUrlKey), "") 
					+ SERVLET_REGISTER
					+ PARAM_USERNAME
					+ safeTel 
					+ "&"
					+ PARAM_PASSWORD
					+ safePassword);
			// The logged URL replaces the password with "***" but still shows the phone.
			LogCustom.d(tag, "HTTPGET:" + Preference.getString(activity, activity.getString(R.string.prefRegistrationUrlKey), "") 
					+ SERVLET_REGISTER
					+ PARAM_USERNAME
					+ safeTel 
					+ "&"
					+ PARAM_PASSWORD
					+ "***");
			client.setCookieStore(((LogInActivity) activity).mCookie);
			HttpResponse response=client.execute(get);
			resEntity = response.getEntity();
			LogCustom.d(tag, "response.getEntity()");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		LogCustom.d(tag, "RECEIVING HTTP GET RESPONSE");
		// Starting from "KO" makes every failure before a response count as failure. Any body
		// other than exactly "KO", including an empty one, counts as success.
		String answer = "KO";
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
			if (!answer.equals("KO")) {
				// The trimmed password is saved here, on the background thread, before
				// onPostExecute runs.
				Preference.set(activity, activity.getString(R.string.prefPasswordKey), params[0].trim());
			}
		}
		client.getConnectionManager().shutdown();
		return answer;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(String result) {
		LogCustom.i(tag, "result:[" + result + "]");
		if (((LogInActivity) activity).barProgressDialog.isShowing()) {
			// This check ignores case. On failure it clears the Jabber id, password and resource
			// preferences and shows an error toast.
			if (!result.equalsIgnoreCase("KO")) {
				((LogInActivity) activity).barProgressDialog.dismiss();
				((LogInActivity) activity).login();
			} else {
				((LogInActivity) activity).barProgressDialog.dismiss();
				Preference.set(activity, activity.getString(R.string.prefJabberIdKey), "");
				Preference.set(activity, activity.getString(R.string.prefPasswordKey), "");
				Preference.set(activity, activity.getString(R.string.prefResourceKey), "");
				Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		}
		else{
			// If the dialog is no longer showing, the stored credentials are cleared whatever the
			// result, and neither login() nor a toast follows.
			Preference.set(activity, activity.getString(R.string.prefJabberIdKey), "");
			Preference.set(activity, activity.getString(R.string.prefPasswordKey), "");
			Preference.set(activity, activity.getString(R.string.prefResourceKey), "");
		}

	}

}
