/*
 * Holds and parses identifiers of the form name@host/resource. The single-argument constructor
 * splits a full identifier into jid, resource and username. The static helpers take the text after
 * the last "/" and test it against fixed resource names, or return its parts.
 */
package it.quaretix.chat.tools;

public class User {
	
	private String fulljid, jid, username, resource;
	
	public User (String fulljid, String jid, String username, String resource) {
		this.fulljid = fulljid;
		this.jid = jid;
		this.username = username;
		this.resource = resource;
	}
	
	/**
	 * The argument must be non-null and contain "@" before any "/". Otherwise the substring call
	 * throws. For example, "bob@host/PC" gives jid "bob@host", resource "PC" and username "bob".
	 */
	public User (String fulljid) {
		this.fulljid = fulljid;
		
		int slash = fulljid.lastIndexOf("/"); 
		if(slash != -1) {
			 resource = fulljid.substring(slash+1);
			 jid = fulljid.substring(0,slash);
		} else {
			// With no slash, the resource is "unknown". The static getResource instead returns the
			// whole string.
			resource = "unknown";
			jid = fulljid;
		}
		
		username = jid.substring(0,jid.indexOf("@"));
	}
	
	/**
	 * The argument must not be null. The match is exact here, while isPC and isPSTN ignore case.
	 */
	public static boolean isAndroid(String fulljid_or_res) {
		String res;
		int slash = fulljid_or_res.lastIndexOf("/");
		if(slash != -1) {
			res = fulljid_or_res.substring(slash+1);
		}
		else {
			res = fulljid_or_res;
		}
		return res.equals("Android");
	}
	
	public static boolean isPC(String fulljid_or_res) {
		String res;
		int slash = fulljid_or_res.lastIndexOf("/"); 
		if(slash != -1) {
			res = fulljid_or_res.substring(slash+1);
		}
		else {
			res = fulljid_or_res;
		}
		return res.equalsIgnoreCase("PC");
	}
	
	public static boolean isPSTN(String fulljid_or_res) {
		String res;
		int slash = fulljid_or_res.lastIndexOf("/"); 
		if(slash != -1) {
			res = fulljid_or_res.substring(slash+1);
		}
		else {
			res = fulljid_or_res;
		}
		return res.equalsIgnoreCase("asterisk");
	}
	
	/**
	 * Null gives false. Only "offline" is matched ignoring case, so "bob@host/pc" passes isPC but
	 * fails this check.
	 */
	public static boolean isComunicoIO(String fulljid_or_res) {
		boolean result = false;
		if(fulljid_or_res != null) {
			String res;
			int slash = fulljid_or_res.lastIndexOf("/");
			if(slash != -1) {
				res = fulljid_or_res.substring(slash+1);
			}
			else {
				res = fulljid_or_res;
			}
			result = res.equals("PC") || res.equals("Android") || res.equals("asterisk") || res.equals("PSTN") || res.equalsIgnoreCase("offline");
		}
		return result;
	}
	
	public static String getJid(String fulljid) {
		String jid = "";
		if(fulljid != null) {
			int slash = fulljid.lastIndexOf("/");
			if(slash != -1) {
				jid = fulljid.substring(0,slash);
			}
			else {
				jid = fulljid;
			}
		}
		return jid;
	}
	
	/**
	 * Null gives "". A string with no slash is returned whole as the resource.
	 */
	public static String getResource(String fulljid) {
		String res = "";
		if(fulljid != null) {
			int slash = fulljid.lastIndexOf("/");
			if(slash != -1) {
				res = fulljid.substring(slash+1);
			}
			else {
				res = fulljid;
			}
		}
		return res;
	}
	
}
