/*
 * Main tabbed screen of the chat client, with a contact list, a numeric dialer, a call history and
 * a statistics page, all hosted in one TabHost. It starts XMPPConnectionService and, on every
 * resume, binds to it through the XMPPConnectionServiceCall interface and registers broadcast
 * receivers that refresh the lists, the presence spinner and the statistics; on every pause it
 * unregisters them and unbinds. The status spinner turns the user's choice into connect, setStatus
 * or disconnect calls on the service, and keeps the choice in the "currentSelection" preference.
 * Each way of starting a call first asks the service for a "dnd" status, then opens DialerActivity
 * with a "tel:" URI carrying either a phone number or a jid with a resource.
 */
package it.quaretix.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import it.quaretix.chat.R;
import it.quaretix.chat.data.DbConnector;
import it.quaretix.chat.models.Call;
import it.quaretix.chat.models.CallAdapter;
import it.quaretix.chat.models.Contact;
import it.quaretix.chat.models.ContactAdapter;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.chat.tools.AimStatusArrayAdapter;
import it.quaretix.chat.tools.ContactResource;
import it.quaretix.mictest.Quaretix85Recognizer;
import it.quaretix.net.GetStatisticsTask;
import it.quaretix.utils.Data;
import it.quaretix.utils.Fonts;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;
import it.quaretix.utils.Rubrica;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * ActivityGroup is used so that the TabHost can be set up with this activity's
 * LocalActivityManager. The field named service is the only link to the connection service; it is
 * null before binding completes and after a disconnection, so every call on it is guarded.
 */
@SuppressLint("NewApi")
public class MainActivity extends ActivityGroup {

	private String tag = "MainActivity";
	
	
		//TIPOGRAFIA
	private static Typeface mHelvetica;
	
		//MESSAGISTICA
	  // Dialogs
	private AlertDialog mConnectionFailed;
	  // Contact list, chat
	private ContactAdapter mAdapter1, mAdapter2;
	/**
	 * Replaced by a fresh CallAdapter after each deletion in onContextItemSelected, so the call
	 * list is rebuilt from the database.
	 */
	private CallAdapter mAdapterCall;
	private ListView mList1, mList2;
	private ListView mListCall;
	private Spinner spin;
	private String[] status;
	
		// INTENT, SERVICE & TELEFONIA
	private ServiceConnection callConnectService = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the spinner handler also
	 * clears it by calling onServiceDisconnected itself when a remote call fails.
	 */
	private XMPPConnectionServiceCall service;
	/**
	 * Fresh instances are created and registered on each bindToService and unregistered in
	 * unbindFromService, so they exist only between onResume and onPause.
	 */
	private BroadcastReceiver loginReceiver, connectionClosedReceiver, rosterStatsReceiver, serverStatsReceiver, connectionFailedReceiver, 
							  presenceReceiver, rosterEntryReceiver, rosterStopReceiver;
	/**
	 * The same intent is used to start, bind and stop the connection service, so all three refer
	 * to one component.
	 */
	private Intent aimConServ;
	/**
	 * When true, onPause stops the connection service after unbinding; it is set by the exit and
	 * logout menu items and when no stored credentials are found.
	 */
	private boolean exit = false;
	/**
	 * True after setAllContactsOffline and false again after a LOGGED_IN broadcast; while true,
	 * spinner changes are not saved unless the saved value is already 2.
	 */
	private boolean AllContactsOffline = false;
	/**
	 * Assigned only when the microphone test menu item is used, so onDestroy stops Bluetooth SCO
	 * only in that case.
	 */
	private AudioManager am = null;
	/**
	 * Result of the last bindService call; the stats tab asks for statistics only while it is
	 * true.
	 */
	private boolean service_bound = false;
	
		// GRAFICA E TAB
	private TabHost mTabHost;
	private LinearLayout llMain;
	
	private TextView tvCallNumber;
	private TextView tvDialer;
	private TextView tvPrefix;
	private Button b0;
	private Button b1;
	private Button b2;
	private Button b3;
	private Button b4;
	private Button b5;
	private Button b6;
	private Button b7;
	private Button b8;
	private Button b9;
	private ImageButton bDel;
	private ImageButton bDialer;
	private Button bRubrica;
	private Button bMarket;
	/**
	 * True only after the stats tab was opened and the statistics request went out without a
	 * RemoteException; any tab change resets it.
	 */
	private boolean info_tab = false;
	InputMethodManager imm;
	
		//RUBRICA
 	private static final int PICK_CONTACT_REQUEST_CODE = 1432;
 	/**
 	 * Filled once in onCreate from the phone's contacts and not reloaded on resume.
 	 */
 	private ArrayList<String> rubrica;
	
		// STATISTICHE (INFO)
	private TextView tv_stats_application_version;
	private TextView tv_stats_application_build;
	private TextView tv_stats_users_registered;
	private TextView tv_stats_users_online;
	private TextView tv_stats_users_conversations;
	private TextView tv_stats_conversations_duration;
	private TextView tv_stats_conversations_duration_mean;
	private TextView tv_stats_conversations_number;
	private TextView tv_stats_trascriptions_duration;
	private TextView tv_stats_trascriptions_duration_mean;
	private TextView tv_stats_trascriptions_number;
	private TextView tv_stats_trascriptions_words;
	private TextView tv_stats_trascriptions_words_mean;
	
		// PREFERENZE UTENTE
	private SharedPreferences settings;
	/**
	 * Read in onCreate and again in onResume so a change made in the settings screen takes effect
	 * on return.
	 */
	private boolean showUnknown;
	
