package it.quaretix.chat.service;

interface XMPPConnectionServiceCall {
	void login();
	void logOff();
	void connect(String fullJID, String type, String mode);
	void disconnect();
	boolean isLoggedIn();
	void setStatus(String msg, String type, String mode);
	String sendMessage(String user, String message);
	void sendEvent(String user, String event);
	String sendCall(String phone);
	void checkCallEnd(String jid);
	void sendCallEnd(String fullJid);
	void sendCallAnswerOk(String fullJid);
	void sendCallAnswerBusy(String fullJid);
	void sendCallAnswerNone(String fullJid);
	void sendEmotionalTono(String fullJid, int emo);
	void hideCallNotification();
	void getAvatar(String user);
	void getRoster();
	void getStats();
	void addEntry(String user, String name, in List<String> groups);
}
