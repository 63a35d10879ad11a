/*
 * Runs as a background Android service that holds one Smack XMPP connection for the app. It logs
 * in with stored preferences and logs in again when network connectivity comes back. Incoming
 * message packets are sorted by their XML text into chat messages, call signalling (send, end,
 * answer), tone changes and message events, and each kind is re-sent as an app-local broadcast
 * intent. Presence from contacts in the phone address book keeps the local contact database up to
 * date. Activities drive the service through the AIDL binder, whose calls send chat, events, call
 * signalling and presence from short-lived threads. Roster, presence and send calls only take
 * effect after connectToServer has finished logging in, because they check for a connection with a
 * logged-in user first.
 */
package it.quaretix.chat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import it.quaretix.chat.R;
import it.quaretix.chat.activity.AnswerActivity;
import it.quaretix.chat.activity.DialerActivity;
import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.activity.VoiceChat;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Contact;
import it.quaretix.chat.tools.User;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Net;
import it.quaretix.utils.Preference;
import it.quaretix.utils.Rubrica;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Shared state is touched both from listener threads and from per-call worker threads. This
 * includes the connection, the roster, the call timestamps and the last received packet ids. None
 * of it is guarded, except the wake lock release.
 */
public class XMPPConnectionService extends Service {
	private static final String TAG = "XMPPConnectionService";

	
	/**
	 * These names are set as message properties by sendCallEventPacket and
	 * sendEmotionalTonoPacket. The receiving side finds them by searching the serialized XML for
	 * the name. All three CALL_ANSWER_* names contain "CALL_ANSWER", and none of them contains
	 * "CALL_SEND" or "CALL_END".
	 */
	public static final String CALL_SEND = "CALL_SEND";
	public static final String CALL_END = "CALL_END";
	public static final String CALL_ANSWER_OK = "CALL_ANSWER_OK";
	public static final String CALL_ANSWER_BUSY = "CALL_ANSWER_BUSY";
	public static final String CALL_ANSWER_NONE = "CALL_ANSWER_NONE";
	public static final String EMOTIONAL_TONO = "EMOTIONAL_TONO";
	
	/**
	 * These values go into the "event" extra of the NEW_EVENT broadcast. sendEventPacket compares
	 * against them to pick which MessageEvent flag to set.
	 */
	public final static String EVENT_COMPOSING = "composing";
	public final static String EVENT_OFFLINE = "offline";
	public final static String EVENT_PAUSED = "paused";
	public final static String EVENT_DELIVERED = "delivered";
	public final static String EVENT_DISPLAYED = "displayed";
			
	
	/**
	 * These fields are replaced on every connectToServer call. roster stays null until the first
	 * login thread reaches its roster step.
	 */
	private ConnectionConfiguration cc = null;
	private XMPPConnection con = null;
	private Roster roster = null;
	
	private Vibrator vibrator;
	private SharedPreferences settings;
	private PowerManager.WakeLock wl;
	/**
	 * The two lists are parallel: the number at index i belongs to the name at index i, and
	 * sendRoster looks up names that way. Contacts are matched by the local part of their JID
	 * against these numbers.
	 */
	private ArrayList<String> numeri_in_rubrica;
	private ArrayList<String> nomi_in_rubrica;
	
	private MessageEventManager mem = null;
	
	/**
	 * The binder stub calls back into the service through this reference.
	 */
	private XMPPConnectionService acs = this;
	
	/**
	 * Set to true only after a login thread gets through its roster step, and set to false when
	 * connectivity drops. mConnReceiver reconnects only on the change from false to connected.
	 */
	boolean net = false;
    boolean exit = false; //serve per il fatto che se il service si sta distruggendo perche sei uscito non fare comparire il messaggio offile
	
	/**
	 * Holds the most recent login thread so that onDestroy can interrupt it.
	 */
	Thread connectionTask;
	
	/**
	 * connectToServer passes this path to ConnectionConfiguration as the truststore path.
	 */
	private static final String CERT_DIR = "/system/etc/security/";
	private static final String CERT_FILE = "cacerts.bks";

	/**
	 * Each kind of notification has its own id, so posting or cancelling one leaves the others
	 * alone.
	 */
	public static final int NOTIFICATION_RUN_ID = 1;
	public static final int NOTIFICATION_CALL_ID = 2;
	public static final int NOTIFICATION_MISSED_CALL_ID = 3;

	NotificationManager mNM;
	Notification notificationRun;
	Notification notificationCall;
	
	BroadcastReceiver csr;
	/**
	 * sendEventPacket reads this map to tag outgoing events with the id of the message they refer
	 * to. Only the latest id per sender is kept.
	 */
	HashMap<String,String> receivedPID = new HashMap<String,String>(); // last message id, by sender's bare jid
	
	/**
	 * checkCallEnd compares these millisecond values. Zero means no event has been seen since the
	 * last reset.
	 */
	private String call_end_jid;
	private long call_send_timestamp = 0;
	private long call_end_timestamp = 0;
	
	/**
	 * True between registering mConnReceiver and its first delivery, so that first delivery is
	 * ignored.
	 */
	private boolean mConnReceiverInit;