	/**
	 * The order matters: the font must be loaded before setupLayout and createTabView use it, and
	 * setupLayout must run before setupTabs because selecting a tab from the launch intent fires
	 * the tab listener, which touches bRubrica and bMarket.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogCustom.e(tag, "++ ON CREATE ++");
		setContentView(R.layout.tab);
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Held in a static field because the static createTabView also needs it.
		mHelvetica = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-BdCn.otf");
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.status = getResources().getStringArray(R.array.statusSpinner);
		showUnknown = settings.getBoolean(getString(R.string.prefShowUnknownKey), false);
		
		//AVVIO IL SERVIZIO, LO ESEGUO SEMPRE ANCHE SE SONO GIA LOGGATO
     	this.aimConServ = new Intent(MainActivity.this, XMPPConnectionService.class);
     	// A started service keeps running after this activity unbinds in onPause; it stops only
     	// when onPause finds exit set and calls stopService.
     	startService(aimConServ);	
		
		setupLayout();
		setupTabs();
		
		// Both server URLs are written to the preferences on every creation, replacing any value
		// stored earlier.
		Preference.set(this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_nuvola));
		Preference.set(this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_nuvola));		
		
		// INIZIALIZZAZIONE ARRAYLIST CONTATTI DELLA RUBRICA
		rubrica = Rubrica.getAllPhoneContacts(this);
	}
	

	
	/**
	 * Builds four tabs whose contents are views already in the layout, styles their titles, and
	 * installs the listener that reacts to the calls and stats tabs.
	 */
	private void setupTabs() {
		
		llMain = (LinearLayout) findViewById(R.id.llMain);
			
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost.setup must run before any addTab call.
		mTabHost.setup(this.getLocalActivityManager());
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		View tabview1 = createTabView(mTabHost.getContext(), getString(R.string.main_contacts));
		TabSpec contactsTab = mTabHost.newTabSpec(getString(R.string.main_contacts)).setContent(R.id.contactList1).setIndicator(tabview1);
		contactsTab.setIndicator(getString(R.string.main_contacts), this.getResources().getDrawable(R.drawable.tab_social_cc_bcc));
		mTabHost.addTab(contactsTab);
		
		View tabview2 = createTabView(mTabHost.getContext(), getString(R.string.main_dialer));
		TabSpec dialerTab = mTabHost.newTabSpec(getString(R.string.main_dialer)).setContent(R.id.llDialer).setIndicator(tabview2);
		dialerTab.setIndicator(getString(R.string.main_dialer), this.getResources().getDrawable(R.drawable.tab_device_access_dial_pad));
		mTabHost.addTab(dialerTab);
		
		View tabview3 = createTabView(mTabHost.getContext(), getString(R.string.main_calls));
		TabSpec callsTab = mTabHost.newTabSpec(getString(R.string.main_calls)).setContent(R.id.callList).setIndicator(tabview3);
		callsTab.setIndicator(getString(R.string.main_calls), this.getResources().getDrawable(R.drawable.tab_collections_view_as_list));
		mTabHost.addTab(callsTab);

		// Tab tags are the string resources passed to newTabSpec, and the change listener compares
		// tabId with those same strings.
		TabSpec statsTab = mTabHost.newTabSpec(getString(R.string.main_stats)).setContent(R.id.svStats);
		statsTab.setIndicator(getString(R.string.main_stats), this.getResources().getDrawable(R.drawable.tab_action_about));
		mTabHost.addTab(statsTab);


		// Each tab change first restores the default state (address-book button shown, store
		// button hidden, info_tab false) and then adjusts it for the calls or stats tab.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Every tab gets the selector background again, including the current one, so the
				// selector drawable alone decides how the selected tab looks.
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
					mTabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selector));
				}
				mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
						.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selector));
				info_tab = false;
				bRubrica.setVisibility(View.VISIBLE);
				bMarket.setVisibility(View.GONE);
				
				LogCustom.i(tag, "tabId:"+tabId);
				
				// Opening the call history sends MISSED_CALL_SHOWED so that receivers of that
				// broadcast can react to the missed calls having been seen.
				if (tabId.equals(getString(R.string.main_calls))) {
					// ARRIVATO IN CHIAMATE
					LogCustom.i(tag, "invio intent MISSED_CALL_SHOWED a app notifier");
					Intent i = new Intent();
					i.setAction("it.quaretix.chat.broadcast.MISSED_CALL_SHOWED");
					sendBroadcast(i);
				}
				else {
					// ARRIVATO IN INFO	
					if (tabId.equals(getString(R.string.main_stats))) {
						// Statistics are requested only while bound; otherwise the stats tab shows
						// the address-book button and the figures from the last update.
						if(service_bound && (callConnectService != null)){
							try {
								bRubrica.setVisibility(View.GONE);
								bMarket.setVisibility(View.VISIBLE);
								LogCustom.d(tag, "invio richiesta Stats");
								// The figures are not returned here; the views are filled later by
								// rosterStatsReceiver and serverStatsReceiver when their
								// broadcasts arrive.
								service.getStats();
								GetStatisticsTask statsTask = new GetStatisticsTask(MainActivity.this);
								statsTask.start();
								info_tab = true;
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});

		// imposto per tutti i tab il font e il colore dei testi
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			// The title view can be missing for an indicator that uses a custom layout, so the
			// null check avoids a NullPointerException.
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTypeface(mHelvetica, Typeface.BOLD);
				tv.setTextColor(Color.WHITE);
			}

			mTabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selector));

		} 
		
		// apre il tab richiesto dall'intent di avvio
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			mTabHost.setCurrentTab(extras.getInt("TAB"));
		
	}

	/**
	 * Inflates the tabs_bg layout and sets its label in the shared bold font; it is static and
	 * needs mHelvetica to be loaded first.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setTypeface(mHelvetica, Typeface.BOLD);
		tv.setText(text);
		return view;
	}

	/**
	 * Looks up every view in the tab layout and wires its listeners; it must run after
	 * setContentView, since each findViewById here depends on the inflated layout.
	 */
	private void setupLayout() {
		
		bRubrica = (Button)findViewById(R.id.bRubrica);
		bRubrica.setTypeface(mHelvetica, Typeface.BOLD);
		bRubrica.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent( Intent.ACTION_PICK );
		            intent.setType( ContactsContract.Contacts.CONTENT_TYPE );
					// The picked contact comes back to onActivityResult under
					// PICK_CONTACT_REQUEST_CODE, where its numbers are read and one is dialed.
					startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		bRubrica.setVisibility(View.VISIBLE);
		
		bMarket = (Button)findViewById(R.id.bMarket);
		bMarket.setTypeface(mHelvetica, Typeface.BOLD);
		// This button is shown only while the stats tab is open; the tab listener toggles it with
		// bRubrica.
		bMarket.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = "https://play.google.com/apps/publish/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		bMarket.setVisibility(View.GONE);
		
		tvCallNumber = (TextView) findViewById(R.id.tvCallNumber);
		tvCallNumber.setTypeface(mHelvetica, Typeface.BOLD);

		tvDialer = (TextView) findViewById(R.id.tvDialer);
		tvDialer.setTypeface(mHelvetica, Typeface.BOLD);

		tvPrefix = (TextView) findViewById(R.id.tvPrefix);
		// The stored prefix, "+39" by default, is later put in front of the typed digits to build
		// the dialer URI.
		tvPrefix.setText(Preference.getString(this, getString(R.string.prefPrefixKey), "+39"));
		tvPrefix.setTypeface(mHelvetica, Typeface.BOLD);

		b0 = (Button) findViewById(R.id.b0);
		b1 = (Button) findViewById(R.id.b1);
		b2 = (Button) findViewById(R.id.b2);
		b3 = (Button) findViewById(R.id.b3);
		b4 = (Button) findViewById(R.id.b4);
		b5 = (Button) findViewById(R.id.b5);
		b6 = (Button) findViewById(R.id.b6);
		b7 = (Button) findViewById(R.id.b7);
		b8 = (Button) findViewById(R.id.b8);
		b9 = (Button) findViewById(R.id.b9);

		bDel = (ImageButton) findViewById(R.id.bDel);
		
		Fonts.setFontNormal(this, new Button[]{b1,b2,b3,b4,b5,b6,b7,b8,b9,b0});
		
		// Each digit key appends one character to tvDialer with no length limit; the text is
		// checked only when the call button is pressed.
		b0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("0");
			}
		});

		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("1");
			}
		});

		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("2");
			}
		});

		b3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("3");
			}
		});

		b4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("4");
			}
		});

		b5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("5");
			}
		});

		b6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("6");
			}
		});

		b7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("7");
			}
		});

		b8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("8");
			}
		});

		b9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				tvDialer.append("9");
			}
		});

		bDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the last character, for example "0612" becomes "061"; on an empty field
				// nothing happens and no haptic feedback is given.
				String txt = tvDialer.getText().toString();
				if(txt.length() >0) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					tvDialer.setText(txt.substring(0, txt.length()-1));
				}
			}
		});

		bDialer = (ImageButton) findViewById(R.id.bDialer);
		bDialer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The number must be non-empty and pass isGlobalPhoneNumber. The URI joins the
				// prefix and the digits, for example "+39" and "0612345" give "tel:+390612345".
				// The status change to dnd is attempted first, if the service is bound; if it fails,
				// it is only logged and the call still starts.
				if (!tvDialer.getText().toString().equals("") &&
					PhoneNumberUtils.isGlobalPhoneNumber(tvDialer.getText().toString())) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					try {
						if (service != null)
							service.setStatus(getString(R.string.inConversazione), "available", "dnd");
					} catch (RemoteException e) {
						LogCustom.e(tag, e.getMessage());
					}
					
					final Intent i = new Intent(MainActivity.this, DialerActivity.class);
					Uri data = Uri.parse("tel:" + tvPrefix.getText() + tvDialer.getText().toString());
					i.setData(data);

					startActivity(i);
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.error_fill_phone),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		
		// STATS
		
		/*
		*
		* @init stats per Info
		*
		 */
		tv_stats_application_version = 						(TextView)findViewById(R.id.tv_stats_application_version);
		tv_stats_application_build = 						(TextView)findViewById(R.id.tv_stats_application_build);
		tv_stats_users_registered = 						(TextView)findViewById(R.id.tv_stats_users_registered);
		tv_stats_users_online = 							(TextView)findViewById(R.id.tv_stats_users_online);
		tv_stats_users_conversations = 						(TextView)findViewById(R.id.tv_stats_users_conversations);
		tv_stats_conversations_duration = 					(TextView)findViewById(R.id.tv_stats_conversations_duration);
		tv_stats_conversations_duration_mean = 				(TextView)findViewById(R.id.tv_stats_conversations_duration_mean);
		tv_stats_conversations_number = 					(TextView)findViewById(R.id.tv_stats_conversations_number);
		tv_stats_trascriptions_duration = 					(TextView)findViewById(R.id.tv_stats_trascriptions_duration);
		tv_stats_trascriptions_duration_mean = 				(TextView)findViewById(R.id.tv_stats_trascriptions_duration_mean);
		tv_stats_trascriptions_number = 					(TextView)findViewById(R.id.tv_stats_trascriptions_number);
		tv_stats_trascriptions_words = 						(TextView)findViewById(R.id.tv_stats_trascriptions_words);
		tv_stats_trascriptions_words_mean = 				(TextView)findViewById(R.id.tv_stats_trascriptions_words_mean);
		
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			tv_stats_application_version.setText(pInfo.versionName);
			tv_stats_application_build.setText(pInfo.versionCode+"");
		} catch (NameNotFoundException e1) {
			LogCustom.e(tag, e1.getMessage());
			e1.printStackTrace();
		}

		// The spinner positions follow the statusSpinner array: 0 maps to "available", 1 to "xa",
		// and 2 to no mode, which means disconnect.
		spin = (Spinner) findViewById(R.id.status);
		spin.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The choice is saved unless the offline state was forced by
				// setAllContactsOffline; for example with 0 saved, a closed connection moves the
				// spinner to 2 without saving it, and the LOGGED_IN broadcast later restores 0.
				if (!AllContactsOffline || settings.getInt("currentSelection", 0) == 2) {
					Preference.set(getBaseContext(), "currentSelection", position);
				}

				String mode = null;
				switch (position) {
				case 0:
					// DISPONIBILE
					mode = "available";
					break;
				case 1:
					// OCCUPATO
					mode = "xa";
					break;
				case 2:
					// OFFLINE
					break;

				default:
					break;
				}

				// Three cases: a mode while logged out connects, a mode while logged in only
				// changes the status, and no mode (position 2) disconnects; with no service bound
				// nothing is sent.
				try {
					if ((mode != null) && (service != null) && (!service.isLoggedIn())) {
						service.connect(null, "available", mode);
					}
					else if ((mode != null) && (service != null)) {
						service.setStatus(null, "available", mode);
					}
					else if (service != null) {
						service.disconnect();
					}
				} catch (DeadObjectException e) {
					// The Service has crashed: treat it as disconnected.
					callConnectService.onServiceDisconnected(null);
				} catch (RemoteException e) {
					// The Service has probably crashed: treat it as disconnected.
					callConnectService.onServiceDisconnected(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The adapter receives the status strings loaded in onCreate, so those strings must be
		// read before setupLayout runs.
		AimStatusArrayAdapter aa = new AimStatusArrayAdapter(this, R.layout.spinner_view_dropdown, status);
		spin.setAdapter(aa);
		spin.setPromptId(R.string.setYourStatus);

		mList1 = (ListView) findViewById(R.id.contactList1);
		mListCall = (ListView) findViewById(R.id.callList);
		LayoutInflater mInflater = getLayoutInflater();
		// The header row is inflated against mList1 without attaching it, so the list's layout
		// parameters apply; clicking it sets "dnd" and opens SimulationDialerActivity.
		ViewGroup header = (ViewGroup) mInflater.inflate(R.layout.tutorial_item, mList1, false);
		header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (service != null)
						service.setStatus(getString(R.string.inConversazione), "available", "dnd");
				} catch (RemoteException e) {
					LogCustom.e(tag, e.getMessage());
				}
				
				final Intent i = new Intent(MainActivity.this, SimulationDialerActivity.class);
				startActivity(i);

			}
		});
		// Passing false makes the header unselectable as a list item, so only its own click
		// listener reacts; on older platforms headers must also be added before setAdapter.
		mList1.addHeaderView(header, null, false);

		mList1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A contact tap opens showContactDialog, which offers a call through the service,
				// a native call or an SMS.
				Contact contact = mAdapter1.getContact(position);
				showContactDialog(contact);
			}
		});

		mListCall.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only history entries with a phone number start a call; the URI carries the
				// entry's full jid rather than the number itself.
				Call call = mAdapterCall.getCall(position);
				LogCustom.i(tag, "call:"+call.getJid()+","+call.getPhoneNumber());
				if (call.getPhoneNumber() != null) {
					try {
						if (service != null)
							service.setStatus(getString(R.string.inConversazione), "available", "dnd");
					} catch (RemoteException e) {
						LogCustom.e(tag, e.getMessage());
					}

					Intent i = new Intent(MainActivity.this, DialerActivity.class);
					Uri data = Uri.parse("tel:" + call.getFullJid());
					i.setData(data);

					startActivity(i);
				}
			}
		});

		// Both lists use onCreateContextMenu, which builds a different menu for each list based on
		// the view id.
		registerForContextMenu(mListCall);
		registerForContextMenu(mList1);

		mAdapter1 = new ContactAdapter(MainActivity.this);
		mList1.setAdapter(mAdapter1);

		mAdapterCall = new CallAdapter(MainActivity.this);
		mListCall.setAdapter(mAdapterCall);

	}


	/**
	 * The item ids set here (0 for add contact from the contact list, 1 to 3 for the call list)
	 * are the values onContextItemSelected dispatches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		switch (v.getId()) {
		case R.id.contactList1:
			menu.add(0, 0, 0, getString(R.string.contextAdd));
			break;
		case R.id.callList:
			menu.add(0, 1, 0, getString(R.string.contextDelete));
			menu.add(0, 2, 0, getString(R.string.contextDeleteAll));
			menu.add(0, 3, 0, getString(R.string.contextAdd));
			break;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the row the long press was made on, used to read the contact or call
		// from its adapter.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String phone = "";
		switch (menuItemIndex) {
		// The phone number is taken from the user part of the jid, for example "3331234567@host"
		// gives "3331234567", and only when it passes isGlobalPhoneNumber and the contact has a
		// resource; otherwise the insert form opens with an empty number.
		case 0:
			Contact contact = mAdapter1.getContact(info.position);
			
			if(contact.getHigherResource() != null) {
				LogCustom.i(tag, "Contact Highest Resources : " + contact.getHigherResource().getResourceName());
				
				ContactResource cr;
				for(int i=0;i < contact.countResources();i++) {
					cr = contact.getResources().get(i);					
					LogCustom.i(tag, "ResourceName[" + i + "] : " + cr.getResourceName());
					if(PhoneNumberUtils.isGlobalPhoneNumber(StringUtils.parseName(contact.getJid())))
						phone = StringUtils.parseName(contact.getJid());
				}
			}
			// ACTION_INSERT_OR_EDIT lets the user pick an existing contact or create a new one,
			// with the number already filled in.
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			startActivity(intent);
			break;

		// After a database delete a new CallAdapter is set, so the list reloads from the database
		// rather than being edited in place.
		case 1:
			DbConnector.getDatabaseIstance(this).deleteChiamata(mAdapterCall.getDatabaseId(info.position));
			mAdapterCall = new CallAdapter(this);
			mListCall.setAdapter(mAdapterCall);
			break;

		case 2:
			DbConnector.getDatabaseIstance(this).deleteChiamate();
			mAdapterCall = new CallAdapter(this);
			mListCall.setAdapter(mAdapterCall);
			break;

		case 3:
			Call call = mAdapterCall.getCall(info.position);
			phone = call.getPhoneNumber();
			Intent intent1 = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent1.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent1.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			startActivity(intent1);
			break;
		}

		return true;
	}

	/**
	 * Runs on every return to the screen: it rereads preferences, refreshes both lists, restores
	 * the saved spinner choice and then binds to the service again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogCustom.e(tag, "++ ON RESUME ++");
		
		showUnknown = settings.getBoolean(getString(R.string.prefShowUnknownKey), false);

		mAdapter1.update();
		mAdapterCall.update();

		// Setting the selection may fire onItemSelected; that only reaches the service if the
		// binding from an earlier resume is still held.
		spin.setSelection(settings.getInt("currentSelection", 0));

		if(imm != null && getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
			
		
		// bindToService also registers the receivers, so each resume must be paired with the
		// unregistering done in onPause.
		service_bound = bindToService();
	}

	/**
	 * Hides the keyboard, unbinds and unregisters receivers, and stops the service when an exit
	 * was requested.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogCustom.e(tag, "++ ON PAUSE ++");

		if(imm != null && getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		unbindFromService();
		// Unbinding comes first so that, once stopped, the service has no bound client left and
		// can be destroyed.
		if (exit)
			stopService(aimConServ);

		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogCustom.e(tag, "++ ON DESTROY ++");
		
		if(am !=null)
			am.stopBluetoothSco();
	}
	
	/**
	 * Brings an already running instance to the tab named by the new intent's "TAB" extra, with
	 * the same default of 0 as in setupTabs.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		LogCustom.e(tag,"++ ON NEW INTENT ++");

		Bundle extras = intent.getExtras();
		if (extras != null)
			mTabHost.setCurrentTab(extras.getInt("TAB"));

	}

	/**
	 * Creates the ServiceConnection once and reuses it, then binds and registers all receivers; it
	 * returns whether the bind request was accepted, and service stays null until
	 * onServiceConnected runs later.
	 */
	private boolean bindToService() {

		if (callConnectService == null)
			callConnectService = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					service = XMPPConnectionServiceCall.Stub.asInterface(binder);

					try {

						// Not logged in: the list is cleared first; with a stored jid and
						// password, selecting position 0 makes the spinner handler call connect,
						// otherwise the user is sent to LogInActivity and exit makes onPause stop
						// the service.
						if ((service != null) && (!service.isLoggedIn())) {
							//INIZIALMENTE SETTO TUTTI I CONTATTI OFFLINE PRIMA DI ESEGUIRE IL LOGIN GIA CONVLIDATO DA QUESTO IF ED IL RELATIVO CONNECT
							setAllContactsOffline();
							// Both stored values must be non-null and non-empty; the logout menu
							// item stores empty strings, so it always leads here to the login
							// screen.
							if(!(settings.getString("prefJabberIdKey", null) == null) && !((settings.getString("prefJabberIdKey", null)).equals(""))&&
							   !(settings.getString("prefPasswordKey", null) == null) && !((settings.getString("prefPasswordKey", null)).equals("")))
								spin.setSelection(0); 
							else {
								final Intent i = new Intent(getBaseContext(), LogInActivity.class);
								startActivity(i);
								exit = true;
								MainActivity.this.finish();
							}
						}
						else if ((service != null) && service.isLoggedIn()) {
							service.getRoster();
							spin.setSelection(settings.getInt("currentSelection", 0));
						}
						else {
							setAllContactsOffline();
						}

					} catch (RemoteException e) {
						LogCustom.e(tag, "Unable to communicate with service");
						e.printStackTrace();
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}
			};

		boolean bound = bindService(aimConServ, callConnectService, BIND_AUTO_CREATE);

		// INIZIALIZZIAMO TUTTI I BROADCAST RECEIVERS NECESSARI ALL'APPLICAZIONE:
			// CONNECTION CLOSED - CONNECTION FAILED - LOGGED IN - ROSTER STATS
		connectionClosedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setAllContactsOffline();
			}
		};
		registerReceiver(connectionClosedReceiver, new IntentFilter("it.quaretix.android.androidim.CONNECTION_CLOSED"));

		connectionFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Any failure dialog still showing is dismissed first, so at most one stays on
				// screen when several failures arrive.
				if ((mConnectionFailed != null) && (mConnectionFailed.isShowing()))
					mConnectionFailed.dismiss();

				mConnectionFailed = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.ConnectionFailedTitle)
						.setMessage(R.string.ConnectionFailedText).setCancelable(true).setPositiveButton("Ok", null).show();

				setAllContactsOffline();
			}
		};
		registerReceiver(connectionFailedReceiver, new IntentFilter("it.quaretix.android.androidim.CONNECTION_FAILED"));

		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogCustom.i(tag, "loginReceiver...");

				if ((mConnectionFailed != null) && (mConnectionFailed.isShowing()))
					mConnectionFailed.dismiss();

				// Clearing the flag lets later spinner changes be saved again, and reapplying the
				// saved position brings back the user's status after a reconnect.
				AllContactsOffline = false;
				spin.setSelection(settings.getInt("currentSelection", 0));

			}
		};
		registerReceiver(loginReceiver, new IntentFilter("it.quaretix.android.androidim.LOGGED_IN"));

		presenceReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				mAdapter1.update();

			}
		};
		registerReceiver(presenceReceiver, new IntentFilter("it.quaretix.android.androidim.PRESENCE_CHANGED"));

		rosterEntryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		registerReceiver(rosterEntryReceiver, new IntentFilter("it.quaretix.android.androidim.PRESENCE_ROSTER_ENTRY"));
		
		rosterStopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				LogCustom.e(tag, "rosterPresenceStop received");			
				mAdapter1.update();
			}
		};
		registerReceiver(rosterStopReceiver, new IntentFilter("it.quaretix.android.androidim.ROSTER_PRESENCE_STOP"));

		rosterStatsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				LogCustom.d(tag, "ricevute Roster Stats");
				
				// Percentages are computed only when there are registered users, which keeps them
				// from becoming NaN or Infinity; for example 200 registered and 50 online gives
				// 25.0, shown as "50 (25%)".
				Integer stats_registered_users = 0;
				Integer stats_online_users = 0;
				Integer stats_conversations = 0;
				Double stats_online_users_percent = 0.0;
				Double stats_conversations_percent = 0.0;

				stats_registered_users = intent.getIntExtra("stats_registered_users", 0);
				stats_online_users = intent.getIntExtra("stats_online_users", 0);
				stats_conversations = intent.getIntExtra("stats_conversations", 0);
				
				if (stats_registered_users != 0) {
					stats_online_users_percent = (Double.valueOf(stats_online_users * 100) / Double.valueOf(stats_registered_users));
					stats_conversations_percent = (Double.valueOf(stats_conversations * 100) / Double.valueOf(stats_registered_users));
				}
				
				// At most two decimals are kept, so 1 online out of 3 registered is shown as
				// "33.33"; separators follow the device locale.
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				
				tv_stats_users_registered.setText(stats_registered_users+"");	
				tv_stats_users_online.setText(stats_online_users+ " ("+ df.format(stats_online_users_percent) + "%)");
				tv_stats_users_conversations.setText(stats_conversations+ " ("+ df.format(stats_conversations_percent) + "%)");
				
			}
		};
		registerReceiver(rosterStatsReceiver, new IntentFilter("it.quaretix.android.androidim.ROSTER_STATS"));
		
		serverStatsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				LogCustom.d(tag, "ricevute Server Stats");
				
				// Missing extras are read as 0; the duration values are passed through
				// Data.secondsToHours before display, the counts are shown as they are.
				Integer num_conversazioni = 0;
				Integer sec_conversazioni = 0;
				Integer sec_conversazioni_media = 0;
				Integer num_parole_media = 0;
				Integer num_parole = 0;
				Integer num_trascrizioni = 0;
				Integer sec_trascrizioni = 0;
				Integer sec_trascrizioni_media = 0;

				num_conversazioni = intent.getIntExtra("num_conversazioni", 0);
				sec_conversazioni = intent.getIntExtra("sec_conversazioni", 0);
				sec_conversazioni_media = intent.getIntExtra("sec_conversazioni_media", 0);
				num_parole = intent.getIntExtra("num_parole", 0);
				num_parole_media = intent.getIntExtra("num_parole_media", 0);
				num_trascrizioni = intent.getIntExtra("num_trascrizioni", 0);
				sec_trascrizioni = intent.getIntExtra("sec_trascrizioni", 0);
				sec_trascrizioni_media = intent.getIntExtra("sec_trascrizioni_media", 0);
				
				tv_stats_conversations_duration.setText(Data.secondsToHours(sec_conversazioni)+"");
				tv_stats_conversations_duration_mean.setText(Data.secondsToHours(sec_conversazioni_media)+"");
				tv_stats_conversations_number.setText(num_conversazioni+"");
				
				tv_stats_trascriptions_duration.setText(Data.secondsToHours(sec_trascrizioni)+"");
				tv_stats_trascriptions_duration_mean.setText(Data.secondsToHours(sec_trascrizioni_media)+"");
				tv_stats_trascriptions_number.setText(num_trascrizioni+"");
				tv_stats_trascriptions_words.setText(num_parole+"");
				tv_stats_trascriptions_words_mean.setText(num_parole_media+"");
				
			}
		};
		registerReceiver(serverStatsReceiver, new IntentFilter("it.quaretix.android.androidim.SERVER_STATS"));

		return bound;

	}

	private void resetStats() {
		tv_stats_users_registered.setText("0");	
		tv_stats_users_online.setText("0");
		tv_stats_users_conversations.setText("0");
	}
	
	/**
	 * Parses the displayed text as an integer, so it needs the field to hold a plain number such
	 * as the "0" set by resetStats; "5" becomes "4".
	 */
	private void removeStatsOnline() {
		
		Integer stats_online_users = Integer.parseInt(tv_stats_users_online.getText().toString());
		tv_stats_users_online.setText((stats_online_users - 1)+"");
	}
	
	private void addStatsOnline() {
		
		Integer stats_online_users = Integer.parseInt(tv_stats_users_online.getText().toString());
		tv_stats_users_online.setText((stats_online_users - 1)+"");
	}
		
	/**
	 * callConnectService is non-null only after the first bindToService, so this does nothing when
	 * no binding was ever made; every receiver registered there is unregistered before unbinding.
	 */
	private void unbindFromService() {
		if (callConnectService != null) {
			unregisterReceiver(rosterEntryReceiver);
			unregisterReceiver(rosterStopReceiver);
			unregisterReceiver(rosterStatsReceiver);
			unregisterReceiver(serverStatsReceiver);
			unregisterReceiver(presenceReceiver);
			unregisterReceiver(loginReceiver);
			unregisterReceiver(connectionClosedReceiver);
			unregisterReceiver(connectionFailedReceiver);
			unbindService(callConnectService);
		}
	}

	/**
	 * Selecting position 2 fires the spinner handler, which asks a bound service to disconnect;
	 * the flag set just before stops that forced position from overwriting the saved choice.
	 */
	private void setAllContactsOffline() {
		mAdapter1.clear();
		AllContactsOffline = true;
		spin.setSelection(2);
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the main options menu whose items doSelectedItem handles.
		MenuInflater menuInflater = new MenuInflater(getApplication());
		menuInflater.inflate(R.menu.main, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// doSelectedItem returns true for every item, so super.onOptionsItemSelected is not
		// called.
		return doSelectedItem(item) || super.onOptionsItemSelected(item);
	}


	private boolean doSelectedItem(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menuMainChangelog:

			AlertDialog.Builder builder;
			// The Builder constructor with a theme argument exists only from API 11, so older
			// devices use the one-argument form.
			if (Build.VERSION.SDK_INT < 11 )
				builder = new AlertDialog.Builder(MainActivity.this);
			else
				builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			try {
				builder.setMessage(getString(R.string.changelog))
						.setCancelable(false)
						.setTitle(
								getString(R.string.app_name) + " "
										+ getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			} catch (NameNotFoundException e) {
				LogCustom.e(tag, e.getMessage());
			}
			AlertDialog alert = builder.create();
			alert.show();
			break;

		case R.id.menuMainPref:
			final Intent i = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(i);
			break;

		// Setting exit before finish makes the following onPause stop the connection service as
		// well.
		case R.id.menuMainExit:
			LogCustom.w(tag, "chiusura applicazione e servizio...");
			exit = true;
			finish();
			break;

		case R.id.menuMainMic:
			// The AudioManager is kept in a field so that onDestroy can stop the Bluetooth SCO
			// link started here.
			am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.startBluetoothSco();
		
			// TEST MICROFONO
			Intent intent = new Intent();
			intent.setClassName(getBaseContext(),"it.quaretix.mictest.TestRecorder");
			intent.putExtra(Quaretix85Recognizer.EXTRA_MAX_SILENCE,1000);
			startActivity(intent);
			break;

		// Stored credentials are blanked, so if this screen is opened again bindToService finds no
		// credentials and returns the user to login.
		case R.id.menuMainLogout:
			LogCustom.w(tag, "logout applicazione...");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(getString(R.string.prefJabberIdKey), "");
			editor.putString(getString(R.string.prefPasswordKey), "");
			editor.putString(getString(R.string.prefResourceKey), "");
			editor.commit();
			
			final Intent inte = new Intent(MainActivity.this, LogInActivity.class);
			startActivity(inte);
			exit = true;
			finish();
		break;

		case R.id.menuMainTTS:
			final Intent intent2 = new Intent(MainActivity.this, TTSActivity.class);
			startActivity(intent2);
			break;
			
		}
		return true;

	}
	
	  /**
	   * Handles the result of the address-book picker: it reads every number of the chosen
	   * contact, asks the user to choose when there are several, and dials the chosen or only
	   * number through DialerActivity.
	   */
	  @Override
	    protected void onActivityResult(int requestCode,  int resultCode,  Intent intent) {

	        if( resultCode != Activity.RESULT_OK )
	            return;

	        switch( requestCode ) {

	            case PICK_CONTACT_REQUEST_CODE:

	                Cursor cur = null;
	                String cNumber = "";

	    			List<String> allNumbers = new ArrayList<String>();

	                try {

	                    // getData() method will have the Content Uri of the selected contact
	                    Uri uri = intent.getData();

	                    // The last path segment of the picked contact URI is its contact id, used
	                    // to select that contact's rows in the phone table.
	                    String id = uri.getLastPathSegment();
	                    
	                    String query = "contact_id=?";
	                    cur = getContentResolver().query(Phone.CONTENT_URI, null, query, new String[]{id}, null);


	                    // Every phone row of the contact is collected in query order; cNumber ends
	                    // up holding the last number read, or "" when there is none.
	                    int phoneIdx = cur.getColumnIndex(Phone.NUMBER);
	                    if (cur.moveToFirst()) {
	                        while (cur.isAfterLast() == false) {
	                            cNumber = cur.getString(phoneIdx);
	                                allNumbers.add(cNumber);
	                            cur.moveToNext();
	                        }
	                    }


	                } catch( Exception e ) {
	                	// the numbers read so far are still offered
	                } finally {
	                    if( cur != null )
	                        cur.close();
	                }

	                final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);

	            	AlertDialog.Builder dialogBuilder;
	            	if (Build.VERSION.SDK_INT < 11 )
	            		dialogBuilder = new AlertDialog.Builder(MainActivity.this);
	            	else
	            		dialogBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);

	            	dialogBuilder.setTitle(getString(R.string.choose));
	            	dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
	            	    public void onClick(DialogInterface dialog, int item) {

	            	    // clickListener callback
	            	    	String phone = items[item].toString().replace("-", "");

							if (phone != null && !phone.equals("")) {

								try {
									if (service != null)
										service.setStatus(getString(R.string.inConversazione), "available",
												"dnd");
								} catch (RemoteException e){
									LogCustom.e(tag, e.getMessage());
								}

								Intent i = new Intent(getApplicationContext(),
										DialerActivity.class);
								Uri data = Uri.parse("tel:" + phone);
								i.setData(data);

								startActivity(i);
							}
							else {
								Toast.makeText(getApplicationContext(), getString(R.string.nonumber),
										Toast.LENGTH_LONG).show();
							}
	            	    }

	            	});

	            	AlertDialog alert = dialogBuilder.create();

	            	// With more than one number the chooser is shown; with one number it is dialed
	            	// at once, and with none the empty cNumber leads to the "nonumber" toast.
	            	if (allNumbers.size()>1)
	            		alert.show();
	            	else{
	                	String phone = cNumber.toString();
	                	phone = phone.replace("-", "");

						if (phone != null && !phone.equals("")) {

							try {
								if (service != null)
									service.setStatus(getString(R.string.inConversazione), "available",
											"dnd");
							} catch (RemoteException e){
								LogCustom.e(tag, e.getMessage());
							}

							Intent i = new Intent(getApplicationContext(),
									DialerActivity.class);
							Uri data = Uri.parse("tel:" + phone);
							i.setData(data);

							startActivity(i);
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.nonumber),
									Toast.LENGTH_LONG).show();
						}
	            	}
	                break;
	            }

	    }
	
	/**
	 * Asks which client resource to call; item 0 gives "jid/Android" and any other item "jid/PC",
	 * so "user@host" becomes "user@host/Android".
	 */
	@SuppressLint("NewApi")
	private void showResourcesDialog(final Contact contact) {

		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < 11 )
			builder = new AlertDialog.Builder(MainActivity.this);
		else
			builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);

		builder.setItems(R.array.dialogResourcesItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String phone = null;
				
				if (which == 0)
					phone = contact.getJid() + "/" + "Android";
				else
					phone = contact.getJid() + "/" + "PC";

				if (phone != null) {

					try {
						if (service != null)
							service.setStatus(getString(R.string.inConversazione), "available", "dnd");
					} catch (RemoteException e) {
						LogCustom.e(tag, e.getMessage());
					}

					Intent i = new Intent(MainActivity.this, DialerActivity.class);
					Uri data = Uri.parse("tel:" + phone);
					i.setData(data);
					// The bare jid is passed separately because the tel: URI holds the jid with
					// the resource appended.
					i.putExtra("jid", contact.getJid());

					startActivity(i);
				}

			}
		}).setTitle(contact.getPhoneName()+" ("+contact.getPhoneNumber()+")");
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);
		alertDialog.show();

	}
	
	/**
	 * The dialog is shown before its views are filled; the views come from the inflated layout
	 * held in xmlLayout, so they can still be set and wired after show.
	 */
	@SuppressLint("NewApi")
	private void showContactDialog(final Contact contact) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < 11 )
			builder = new AlertDialog.Builder(MainActivity.this);
		else
			builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					
		LayoutInflater inflater = MainActivity.this.getLayoutInflater();
		View xmlLayout = inflater.inflate(R.layout.dialog_contact, null);
		builder.setView(xmlLayout);
		final AlertDialog alertDialog = builder.create();

		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		TextView tvNome = (TextView)xmlLayout.findViewById(R.id.tvNome);
		tvNome.setText(contact.getPhoneName());
		
		TextView tvNumero = (TextView)xmlLayout.findViewById(R.id.tvNumero);
		tvNumero.setText(contact.getPhoneNumber());
		
		ImageView ivContactBig = ((ImageView)xmlLayout.findViewById(R.id.ivContactBig));
		ivContactBig.setImageBitmap(Rubrica.getBigPhotoFromNumber(this, contact.getPhoneNumber()));
		
		LinearLayout llCallCio = (LinearLayout)xmlLayout.findViewById(R.id.llCallCio);
		llCallCio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// With several resources the user chooses one; otherwise the available resource is
				// used, and "Android" is assumed when none is reported.
				if (contact.isMultipleResourceAvailable()){
					showResourcesDialog(contact);					
				}
				else {
					String phone = null;
					
					ContactResource cr = contact.getAvailableResource();
					if (cr != null) {
						LogCustom.i(tag, "Contact Available Resources : " + cr.getResourceName());
						phone = contact.getJid() + "/" + cr.getResourceName();
					}
					else{
						phone = contact.getJid() + "/" + "Android";
					}
					
					if (phone != null) {

						try {
							if (service != null)
								service.setStatus(getString(R.string.inConversazione), "available", "dnd");
						} catch (RemoteException e) {
							LogCustom.e(tag, e.getMessage());
						}

						Intent i = new Intent(MainActivity.this, DialerActivity.class);
						Uri data = Uri.parse("tel:" + phone);
						i.setData(data);
						i.putExtra("jid", contact.getJid());

						startActivity(i);
					}
				}				
			}
		});

		// On devices without telephony the native call and SMS entries are hidden, leaving only
		// the call through the chat service.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			((LinearLayout)xmlLayout.findViewById(R.id.llCallDialer)).setVisibility(View.VISIBLE);
			((LinearLayout)xmlLayout.findViewById(R.id.llSMS)).setVisibility(View.VISIBLE);
		}
		else {
			((LinearLayout)xmlLayout.findViewById(R.id.llCallDialer)).setVisibility(View.GONE);
			((LinearLayout)xmlLayout.findViewById(R.id.llSMS)).setVisibility(View.GONE);
		}

		LinearLayout llCallDialer = (LinearLayout)xmlLayout.findViewById(R.id.llCallDialer);
		llCallDialer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// ACTION_DIAL opens the system dialer with the number filled in but does not place
				// the call.
				Uri number = Uri.parse("tel:" + contact.getPhoneNumber());
				Intent dialer = new Intent(Intent.ACTION_DIAL, number);
				startActivity(dialer);
				
			}
		});
		       
		LinearLayout llSMS = (LinearLayout)xmlLayout.findViewById(R.id.llSMS);
		llSMS.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// The "sms" URI opens the messaging app with the contact's phone number as
				// recipient.
				startActivity( new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", contact.getPhoneNumber(), null)) );
			}
		});
		
		
	}

}
