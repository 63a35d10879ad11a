/*
 * Asks a web server, on a background thread, for a request tied to the logged-in user and returns
 * the response body as text. The phone number is cut from the stored Jabber id and appended to the
 * registration URL held in preferences. A successful read also hands the HTTP client's cookie
 * store to the LogInActivity. The result is an empty string when the request fails and "KO" when
 * the body can't be read. Once done, it ignores the result and, if the progress dialog is still
 * showing, dismisses it and switches the activity from its main and loading layouts to the
 * password layout.
 */
package it.quaretix.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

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

public class RequestTask extends AsyncTask<String, Void, String> {

	private final String SERVLET_REQUEST = "/Request?";
	private final String PARAM_PHONE = "phone=";	

	private final String tag = "RequestTask";
	private Activity activity;
	
	public RequestTask(Activity activity){
		this.activity=activity;
	}

	@Override
	protected void onPreExecute() {
		
	}
	
	/**
	 * invia al web server una richiesta per ottenere la password
	 */
	@Override
	protected String doInBackground(String... strings) {

		// Stays null if anything before the response is received throws, for example a stored id
		// with no '@', which makes substring fail; that leaves the result as the empty string.
		HttpEntity resEntity = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {

			LogCustom.d(tag, "SENDING HTTP GET REQUEST");
			// mi salvo in una variabile il numero di telefono (nome dell'utente loggato)
			String TMP_PHONE = URLEncoder.encode(Preference.getString(activity, activity.getString(R.string.prefJabberIdKey), "").substring(0,Preference.getString(activity, activity.getString(R.string.prefJabberIdKey), "").indexOf("@")),"UTF-8");

			// The phone value is the Jabber id up to '@', URL-encoded as UTF-8, so "12345@x" gives
			// "phone=12345" appended after the registration URL and "/Request?".
			HttpGet httpget = new HttpGet( Preference.getString(activity, activity.getString(R.string.prefRegistrationUrlKey),"") + SERVLET_REQUEST + PARAM_PHONE + TMP_PHONE);	
			LogCustom.d(tag, "HTTPGET:" +  Preference.getString(activity, activity.getString(R.string.prefRegistrationUrlKey),"") + SERVLET_REQUEST + PARAM_PHONE + TMP_PHONE);
			
			HttpResponse response = httpclient.execute(httpget);
			resEntity = response.getEntity();
			LogCustom.d(tag, "response.getEntity()");

		} catch (Exception e) {
			e.printStackTrace();
		}

		LogCustom.d(tag, "RECEIVING HTTP GET RESPONSE");
		// Returned unchanged when no entity was received.
		String htmlResponse = "";
		if (resEntity != null) {
			try {
				// The cookie store is copied to the activity's mCookie only when the body reads
				// without error; a ParseException or IOException gives "KO" instead.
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

		
		// Acts only while the dialog is still open and the activity reference is set; the response
		// value plays no part in the switch.
		if (activity != null && ((LogInActivity)activity).ringProgressDialog != null && ((LogInActivity)activity).ringProgressDialog.isShowing()) {

				((LogInActivity)activity).ringProgressDialog.dismiss();
				((LogInActivity)activity).llMain.setVisibility(View.GONE);
				((LogInActivity)activity).llPassword.setVisibility(View.VISIBLE);
				((LogInActivity)activity).llLoading.setVisibility(View.GONE);

		}
	}
}