	// Messaging listener
	private PacketListener msgListener = new PacketListener() {
		// The branches are tested in a fixed order: a body element wins first, then CALL_END,
		// CALL_SEND, CALL_ANSWER and EMOTIONAL_TONO by substring match on the XML, and anything
		// else is treated as an event. A packet whose body text contains "CALL_END" is therefore
		// still handled as a chat message.
		public void processPacket(Packet packet) {
			Message msg = (Message) packet;

			// The whole serialized packet is used for sorting, so property names and extension
			// element names are all matched as plain text.
			String frommsg = msg.toXML();
			
			// The sender info is built once for all branches. It gives the bare JID ("user"), the
			// full JID, and a display name taken from the roster entry or from the JID's local
			// part.
			HashMap<String,String> msgInfo = getMessageInfo(msg);
			
			if (frommsg.contains("<body>")) {
				LogCustom.w(TAG,"message received:");
				LogCustom.w(TAG,frommsg);

				// The id is stored under the bare JID. A second message from the same sender
				// replaces it, so later receipts only ever refer to the newest one.
				if (msg.getPacketID() != null) {
					receivedPID.put(msgInfo.get("user"), msg.getPacketID());
					LogCustom.w(TAG, msg.getPacketID());
				}
				
				// appIntent limits delivery to this app's own package.
				Intent broadcastIntent = appIntent("it.quaretix.android.androidim.NEW_MESSAGE");
				
				broadcastIntent.putExtra("message", msgInfo.get("body").trim());
				broadcastIntent.putExtra("jid", msgInfo.get("user"));
				broadcastIntent.putExtra("fulljid", msgInfo.get("fulljid"));
				broadcastIntent.putExtra("username", msgInfo.get("username"));
				// The property is a three-digit gender/speed/pitch string built by
				// getTTSProperties on the sending side. The "111" fallback matches that method's
				// defaults of 1, 1 and 1.
				String TTSProperties = (String) msg.getProperty("TTS");
				if (TTSProperties == null || TTSProperties.equals("")) {
					TTSProperties = "111"; //valori di default (se xmpp non passa il TTS come extension)
				}
				
				broadcastIntent.putExtra("TTS",TTSProperties);

				// The broadcast is ordered so that receivers with higher priority see the message
				// before csr, which is registered at priority -5, and can stop it.
				XMPPConnectionService.this.sendOrderedBroadcast(broadcastIntent, null);
				
			}else if (frommsg.contains("CALL_END")){ 
				
				// The end time is recorded so that checkCallEnd can replay the end to a screen
				// that registered too late to receive this broadcast.
				call_end_timestamp = System.currentTimeMillis();
				call_end_jid = msgInfo.get("user");
				LogCustom.w(TAG,"call end received:");
				LogCustom.w(TAG,frommsg);

				// The user goes back to available and the call notification is cancelled. When the
				// second argument is false, the mode value is ignored.
				setPresenceState(null, "available", "available"); //torna ad essere disponibile
				showNotificationCall(3, false);
				
				Intent broadcastIntent = appIntent("it.quaretix.android.androidim.CALL_END");

				broadcastIntent.putExtra("jid", msgInfo.get("user"));
				XMPPConnectionService.this.sendOrderedBroadcast(broadcastIntent,null);
				
			} else if (frommsg.contains("CALL_SEND")){ 
				
				// Clearing the end time makes send > end until a new CALL_END arrives, so an end
				// from an earlier call is never replayed.
				call_send_timestamp = System.currentTimeMillis();
				call_end_timestamp = 0;

				LogCustom.w(TAG,"call received:");
				LogCustom.w(TAG,frommsg);

				// Reads this account's own presence from the roster to decide whether the user can
				// take the call.
				Presence cp = roster.getPresence(con.getUser());

				String returnpres = cp.toString(); //da verificare

				if (returnpres.equals("available")) {
					LogCustom.w(TAG,"starting answer activity");


					Intent answer = new Intent(getApplicationContext(), AnswerActivity.class);

					String username = msgInfo.get("username");
					String jid = msgInfo.get("user");
					String fulljid = msgInfo.get("fulljid");
					
					// While the incoming screen is open, the user is marked dnd with the
					// in-conversation status, and the incoming-call notification is shown.
					setPresenceState(getString(R.string.inConversazione), "available", "dnd");
					showNotificationCall(2, true);
					
					answer.putExtra("jid", jid);
					answer.putExtra("fulljid", fulljid);
					// NEW_TASK is needed because startActivity is called from a service context.
					answer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					XMPPConnectionService.this.startActivity(answer);

					


				} else {
					// The busy reply goes to the caller's full JID, including the resource.
					sendCallEventPacket(msg.getFrom(), CALL_ANSWER_BUSY);
				}

			}  else if (frommsg.contains("CALL_ANSWER")){ 
				LogCustom.w(TAG,"answer received:");
				LogCustom.w(TAG,frommsg);


				Intent i = appIntent("it.quaretix.android.androidim.CALL_ANSWER");
				// The sub-kinds are told apart by their full property name. OK keeps the user in
				// dnd, while BUSY and NONE restore available and cancel the call notification.
				if (frommsg.contains("CALL_ANSWER_OK")) {
					i.putExtra("CALL_ANSWER", CALL_ANSWER_OK);
									
					setPresenceState(getString(R.string.inConversazione), "available", "dnd");
					showNotificationCall(3, true);
					
				} else if (frommsg.contains("CALL_ANSWER_BUSY")) {
					i.putExtra("CALL_ANSWER", CALL_ANSWER_BUSY);
					
					setPresenceState(null, "available", "available");
					showNotificationCall(2, false);
					
				} else if (frommsg.contains("CALL_ANSWER_NONE")) {
					i.putExtra("CALL_ANSWER", CALL_ANSWER_NONE);
					
					setPresenceState(null, "available", "available");
					showNotificationCall(2, false);
				}


				// Unlike the message and call-end broadcasts, this one is not ordered.
				XMPPConnectionService.this.sendBroadcast(i);

			}else if (frommsg.contains("EMOTIONAL_TONO")){ 

				// The tone travels as an Integer property set by sendEmotionalTonoPacket.
				Integer tono = (Integer) msg.getProperty("EMOTIONAL_TONO");
				LogCustom.w(TAG,"tono received: " + tono);
				LogCustom.w(TAG,frommsg);


				Intent i = appIntent("it.quaretix.android.androidim.EMOTIONAL_TONO");
				i.putExtra(EMOTIONAL_TONO, tono);
				XMPPConnectionService.this.sendBroadcast(i);

				

			} else {
				LogCustom.w(TAG,"event received:");
				LogCustom.w(TAG,frommsg);

				Intent i = appIntent("it.quaretix.android.androidim.NEW_EVENT");

				// The resource is removed so that receivers get the bare JID, which is the same
				// key form used elsewhere.
				String jid = msg.getFrom();
				int pos = jid.lastIndexOf("/");
				if (pos != -1) {
					String resource = jid.substring(pos + 1);
					jid = jid.substring(0, pos);
				}

				String message_id = msg.getPacketID();
				
				// When the packet itself has no id, the text between "<id>" and "</id>" in the XML
				// is used. If "<id>" is missing, pos1 becomes 3, and a missing "</id>" gives -1,
				// so pos2 > pos1 fails and the id stays null.
				if (message_id == null) {
					int pos1 = frommsg.indexOf("<id>") + 4;
					int pos2 = frommsg.indexOf("</id>");
					if (pos2> pos1) {
						message_id = frommsg.substring(pos1, pos2);
					}
				}
				i.putExtra("jid", jid);
				i.putExtra("message_id", message_id);

				// Element names are checked in this order. Any event packet without composing,
				// delivered, displayed or offline is reported as paused.
				if (frommsg.contains("<composing")) {
					LogCustom.w(TAG,"COMPOSING");
					i.putExtra("event", EVENT_COMPOSING);
				} else if (frommsg.contains("<delivered")) {
					LogCustom.w(TAG,"DELIVERED");
					i.putExtra("event", EVENT_DELIVERED);
				} else if (frommsg.contains("<displayed")) {
					LogCustom.w(TAG,"DISPLAYED");
					i.putExtra("event", EVENT_DISPLAYED);
				} else if (frommsg.contains("<offline")) {
					LogCustom.w(TAG,"OFFLINE");
					i.putExtra("event", EVENT_OFFLINE);
				} else {
					LogCustom.w(TAG,"PAUSED");
					i.putExtra("event", EVENT_PAUSED);
				}

				XMPPConnectionService.this.sendOrderedBroadcast(i, null);

			}


		}
	};

	// Presence listener
	private PacketListener presenceListener = new PacketListener() {
		public void processPacket(Packet packet) {		
			// An event-type packet with a body is never routed here; only presence packets reach
			// this listener through its filter.
			Presence presence = (Presence) packet;

			// Type and mode are turned into the integer codes from getType and getMode. For
			// example, available with dnd gives type 0 and mode 4.
			String strtype = presence.getType().name();
			Presence.Mode Mode = presence.getMode();

			int type = getType(strtype);
			int mode = getMode(Mode);

			String from = presence.getFrom();
			String user = StringUtils.parseBareAddress(from);
			String resource = StringUtils.parseResource(from);
			String MyJid;
			// Before login finishes, con.getUser() can be null, so the JID stored in preferences
			// is used instead.
			if (con.getUser() != null) {
				MyJid = StringUtils.parseBareAddress(con.getUser());
			}else {
				MyJid=Preference.getString(getBaseContext(), getString(R.string.prefJabberIdKey), "");
			}
			
			// Getting this account's own presence back is taken as proof that login succeeded.
			if (user.equals(MyJid)) { //se fai una richiesta di presenza, ti invia anche la presenza dei tuoi interlocutori. se e un tuo interlocutore (numeri in rubrica) fai il broadcast...
				Intent broadcastIntent = appIntent("it.quaretix.android.androidim.LOGGED_IN");
				XMPPConnectionService.this.sendBroadcast(broadcastIntent);
				
			}else if(numeri_in_rubrica.contains(StringUtils.parseName(user))) {

				// Only contacts whose local part is an address-book number are stored and
				// broadcast. Presence from other roster entries is dropped.
				LogCustom.w(TAG,"sendbroadcast:" + presence.getFrom() + "-" + strtype + "-" + mode);

				Intent broadcastIntent = appIntent("it.quaretix.android.androidim.PRESENCE_CHANGED");

				Contact c = new Contact(XMPPConnectionService.this,user);
				c.addPresence(resource,presence.getPriority(),type,mode,presence.getStatus());
				// The row is always deleted first and re-inserted only when the type is available
				// (0). As a result, the database holds only contacts that are currently online.
				DbConnector.getDatabaseIstance(XMPPConnectionService.this).deleteUtente(c);
				if (type == 0){ //se online lo metto in rubrica ma se e offline lo tolgo (delete). da vedere se vale la pena di fare esattamente il contrario (tolgo quelli online e metto quelli offline) per lo scroll-caching delle view (contatti). le view di quelli offline potrebbero essere gia riciclate
					DbConnector.getDatabaseIstance(XMPPConnectionService.this).insertUtente(c);
				}

				// send a broadcast
				XMPPConnectionService.this.sendOrderedBroadcast(broadcastIntent, null);
				
			}
		}
	};//fine presencelistener


