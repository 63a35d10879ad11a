/*
 * Performs a blocking GET and returns the response body as a string. Each call builds its own
 * client, so nothing is shared between requests.
 */
package it.quaretix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GET with query parameters.
 */
public class HttpRequest {

	/**
	 * Sends url?name=value&... with the parameters URL-encoded in UTF-8 and returns the body.
	 */
	public String get(String url, Map<String, String> params) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> p : params.entrySet()) {
			pairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));
		}
		// The query is added after '?', so url must not already have one. An empty map still
		// leaves a trailing '?'.
		HttpGet httpget = new HttpGet(url + "?" + URLEncodedUtils.format(pairs, "UTF-8"));
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(httpget);
		// The body is decoded with the charset the server declares, or UTF-8 when it declares
		// none. The status code is not checked, so an error page comes back like a normal body.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
