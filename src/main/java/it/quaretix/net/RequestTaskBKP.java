/*
 * Sends the same phone-number request as RequestTask: the number is the stored Jabber id before
 * '@', appended to the registration URL, and the client's cookie store goes to the LogInActivity
 * after a successful read. The body comes back as text, or as "KO" when reading it fails. Unlike
 * RequestTask, the finishing step uses the result to drive the activity's bar progress dialog. Any
 * result other than "KO" advances the bar by one and shows the next message, and "KO" closes the
 * dialog and shows an error toast.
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

public class RequestTaskBKP extends AsyncTask<String, Void, String> {

	private final String SERVLET_REQUEST = "/Request?";
	private final String PARAM_PHONE = "phone=";	

	/**
	 * Shares its log tag with RequestTask, so entries from both classes look alike in the log.
	 */
	private final String tag = "RequestTask";
	private Activity activity;

	public RequestTaskBKP(Activity activity){
		this.activity=activity;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... strings) {

		// Left null when building or running the request throws, in which case the method returns
		// the empty string.
		HttpEntity resEntity = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {

			LogCustom.d(tag, "SENDING HTTP GET REQUEST");
			// Reads the Jabber id preference twice, once for the text and once to find '@'; an id
			// without '@' throws here and is caught below.
			String TMP_PHONE = URLEncoder.encode(Preference.getString(activity, activity.getString(R.string.prefJabberIdKey), "").substring(0,Preference.getString(activity, activity.getString(R.string.prefJabberIdKey), "").indexOf("@")),"UTF-8");

			HttpGet httpget = new HttpGet( Preference.getString(activity, activity.getString(R.string.prefRegistrationUrlKey),"") + SERVLET_REQUEST + PARAM_PHONE + TMP_PHONE);	
			LogCustom.d(tag, "HTTPGET:" +  Preference.getString(activity, activity.getString(R.string.prefRegistrationUrlKey),"") + SERVLET_REQUEST + PARAM_PHONE + TMP_PHONE);

			HttpResponse response = httpclient.execute(httpget);
			resEntity = response.getEntity();
			LogCustom.d(tag, "response.getEntity()");

		} catch (Exception e) {
			e.printStackTrace();
		}

		LogCustom.d(tag, "RECEIVING HTTP GET RESPONSE");
		String htmlResponse = "";
		if (resEntity != null) {
			try {
				// The cookie store is handed over only after the body is read; both read failures
				// turn the result into "KO".
				htmlResponse = EntityUtils.toString(resEntity, "UTF-8");
				((LogInActivity)activity).mCookie = httpclient.getCookieStore();
			} catch (ParseException e) {
				htmlResponse="KO";
				e.printStackTrace();
			} catch (IOException e) {
				htmlResponse="KO";
				e.printStackTrace();
			}
			LogCustom.i(tag, htmlResponse);
		}

		return htmlResponse;
	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}


	@Override
	protected void onPostExecute(String response) {	


		// Does nothing once the dialog has been closed, whatever the result.
		if (((LogInActivity)activity).barProgressDialog.isShowing()) {
			// The check ignores case, so "ko" counts as a failure too; each success moves the bar
			// one step and changes its message.
			if (!response.equalsIgnoreCase("KO")) {

				((LogInActivity)activity).barProgressDialog.incrementProgressBy(1);
				((LogInActivity)activity).barProgressDialog.setMessage(activity.getString(R.string.progressdialog_message2));

			}else{

				((LogInActivity)activity).barProgressDialog.dismiss();
				Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_LONG).show();

			}

		}
	}
}