	/**
	 * After the first delivery is skipped, any state other than CONNECTED marks the service
	 * offline. A later CONNECTED state reconnects only if net is false. currentSelection 0
	 * reconnects with the stored presence, 1 reconnects as xa, and the default 2 or any other
	 * value does not reconnect at all.
	 */
	private BroadcastReceiver mConnReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			if (mConnReceiverInit) {
				mConnReceiverInit = false;
			} else {
				NetworkInfo netInfo =
					(NetworkInfo)i.getParcelableExtra("networkInfo");
				// CONNECTING and DISCONNECTING also count as offline here, because only CONNECTED
				// is tested.
				if (netInfo.getState() != NetworkInfo.State.CONNECTED) {
					LogCustom.e(TAG,"-----------"+netInfo.getState()+netInfo.getTypeName()+"---------------------------------");
					showNotificationRun(false);
					net = false;
				} else {
					if (!net) {
						int indiceStatoPresenza = settings.getInt("currentSelection", 2);
						LogCustom.e(TAG,"-----------"+netInfo.getState()+netInfo.getTypeName()+"---------------------------------");
						LogCustom.e(TAG,"-----------"+indiceStatoPresenza+"---------------------------------");
						switch (indiceStatoPresenza){
						case 0:
							connectToServer();
							break;
						case 1:
							connectToServer(null, "available", "xa");
							break;
						}
					}
				}
			}
		}
	};

	private ConnectionListener connectionListener = new ConnectionListener() {
		// These callbacks only broadcast or log. Reconnection itself is left to Smack, which is
		// enabled by setReconnectionAllowed in connectToServer.
		public void connectionClosed() {
			LogCustom.w(TAG,"--- connectionClosed");
			
			Intent broadcastIntent = appIntent("it.quaretix.android.androidim.CONNECTION_CLOSED");
			XMPPConnectionService.this.sendBroadcast(broadcastIntent);
			
		}

		public void connectionClosedOnError(Exception e) {
			LogCustom.w(TAG,"--- connectionClosedOnError");
			
			Intent broadcastIntent = appIntent("it.quaretix.android.androidim.CONNECTION_ERROR_CLOSED");
			XMPPConnectionService.this.sendBroadcast(broadcastIntent);
		}

		public void reconnectingIn(int seconds) {
			LogCustom.w(TAG,"--- Reconnect in " + Integer.toString(seconds));
		}

		public void reconnectionFailed(Exception e) {
			LogCustom.w(TAG,"--- Reconnect failed!");
		}

		@Override
		public void reconnectionSuccessful() {
			// A successful automatic reconnect puts the online notification back, since going
			// offline had replaced it.
			showNotificationRun(true);
			LogCustom.w(TAG,"--- Reconnect OK!");
		}

	};


	/**
	 * Initialisation of the service.
	 */
	@Override
	public void onCreate() {
		// The address-book lists are loaded before any connection starts because both packet
		// listeners and sendRoster read them. Connectivity monitoring is registered last.
		super.onCreate();
		
		// The lists are read only here, so numbers added to the address book later are not matched
		// until the service is created again.
		numeri_in_rubrica = Rubrica.getAllPhoneContacts(this); //FIXME: si punta agli stessi array anche da altre classi?
		nomi_in_rubrica = Rubrica.getAllNameContacts(this);
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Sets the starting value of net, so the first CONNECTED broadcast after a real drop
		// triggers a reconnect only if the device was offline.
		net = Net.isOnline(getApplicationContext());

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Because the lock is not reference-counted, any number of acquire calls is undone by a
		// single release.
		wl.setReferenceCounted(false); // acquired at each login, released once at disconnect
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// This receiver sits at the lowest priority (-5) in the NEW_MESSAGE ordered broadcast. It
		// only reads the extras.
		csr = new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent i) {
				LogCustom.w(TAG,"message received: from LYNC or activities are dead");

				String jid = i.getStringExtra("jid");;
				String fulljid = i.getStringExtra("fulljid");
				String username = i.getStringExtra("username");
				
				
			}
		};
		
		IntentFilter f = new IntentFilter();
		f.setPriority(-5); //da -1000 a 1000
		f.addAction("it.quaretix.android.androidim.NEW_MESSAGE");
		
		registerReceiver(csr, f); 
		
		LogCustom.w(TAG, "---XMPP Connection Service created");
		
		// An automatic login is tried only when the JID, password and resource are all non-empty.
		if (!settings.getString("prefJabberIdKey", "").equals("") && !settings.getString("prefPasswordKey", "").equals("") && !settings.getString("prefResourceKey", "").equals("")) {
			LogCustom.w(TAG,"Trying to connect!");			
			connectToServer();
		}
		
		// skip the first connectivity broadcast, delivered right after registering
		mConnReceiverInit = true;

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mConnReceiver, iFilter);
		
	}//fine oncreate


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogCustom.w(TAG, "---XMPP Connection Service started");
	}


	@Override
	public IBinder onBind(Intent intent) {
		LogCustom.w(TAG, "---XMPP Connection Service bounded");
		return binder;
	}


	@Override
	public void onDestroy() {
		// exit is set before disconnecting. disconnectFromServer runs on its own thread, possibly
		// after cancelAll, and the flag stops it from posting the offline notification again.
		super.onDestroy();
		exit = true;
		unregisterReceiver(mConnReceiver);
		unregisterReceiver(csr);
		disconnectFromServer();
		if (mNM != null) {
			mNM.cancelAll();
		}
		// This only interrupts a pending login thread. Any connection it already opened is
		// disconnected by disconnectFromServer above.
		if (connectionTask != null) {
			connectionTask.interrupt();
		}
		LogCustom.w(TAG, "---XMPP Connection Service destroyed");
	}


	/**
	 * With no saved presence, this connects as type and mode "available" with no status message.
	 */
	public void connectToServer() {
		// the presence set last, kept by setPresenceState
		this.connectToServer(settings.getString(getString(R.string.prefPresenceMsg), null),
				settings.getString(getString(R.string.prefPresenceType), "available"),
				settings.getString(getString(R.string.prefPresenceMode), "available"));
	}

	/**
	 * Connects and logs in to server.
	 */
	public void connectToServer(String message, String type, String mode) {
		// These Smack settings are global: a 15000 ms reply timeout and a keep-alive every
		// 2*60*1000 = 120000 ms, which is two minutes.
		SmackConfiguration.setPacketReplyTimeout(15000);
		SmackConfiguration.setKeepAliveInterval(2*60*1000);


		// Variables used to configure connection
		String username = settings.getString("prefJabberIdKey",null);
		String password = settings.getString("prefPasswordKey",null);
		// The port is stored as a string and defaults to 5222. A value that is not a number makes
		// parseInt throw on the caller's thread.
		int port = Integer.parseInt(settings.getString("prefServerPortKey","5222"));
		String server = settings.getString("prefServerKey","").trim();

		// A missing JID means nothing happens, and no failure broadcast is sent.
		if (username!=null){
			// For example, a JID of "123@host" gives host "host" and user "123". If either part is
			// empty, no connection is made.
			String host = StringUtils.parseServer(username);
			final String user = StringUtils.parseName(username);
			LogCustom.w(TAG,"try to connect " + username + " at " + server);

			// Create XMPP connection
			if (user.length() != 0 && host.length() != 0) {
				// With no server set, the connection goes to the JID's host. With a server set, it
				// connects there and uses the JID's host as the XMPP service name.
				if ( server.equals("") ) {
					cc = new ConnectionConfiguration(host, port);
				} else {
					cc = new ConnectionConfiguration(server, port, host);
				}
				cc.setTruststorePath(CERT_DIR + CERT_FILE);

				// Disable TLS if not enabled in preferences
				if (!settings.getBoolean("prefEnableTlsKey",true))
					cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);

				if(settings.getBoolean("prefEnableSaslKey",true) == false)
					cc.setSASLAuthenticationEnabled(false);

				cc.setReconnectionAllowed(true);
				// The previous connection is captured here and disconnected inside the new thread,
				// so its listeners and automatic reconnection stop before the new one connects.
				final XMPPConnection oldCon = con;
				con = new XMPPConnection(cc);


				// Connect network in new thread
				connectionTask = new Thread() {
					public void run() {
						// a connection made before (network back) stops, with its listeners and reconnection
						if (oldCon != null)
							oldCon.disconnect();

						// Open connection
						try {
							LogCustom.w(TAG,"con.connect()");
								
							// If connect fails, the thread ends. Only an XMPPException sends
							// CONNECTION_FAILED; the other two caught errors are only logged.
							con.connect();
						} catch (XMPPException xe) {
							LogCustom.e(TAG,"Could not connect to server: XMPPException"); //TODO: rinominare tutti i catch(Exception e) in catch(XMPPException xe) per vedere l'errore con xe.getLocalizedMessage())
							xe.printStackTrace();
							Intent broadcastIntent = appIntent("it.quaretix.android.androidim.CONNECTION_FAILED");
							XMPPConnectionService.this.sendBroadcast(broadcastIntent);
							return;
						} catch (NullPointerException ex) {
							LogCustom.e(TAG,"Could not connect to server: NullPointerException");
							ex.printStackTrace();
							return;
						} catch (IllegalThreadStateException gex){
							LogCustom.e(TAG,"Could not connect to server: IllegalThreadStateException");
							gex.printStackTrace();
							return;
						}

						// Add listeners to connection
						try{
						// Listeners are attached after connecting but before login, so presence
						// and messages sent right after authentication are not missed.
						con.addPacketListener(msgListener, new PacketTypeFilter(Message.class));
						con.addPacketListener(presenceListener, new PacketTypeFilter(Presence.class));
						con.addConnectionListener(connectionListener);
						} catch (IllegalStateException e) {
							LogCustom.e(TAG,e.getLocalizedMessage());
							return;
						}

						// make login
						try {
							// The online notification is shown only after a login that succeeds.
							// An already-authenticated connection skips it.
							if(!con.isAuthenticated()) {
								LogCustom.w(TAG,"making login");
								con.login(
										user, password, settings.getString("prefResourceKey", "Android")
								);
								showNotificationRun(true);
							}
						} catch (Exception xe) {
							LogCustom.e(TAG,"Could not login with given username or password: " + xe.getLocalizedMessage());
							Intent broadcastIntent = appIntent("it.quaretix.android.androidim.LOGIN_FAILED");
							XMPPConnectionService.this.sendBroadcast(broadcastIntent);
							// An "authentication failed" message stops the whole service. Other
							// login errors leave it running, so a later connectivity change can
							// try again.
							if (xe.getLocalizedMessage().contains("authentication failed")){
								stopSelf();
							} 
							
							return;
						}

						// Roster stuff
						try{
							// The roster is taken from the freshly logged-in connection. The
							// roster listener registered here has only empty callbacks.
							roster = con.getRoster();
							roster.addRosterListener(
									new RosterListener() {
										public void presenceChanged(Presence presence) {
										}
										public void entriesUpdated(Collection<String> entries) {
										}
										public void entriesDeleted(Collection<String> addresses) {
										}
										public void entriesAdded(Collection<String> addresses) {
										}
									});
							
							LogCustom.w(TAG,"con.getRoster()");

							// The roster is broadcast before this account's presence is sent, so
							// contact screens are filled before the user appears online.
							sendRoster();

							// The wake lock is optional and on by default. disconnectFromServer
							// releases it.
							if (settings.getBoolean("prefWakeLockKey", true)){
							    wl.acquire();
							}
							// connection complete start sending presence: the one asked for
							setPresenceState(message, type, mode);
							
							// net becomes true only if every roster step succeeded. Any exception
							// in that block leaves it false.
							net = true;

						} catch (Exception e) {
							e.printStackTrace();
						}

						LogCustom.w(TAG,"sendRoster()");

						// PRESENCE_CHANGED is broadcast even if the roster step failed.
						Intent broadcastIntent = appIntent("it.quaretix.android.androidim.PRESENCE_CHANGED");
						XMPPConnectionService.this.sendBroadcast(broadcastIntent);
						
						// The full JID with its resource is saved for other screens. Nothing is
						// saved if the connection has no user.
						String myXmppAddress = con.getUser();
						
						if (myXmppAddress!=null){
							Preference.set(getBaseContext(),"myXmppAddress",myXmppAddress);//FIXME: verificare se le preferenze sono per utente
						}
						
						
					}
				};
				connectionTask.start();

			}
		}
	}


	/**
	 * Disconnects from server by sending unavailable presence.
	 */
	public void disconnectFromServer () {
		// The work runs on a new thread so that disconnect does not block the caller.
		new Thread() {
			public void run() {
				// Disconnect if already connected
				if (con != null) {
					try {
						// Disconnect from server
						con.disconnect();
						
						if(!exit){
							showNotificationRun(false);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// two disconnects at once (status offline, then exit) must not both release the one hold
				synchronized (wl) {
				if (wl.isHeld())
					wl.release();
				}

			}
		}.start();


	}


	/**
	 * Update Friends in Roster.
	 */
	public void updateRoster() {
		// This only refreshes the cached roster field and broadcasts nothing; sendRoster must be
		// called to publish it.
		new Thread() {
			public void run() {
				if ((con != null) && (con.getUser() != null)) {
					roster = con.getRoster();
				}
			}
		}.start();
	}

	/**
	 * Broadcasts happen in this order: ROSTER_PRESENCE_START with the entry count, one
	 * PRESENCE_ROSTER_ENTRY per presence of each address-book contact, replacing the contact
	 * table, ROSTER_PRESENCE_STOP, and then ROSTER_STATS. If the roster is not loaded yet, nothing
	 * is sent.
	 */
	private void sendRoster() {
		if ((roster == null) || (roster.getEntries() == null)) {
			return; //TODO: troppo presto?
		}

		Collection<RosterEntry> entries = roster.getEntries();

		Intent broadcastIntent = appIntent("it.quaretix.android.androidim.ROSTER_PRESENCE_START");
		broadcastIntent.putExtra("entriesCount", entries.size());
		XMPPConnectionService.this.sendBroadcast(broadcastIntent);

		// Registered users counts every roster entry, while online users and conversations count
		// only entries whose local part is in the address book.
		Integer stats_registered_users = entries.size();
		Integer stats_online_users = 0;
		Integer stats_conversations = 0;

		Contact c=null;

    	ArrayList<Contact> contatti_in_rubrica = new ArrayList<Contact>();
		
		// get a list of registered users
		for (RosterEntry entry : entries) {
			
			// The entry's local part, such as "123" from "123@host", must match an address-book
			// number. The name comes from the same index in nomi_in_rubrica.
			if (numeri_in_rubrica.contains(StringUtils.parseName(entry.getUser()))) {
				
				if (numeri_in_rubrica.contains(StringUtils.parseName(entry.getUser()))) {
					String nome_in_rubrica = nomi_in_rubrica.get(numeri_in_rubrica.indexOf(StringUtils.parseName(entry.getUser()))); 
					c = new Contact(this, entry.getUser(),nome_in_rubrica); //per il bpc serve tutto tranne i resources
				}
									
				// Get the status (of the highest priority resource)
				Iterator<Presence> presences = roster.getPresences(entry.getUser());

				boolean stats_online_user = false;
				boolean ho_aggiunto_la_resource_vuota = false;
				while (presences.hasNext()) {
					Presence presence = presences.next();


					entry.getUser();
					String resourceName = StringUtils.parseResource(presence.getFrom());
					int resourcePriority = presence.getPriority(); // TODO vedere se tenere solo quelli con prioriotà più alta
					
					
					int presenceType = getType(presence.getType().name()); //connection='N/A' available interessa che al primo giro metti la vuota? no: magari dal vine quando ti connetti arriva prima quello nuovo con priortita inferiore
					int presenceMode = getMode(presence.getMode());
					String presenceMessage = presence.getStatus();

					// Extract name
					String name = StringUtils.parseName(presence.getFrom());

					if (numeri_in_rubrica.contains(StringUtils.parseName(entry.getUser()))) {
						c.addPresence(resourceName, resourcePriority, presenceType, presenceMode, presenceMessage);//TODO:forse dovrei fare il resourceprioritylist.. il sendRosterPresenceStart lo invia solo al primo giro. le modifiche a questa classe dovrebbero essere diluite nel tempo perche qui ci passi solo la prima volta?
						// After the first named resource, a single placeholder resource with an
						// empty name is added. It has priority Integer.MIN_VALUE, type 1
						// (unavailable) and mode 0, so it ranks below every real resource.
						if (!resourceName.equals("") && !ho_aggiunto_la_resource_vuota) {
							c.addPresence("", Integer.MIN_VALUE, 1, 0, null); //per rispettare il comportamento di prima (entry.BPC)
							ho_aggiunto_la_resource_vuota = true;
						}
					}


					Intent rosterPresence = appIntent("it.quaretix.android.androidim.PRESENCE_ROSTER_ENTRY");
					rosterPresence.putExtra("jid",entry.getUser());
					rosterPresence.putExtra("resourceName",resourceName);
					rosterPresence.putExtra("resourcePriority", resourcePriority);
					rosterPresence.putExtra("name",name);
					rosterPresence.putExtra("presenceType",presenceType);
					rosterPresence.putExtra("presenceMode",presenceMode) ;
					// The subscription-request status of the roster entry is sent, or "unknown"
					// when there is none.
					rosterPresence.putExtra("status", ((entry.getStatus() == null) ? "unknown" : entry.getStatus().toString() ));
					rosterPresence.putExtra("presenceMessage",presenceMessage);

					Collection<RosterGroup> entryGroups = entry.getGroups();
					ArrayList<String> groups = new ArrayList<String>();
					for (RosterGroup rosterGroup : entryGroups) {
						groups.add(rosterGroup.getName());
					}
					rosterPresence.putStringArrayListExtra("groups", groups);

					XMPPConnectionService.this.sendBroadcast(rosterPresence);

					// A contact counts as online if any of its resources is available.
					if (getType(presence.getType().name()) == 0){
						stats_online_user = true;
					}

					// Every dnd resource adds one conversation, so a contact with two dnd
					// resources adds 2.
					if (getMode(presence.getMode()) == 4){
						stats_conversations +=1;
					}


				}

				if (numeri_in_rubrica.contains(StringUtils.parseName(entry.getUser()))) {
					contatti_in_rubrica.add(c);
				}

				if (stats_online_user){
					stats_online_users +=1;

				}
			}
		}

    	// The whole table is replaced with the address-book contacts found in this pass, whether
    	// they are online or not.
    	DbConnector.getDatabaseIstance(this).replaceUtenti(contatti_in_rubrica);
    	
		Intent rosterPresenceStop = appIntent("it.quaretix.android.androidim.ROSTER_PRESENCE_STOP");
		XMPPConnectionService.this.sendBroadcast(rosterPresenceStop);

		LogCustom.e(TAG,"----------------------ROSTER STOP------------------------");

		Intent rosterStats = appIntent("it.quaretix.android.androidim.ROSTER_STATS");
		rosterStats.putExtra("stats_registered_users",  stats_registered_users);
		rosterStats.putExtra("stats_online_users", stats_online_users);
		rosterStats.putExtra("stats_conversations", stats_conversations);

		XMPPConnectionService.this.sendBroadcast(rosterStats);

	}


	/**
	 * Uses the same counting rules as sendRoster, but over every roster entry rather than only
	 * address-book contacts. For example, 3 entries with one available resource each and one in
	 * dnd give registered 3, online 3 and conversations 1.
	 */
	private void sendStats() {
		if ((roster == null) || (roster.getEntries() == null)) {
			return;
		}

		Collection<RosterEntry> entries = roster.getEntries();

		Integer stats_registered_users = entries.size();
		Integer stats_online_users = 0;
		Integer stats_conversations = 0;


		// get stats of registered users
		for (RosterEntry entry : entries) {

			// Get the status and aggregates stats(of the highest priority resource)
			Iterator<Presence> presences = roster.getPresences(entry.getUser());

			boolean stats_online_user = false;
			while (presences.hasNext()) {
				Presence presence = presences.next();

				if (getType(presence.getType().name()) == 0){
					stats_online_user = true;
				}

				if (getMode(presence.getMode()) == 4){
					stats_conversations +=1;
				}

			}

			if (stats_online_user){
				stats_online_users +=1;
			}
		}

		Intent rosterStats = appIntent("it.quaretix.android.androidim.ROSTER_STATS");
		rosterStats.putExtra("stats_registered_users",  stats_registered_users);
		rosterStats.putExtra("stats_online_users", stats_online_users);
		rosterStats.putExtra("stats_conversations", stats_conversations);

		XMPPConnectionService.this.sendBroadcast(rosterStats);
	}

	
	/**
	 * con.getUser() is only non-null after login, so a connection that is open but not logged in
	 * counts as logged out.
	 */
	public boolean isUserLoggedIn () {
		if ((this.con != null) && (con.getUser() != null))
			return true;
		return false;  
	}






	/**
	 * The avatar is fetched on a worker thread and scaled so its longer side becomes 32 pixels.
	 * For example, 64x48 gives xScale 0.5, yTarget round(24.0) = 24 and yScale 0.5. A square image
	 * scales both sides to 32, and a missing avatar ends the thread.
	 */
	protected void loadAvatar(final String user) {
		new Thread() {
			public void run() {
				if ((con != null) && (con.getUser() != null)) {

					try {

						VCard vCard = new VCard();
						vCard.load(con, user);

						byte[] avatarBytes = vCard.getAvatar();
						if (avatarBytes == null)
							return;
						Bitmap image = BitmapFactory.decodeByteArray( avatarBytes, 0, avatarBytes.length);           

						int sourceImageWidth = image.getWidth();
						int sourceImageHeight = image.getHeight();

						float xScale;
						float yScale;

						if (sourceImageWidth>sourceImageHeight) {
							xScale = (float) 32/ (float) sourceImageWidth;
							int yTarget = Math.round((float) sourceImageHeight * xScale);
							yScale = (float) yTarget / (float) sourceImageHeight;
						} else if (sourceImageHeight>sourceImageWidth) {
							yScale = (float) 32 / (float) sourceImageHeight;
							int xTarget = Math.round((float) sourceImageWidth * yScale);
							xScale = (float) xTarget / (float) sourceImageWidth;
						} else {
							xScale = (float) 32 / (float) sourceImageWidth;
							yScale = (float) 32 / (float) sourceImageHeight;
						}

						// Create a matrix for the scaling and add the scaling data
						Matrix matrix = new Matrix();
						matrix.postScale(xScale, yScale);

						// Create a new bitmap and compress it to PNG
						Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, sourceImageWidth, sourceImageHeight, matrix, true);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					
					} catch (XMPPException e) {
						LogCustom.e(TAG, e.getMessage());
					}
				}
			}
		}.start();
	}

	/**
	 * The packet id is read before the send so the caller can match later delivered and displayed
	 * events against it. The flag order is offline, delivered, displayed, composing, so this
	 * requests displayed and composing notifications.
	 */
	protected String sendMessagePacket(String user, String message) {
		final Message msg = new Message(user, Message.Type.chat);
		msg.setBody(message);
		
		String id_message = msg.getPacketID();
		MessageEventManager.addNotificationsRequests(msg, false, false, true, true);
		msg.setProperty("TTS",getTTSProperties());
		
		LogCustom.w(TAG,"sending message:");
		LogCustom.w(TAG,msg.toXML());

		// Send message in a new thread
		new Thread() {
			public void run() {
				// Make sure that a valid connection exists otherwise just leave
				if ((con != null) && (con.getUser() != null)) {
					con.sendPacket(msg);
				}
			}
		}.start();
		return id_message;
	}

	/**
	 * The reply reuses the last packet id received from that bare JID, or null if none was
	 * received. Only composing, delivered and displayed set a flag, so "paused" sends an event
	 * with no flag set.
	 */
	protected void sendEventPacket(String user, String event) {
		final Message msg = new Message(user);
		msg.setPacketID(receivedPID.get(StringUtils.parseBareAddress(user)));
		
		MessageEvent me = new MessageEvent();

		if (event.equals(EVENT_COMPOSING)) {
			me.setComposing(true);
		}
		if (event.equals(EVENT_DELIVERED)) {
			me.setDelivered(true);
		}
		if (event.equals(EVENT_DISPLAYED)) {
			me.setDisplayed(true);
		}
		me.setPacketID(receivedPID.get(StringUtils.parseBareAddress(user)));

		msg.addExtension(me);
		
		LogCustom.w(TAG,"sending event:");
		LogCustom.w(TAG,msg.toXML());


		// Send message in a new thread
		new Thread() {
			public void run() {
				// Make sure that a valid connection exists otherwise just leave
				if ((con != null) && (con.getUser() != null)) {
					con.sendPacket(msg);
				}
			}

		}.start();
	}
	
	
	/**
	 * The property value is empty because the receiver matches only the property name in the XML.
	 */
	protected void sendCallEventPacket(String user, String call_event) {
		Message msg = new Message(user);
		
		msg.setProperty(call_event, "");
		
		LogCustom.w(TAG,"sending call event: " + call_event);
		LogCustom.w(TAG,msg.toXML());


		// Send message in a new thread
		new Thread() {
			public void run() {
				// Make sure that a valid connection exists otherwise just leave
				if ((con != null) && (con.getUser() != null)) {
					con.sendPacket(msg);
				}
			}

		}.start();
	}
	
	/**
	 * The tone is sent as an int property named after call_event, which the receiver reads back as
	 * an Integer.
	 */
	protected void sendEmotionalTonoPacket(String user, String call_event, int emo) {
		Message msg = new Message(user);
		
		msg.setProperty(call_event, emo);
		
		LogCustom.w(TAG,"sending emotional tono: " + emo);
		LogCustom.w(TAG,msg.toXML());


		// Send message in a new thread
		new Thread() {
			public void run() {
				// Make sure that a valid connection exists otherwise just leave
				if ((con != null) && (con.getUser() != null)) {
					con.sendPacket(msg);
				}
			}

		}.start();
		
		

		
	}
	
	/**
	 * The entry is always created in the single group "tutti", with name as its alias.
	 */
	protected void addEntry(String user, String name, List<String> groups) {
		final String jid = user;
		final String alias = name;
		
		final String[] grps = {"tutti"};

		new Thread() {
			public void run() {
				// Make sure that a valid connection exists otherwise just leave
				if ((con != null) && (con.getUser() != null)) {
					try {
						roster.createEntry(jid, alias, grps);
					} catch (XMPPException e) {
						LogCustom.e(TAG,"Can't add contact: ", e);
					}
				}
			}
		}.start();

	}


	/**
	 * For "123@host/res", user becomes "123@host", resource "res", and username the roster name or
	 * else "123". Without a slash, resource stays "unknown". The time is always the moment of
	 * parsing.
	 */
	public HashMap<String,String> getMessageInfo(final Message msg) {

		String from = msg.getFrom();
		String user = from;
		String resource = "unknown";
		String username = user;

		int pos = from.lastIndexOf("/");
		if (pos != -1) {
			resource = from.substring(pos + 1);
			user = from.substring(0, pos);
		}

		RosterEntry re = roster.getEntry(user);
		if (re != null && re.getName() != null) { //FIXME: questa parte andrebbe ottimizzata evitando di fare il RosterEntry. roster.getName() non esiste
			username = re.getName();
		} else {
			username = username.substring(0, username.indexOf('@'));
		}

		String body = msg.getBody();

		Date receivedDate = null;

		if (receivedDate == null) {
			receivedDate = new Date();
		}
		long timeStamp=receivedDate.getTime();

		HashMap<String,String> list = new HashMap<String,String>();

		list.put("user", user);
		list.put("fulljid", from);
		list.put("resource", resource);
		list.put("username", username);
		list.put("body", body);
		list.put("time", String.valueOf(timeStamp));

		return list;
	}


	/**
	 * Returns the stamp of the "jabber:x:delay" extension, or null when the packet has no such
	 * extension.
	 */
	public static Date getDelayedStamp(Packet p) {
		DelayInformation inf = (DelayInformation)p.getExtension("jabber:x:delay");
		if (inf != null) {
			return inf.getStamp();
		}

		return null;
	}


	/**
	 * type and mode must be exact Presence.Type and Presence.Mode enum names, because valueOf
	 * throws on anything else inside the thread. Priority comes from preferences and defaults to
	 * 5. Nothing is sent or saved without a logged-in connection.
	 */
	public void setPresenceState(final String message, final String type, final String mode) {
		// Send Online presence in a new thread
		new Thread() {
			public void run() {
				// Make sure that a valid connection exists otherwise just leave
				if ((con != null) && (con.getUser() != null)) {
					Presence presence = new Presence(Presence.Type.valueOf(type));
					if (message != null) {
						presence.setStatus(message);
					}
					presence.setMode(Presence.Mode.valueOf(mode));
					presence.setPriority(Integer.parseInt(settings.getString("prefResourcePriorityKey", "5")));
					con.sendPacket(presence);
					
					// Only xa and available update currentSelection. dnd, used during calls,
					// leaves it alone, so reconnects keep the user's chosen state.
					if (mode != null && mode.equalsIgnoreCase("xa")) {
						Preference.set(getBaseContext(), "currentSelection", 1);
					} else if (mode != null && mode.equalsIgnoreCase("available")) {
						Preference.set(getBaseContext(), "currentSelection", 0);
					}
					
					// Keep message is for auto reconnects
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(getString(R.string.prefPresenceMsg), message);
					editor.putString(getString(R.string.prefPresenceType), type);
					editor.putString(getString(R.string.prefPresenceMode), mode);
					editor.commit();
				}
			}
		}.start();

	}



	/**
	 * currentSelection 1 maps to "xa". Every other value, including the default 2, maps to
	 * "available".
	 */
	public String getCurrentMode() {
		String mode="";
		
		int indiceStatoPresenza = settings.getInt("currentSelection", 2);
		switch (indiceStatoPresenza){
		case 0:
			mode = "available";
			break;
		case 1:
			mode = "xa";
			break;
		default:
			mode = "available";
		}

		return mode;

	}

	/**
	 * The mapping is "available" to 0, "unavailable" to 1, and any other type name to 99.
	 */
	public int getType(String presence) {
		int type = -1;
		if (presence == "available"){
			type = 0;
		} else if (presence == "unavailable"){
			type = 1;
		} else {
			type = 99;
		}
		return type;
	}

	/**
	 * The mapping is null or available to 0, chat to 1, away to 2, xa to 3 and dnd to 4. Callers
	 * treat 4 as being in a conversation.
	 */
	public int getMode(Presence.Mode mode){
		int modeI = 0;
		if (mode != null){
			if (mode.name() == "away"){
				modeI = 2;
			} else if (mode.name() == "xa"){
				modeI = 3;
			} else if (mode.name() == "chat"){
				modeI = 1;
			} else if (mode.name() == "dnd"){
				modeI = 4;
			}
		}
		return modeI;
	}


	private void showNotificationRun(boolean online) {
		if (mNM != null) {
			Intent intentNotification = new Intent(this, MainActivity.class);
			intentNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// A time-based action makes each intent distinct, so the PendingIntent is not reused
			// with old extras.
			intentNotification.setAction("actionstring" + System.currentTimeMillis());
			
			intentNotification.putExtra("TAB", 0);
			
			PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 0, intentNotification, 0);
		
			CharSequence text;
			CharSequence contentTitle = getApplicationContext().getPackageManager().getApplicationLabel(getApplicationInfo());

			if (online) {
				
				notificationRun = new Notification(R.drawable.notif_app_chat, contentTitle, System.currentTimeMillis());
				text = "online";
				notificationRun.setLatestEventInfo(this, contentTitle, text, pendingIntentNotification);
			} else {
				
				// Going offline also broadcasts CONNECTION_CLOSED, so screens react even when the
				// drop came from connectivity rather than from the connection.
				Intent broadcastIntent = appIntent("it.quaretix.android.androidim.CONNECTION_CLOSED");
				XMPPConnectionService.this.sendBroadcast(broadcastIntent);
				
				notificationRun = new Notification(R.drawable.notif_app_chat_bw, contentTitle, System.currentTimeMillis());
				text = "offline";
				notificationRun.setLatestEventInfo(this, contentTitle, text, pendingIntentNotification);
			}
			notificationRun.defaults |= Notification.DEFAULT_LIGHTS;
			// The notification is ongoing so the user cannot swipe it away while the service runs.
			notificationRun.flags |= Notification.FLAG_ONGOING_EVENT;

			mNM.notify(NOTIFICATION_RUN_ID, notificationRun);

		}
	}
	
	// CALL_MODE: 1 = outgoing call, 2 = incoming call, 3 = in conversation
	private void showNotificationCall(int CALL_MODE, boolean showNotification) {
		if (mNM != null) {

			// A false flag cancels the call notification whatever the mode, so callers may pass
			// any mode when hiding it.
			if (showNotification == false) {
				
				mNM.cancel(NOTIFICATION_CALL_ID);
				return;
			}

			PendingIntent pendingIntentNotification = null;
			
			CharSequence text;
			CharSequence contentTitle = getApplicationContext().getPackageManager().getApplicationLabel(getApplicationInfo());

			Intent intentNotification;
			switch (CALL_MODE){
			case 1:
				intentNotification = new Intent(this, DialerActivity.class);
				intentNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				pendingIntentNotification = PendingIntent.getActivity(this, 0, intentNotification, 0);
				
				notificationCall = new Notification(android.R.drawable.stat_sys_phone_call, contentTitle, System.currentTimeMillis());
				text = "chiamata in corso";
				notificationCall.setLatestEventInfo(getApplicationContext(), contentTitle, text, pendingIntentNotification);
				
				break;
				
			case 3:
				intentNotification = new Intent(this, VoiceChat.class);
				intentNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), 0, intentNotification, 0);
				
				notificationCall = new Notification(android.R.drawable.stat_sys_speakerphone, contentTitle, System.currentTimeMillis());
				text = "in conversazione";
				notificationCall.setLatestEventInfo(this, contentTitle, text, pendingIntentNotification);
				
				break;
				
			case 2:
				intentNotification = new Intent(this, AnswerActivity.class);
				intentNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				pendingIntentNotification = PendingIntent.getActivity(this, 0, intentNotification, 0);
				
				
				notificationCall = new Notification(android.R.drawable.stat_sys_phone_call, contentTitle, System.currentTimeMillis());
				text = "chiamata in arrivo";
				notificationCall.setLatestEventInfo(getApplicationContext(), contentTitle, text, pendingIntentNotification);
				
				break;
			}


				notificationCall.defaults |= Notification.DEFAULT_LIGHTS;
				// NO_CLEAR keeps the call notification in place until a call event cancels it.
				notificationCall.flags |= Notification.FLAG_NO_CLEAR;
				
				mNM.notify(NOTIFICATION_CALL_ID, notificationCall);


		}
	}

	private void showNotificationMissedCall() {
		
		if (mNM != null) {
		
			Intent intentNotification;
			
			CharSequence contentTitle = getApplicationContext().getPackageManager().getApplicationLabel(getApplicationInfo());
			CharSequence tickerText = "Comunico-IO";
			CharSequence contentText;
	
	
			intentNotification = new Intent(this, MainActivity.class);
			intentNotification.putExtra("TAB", 2);
			intentNotification.setAction("actionstring" + System.currentTimeMillis());
			intentNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pendingIntentNotification = PendingIntent.getActivity(this, 0, intentNotification, 0);
	
			
			notificationCall = new Notification(android.R.drawable.stat_notify_missed_call, tickerText, System.currentTimeMillis());
			contentText = "Chiamata persa";
			notificationCall.setLatestEventInfo(this, contentTitle, contentText, pendingIntentNotification);
			
			notificationCall.defaults |= Notification.DEFAULT_LIGHTS;
			// AUTO_CANCEL removes the missed-call notification when it is tapped. It opens the
			// main screen on tab 2.
			notificationCall.flags |= Notification.FLAG_AUTO_CANCEL;
	
			mNM.notify(NOTIFICATION_MISSED_CALL_ID, notificationCall);
		}
	}


	/**
	 * The binder methods run on binder threads and hand their work to the service methods, most of
	 * which start their own threads.
	 */
	private final XMPPConnectionServiceCall.Stub binder = new XMPPConnectionServiceCall.Stub() {
		public void login() throws RemoteException {
		}

		/**
		 * Disconnect from server.
		 */
		public void logOff() throws RemoteException {
			disconnectFromServer();
		}

		/**
		 * Connect and log in in to server
		 */
		public void connect(String fullJID, String type, String mode) {
			connectToServer(fullJID, type, mode);
		}

		public void disconnect() throws RemoteException {
			disconnectFromServer();
		}

		public boolean isLoggedIn() throws RemoteException {
			return isUserLoggedIn();
		}

		public void setStatus(String msg, String type, String mode) throws RemoteException {
			setPresenceState(msg, type, mode);
		}

		public String sendMessage(String user, String message) throws RemoteException {
			return sendMessagePacket(user, message);
		}
		
		public void sendEvent(String user, String event) throws RemoteException {
			sendEventPacket(user, event);
		}

		// An argument with a slash is treated as a full JID. Otherwise a bare JID is built from
		// the number and the stored domain, for example "123" with domain "d" gives "123@d". If
		// the roster shows the contact as available, the user goes dnd, the outgoing notification
		// is shown, and CALL_SEND goes to that presence's resource, whose full JID is returned.
		// Otherwise null is returned.
		public String sendCall(String phone) throws RemoteException {
			
			if (phone.contains("/")) {
				//e piu' un messaggio che non una chiamata			
				return sendCallResource(phone);
			}
			
					//TODO: verificare di che tipo sono i messaggi, se sono jabber message oppure call event piu' facilemte distinguibili.	
					
					String bpcJid = phone + "@" + Preference.getString(getBaseContext(),getResources().getString(R.string.prefDomainNameKey), "");
					
					Presence BPC_presence = roster.getPresence(bpcJid);
					
					LogCustom.d(TAG,"phone=" + phone + " jid=" + bpcJid+" ");
					
					Presence p = BPC_presence; //FIXME: decidere su quale presence basarsi
					
					String fulljid;
					
					if(p.isAvailable()){
						String resourceName = StringUtils.parseResource(BPC_presence.getFrom());
						fulljid = bpcJid + "/" + resourceName;
						
						setPresenceState(getString(R.string.inConversazione), "available", "dnd");
						showNotificationCall(1, true);
						
						sendCallEventPacket(fulljid, CALL_SEND);
						LogCustom.d(TAG,"ok" + " fulljid:" + fulljid); 

					} else {
						// caso: tutte le risorse del tuo contatto sono "offline"/"unavailable". qui il sendPacket non serve.
						fulljid = null;
						setPresenceState(getString(R.string.inConversazione), "available", "available");
						
					}
			
			return fulljid;
		
		}
	// Works the same way as sendCall, but the caller chooses the resource. A full JID whose
	// resource is unavailable gives null.
	public String sendCallResource(String fulljid) throws RemoteException {
					
					Presence BPC_presence = roster.getPresence(fulljid);

					Presence p = BPC_presence;
					
					if(p.isAvailable()){
						
						
						setPresenceState(getString(R.string.inConversazione), "available", "dnd");
						showNotificationCall(1, true);
						
						sendCallEventPacket(fulljid, CALL_SEND);
						LogCustom.d(TAG,"ok" + " fulljid:" + fulljid); 

					} else {
						// caso: tutte le risorse del tuo contatto sono "offline"/"unavailable". qui il sendPacket non serve.
						fulljid = null;
						setPresenceState(getString(R.string.inConversazione), "available", "available");
						
					}
			
			return fulljid;
		
		}

		// An end is replayed only if it arrived after the last call start. For example, send 1000
		// and end 1500 replays, while send 1500 and end 0 does not.
		public void checkCallEnd(String jid) throws RemoteException {
			 LogCustom.w(TAG,"checkCallEnd... call_end_jid:" + call_end_jid + " jid:" + jid);
			if (call_send_timestamp < call_end_timestamp) {
				LogCustom.w(TAG,"call end was previously received! resending brodcast CALL_END");
				setPresenceState(null, "available", "available");
				showNotificationCall(3, false);

				Intent broadcastIntent = appIntent("it.quaretix.android.androidim.CALL_END");
				broadcastIntent.putExtra("jid", call_end_jid);
				sendOrderedBroadcast(broadcastIntent,null);
			}
		}

		// Both timestamps are reset so that a later checkCallEnd does not replay an end the user
		// caused.
		public void sendCallEnd(String fullJid) throws RemoteException {
			//reset
			call_send_timestamp = 0;
			call_end_timestamp = 0;
			
			setPresenceState(null, "available", "available");
			showNotificationCall(3, false);

			String jid;
			
			if (User.isComunicoIO(fullJid)) {
				
				jid = fullJid;//l'argomento va usato(l'argomento eventuale contiene il resource, se ce l'avesse)
			} else {
				jid = fullJid; //1-1
				
			}
			sendCallEventPacket(jid, CALL_END);

			
		}

		// Accepting keeps the user in dnd and switches the notification to in-conversation before
		// CALL_ANSWER_OK is sent.
		public void sendCallAnswerOk(String fullJid) throws RemoteException{
			
			setPresenceState(getString(R.string.inConversazione), "available", "dnd");
			showNotificationCall(3, true);
			
			String jid;
			
			if (User.isComunicoIO(fullJid)) {
				
				jid = fullJid;//l'argomento va usato(l'argomento eventuale contiene il resource, se ce l'avesse)
			} else {
				jid = fullJid; 
				
			}
			
			sendCallEventPacket(jid, CALL_ANSWER_OK);
			
		}
		
		public void sendCallAnswerBusy(String fullJid) throws RemoteException{
			
			setPresenceState(null, "available", "available");
			showNotificationCall(2, false);
			
			String jid;
			
			if (User.isComunicoIO(fullJid)) {
				
				jid = fullJid;//l'argomento va usato(l'argomento eventuale contiene il resource, se ce l'avesse)
			} else {
				jid = fullJid; 
				
			}
			
			sendCallEventPacket(jid, CALL_ANSWER_BUSY);
			
		}
		
		// Unlike busy, a missed call also posts the missed-call notification.
		public void sendCallAnswerNone(String fullJid) throws RemoteException{
			
			setPresenceState(null, "available", "available");
			showNotificationCall(2, false);
			showNotificationMissedCall();
				
			String jid;
			
			if (User.isComunicoIO(fullJid)) {
				
				jid = fullJid;//l'argomento va usato(l'argomento eventuale contiene il resource, se ce l'avesse)
			} else {
				jid = fullJid; 
				
			}
			
			sendCallEventPacket(jid, CALL_ANSWER_NONE);
			
		}
		
		// The tone is sent only when User.isComunicoIO returns true for the JID.
		public void sendEmotionalTono(String fullJid, int emo) throws RemoteException{
			//TODO: non mandare inviare se i tono sono uguali
			String jid;
			
			if (User.isComunicoIO(fullJid)) {
				
				jid = fullJid;//l'argomento va usato(l'argomento eventuale contiene il resource, se ce l'avesse)
				
				sendEmotionalTonoPacket(jid, EMOTIONAL_TONO, emo);

			} else {
				jid = fullJid; 
			}
			
			
			
		}
		
		public void hideCallNotification() {
			showNotificationCall(2, false);
		}

		
		public void getAvatar(String user) throws RemoteException {
			loadAvatar(user);
		}

		// Re-broadcasts the cached roster on the binder thread; it does not reload it from the
		// server.
		public void getRoster() {
			acs.sendRoster();
		}

		public void getStats() {
			acs.sendStats();
			
		}
		
		public void addEntry(String user, String name, List<String> groups){
			acs.addEntry(user, name, groups);
			
		}


		

	};

	/**
	 * Setting the package keeps every broadcast from this service inside this app.
	 */
	private Intent appIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		return intent;
	}

	/**
	 * The three settings are joined as decimal strings, so 2, 1 and 3 give "213". A value of 10 or
	 * more would make the string longer than three digits.
	 */
	private String getTTSProperties() {
		Integer gender = settings.getInt("prefGenderKey",1);
		Integer speed = settings.getInt("prefSpeedKey",1);
		Integer pitch = settings.getInt("prefPitchKey",1);
		
		return gender.toString()+speed.toString()+pitch.toString();
	}


	
	
	

}
