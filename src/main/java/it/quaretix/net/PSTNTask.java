/*
 * Asks a PSTN call service, on a background thread, to set up a call between a jid and a
 * recipient. run() sends jid, recipient and a key as GET parameters through HttpRequest. The URL
 * is the one stored under prefPstnUrlKey, or the built-in default. The result is only logged. The
 * key is a SHA-256 hex digest of XMPP_ADMIN_PASSWORD followed by the jid and the recipient.
 */
package it.quaretix.net;

import android.content.Context;

import it.quaretix.utils.HttpRequest;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class PSTNTask extends Thread {
	
	private final String tag = "PSTNTask";

	private Context context;
	
	private String jid;
	private String recipient;
	
	public static final String PARAM_KEY = "key";
	public static final String PARAM_RECIPIENT = "recipient";
	public static final String PARAM_JID = "jid";
	public static final String XMPP_ADMIN_PASSWORD = "<XMPP_ADMIN_PASSWORD>"; 
	private final String PSTN_URL = "http://203.0.113.20:11000/comunicoio/call";
	
	public PSTNTask( Context context, String jid, String recipient ) {
		super();
		setPriority(Thread.MAX_PRIORITY);
		this.context = context;		
		// Spaces and hyphens are removed from jid here, before getKey runs, so the key is computed
		// over exactly the value that is sent.
		this.jid = jid.replace(" ", "").replace("-", "");
		this.recipient = recipient;
	}

	public void run() {
		String result = "";
		HttpRequest http = new HttpRequest();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_JID, jid);
		params.put(PARAM_RECIPIENT, recipient);
		params.put(PARAM_KEY, getKey(jid, recipient));
		try {
			result = http.get(Preference.getString(context, "prefPstnUrlKey", PSTN_URL),params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogCustom.d(tag,result);
	}
	
	public String SHA(String parameter) {
		byte[] byteData;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset, so non-ASCII input is hashed according
			// to that charset.
			md.update(parameter.getBytes());
			byteData = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}		 
		// convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which gives
		// two zero-padded digits per byte. For example, byte 0x0a becomes 266, then "10a", then
		// "0a". A SHA-256 digest therefore yields 64 characters.
		for (int i = 0; i < byteData.length; i++) {
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		
		return sb.toString();
	}

	
	private String getKey(String jid, String recipient) {
		// The values are joined with no separators, so changing their order or adding a delimiter
		// changes the digest.
		String secret = XMPP_ADMIN_PASSWORD+jid+recipient;
		return SHA(secret);
	}
	
	
	@SuppressWarnings("unused")
	private String encode(String param) {
		if (param.contains("+")) {
			return param.replace("+", "%2b");
		} else {
			return param;
		}
	}

}
