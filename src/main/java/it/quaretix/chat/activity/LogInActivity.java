/*
 * Drives the phone-number sign-in screen. The user picks a country prefix, profile and server and
 * confirms the number; a RequestTask then runs while an SMS receiver waits for the password
 * message, which fills the password field and starts login(). login() writes server, domain and
 * service URLs into preferences according to the server spinner position, shows the loading
 * layout, then either starts and binds XMPPConnectionService or asks the already-bound service to
 * connect. Receivers registered in bindToService open MainActivity on LOGGED_IN and restore the
 * form on LOGIN_FAILED or CONNECTION_FAILED. The flags bound, mBroadcastsRegistered and
 * mSMSBroadcastsRegistered record what is registered, so each receiver and binding is released
 * only once.
 */
package it.quaretix.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.quaretix.chat.R;
import it.quaretix.chat.data.Constants;
import it.quaretix.chat.service.XMPPConnectionService;
import it.quaretix.chat.service.XMPPConnectionServiceCall;
import it.quaretix.net.RegisterTask;
import it.quaretix.net.RequestTask;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Net;
import it.quaretix.utils.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.CookieStore;

public class LogInActivity extends Activity {
	
	/**
	 * Logo that the global layout listener hides while the soft keyboard takes up space, and that
	 * gets the intro animation in onCreate.
	 */
	private ImageView ivLogo;
	/**
	 * Indeterminate, non-cancelable dialog created in showProgressRingDialog; it is public, so
	 * code outside the activity can reach it.
	 */
	public ProgressDialog ringProgressDialog;
	/**
	 * Horizontal progress dialog with range 0..2, built in showProgressBarDialog.
	 */
	public ProgressDialog barProgressDialog;

	
	/**
	 * The three arrays come from resources and must share the country spinner's order: a spinner
	 * position indexes countryTelephone directly, and an index found in countryCode is used as a
	 * spinner position.
	 */
	private String[] countryCode;
	private String[] countryTelephone;
	private String[] countryName;
	public LinearLayout lRoot;
	private Spinner sProfile;
	private Spinner sServer;
	private EditText etPhone;
	private EditText etPassword;
	/**
	 * The form, password and loading layouts are toggled so that login shows only llLoading and
	 * the failure or cancel paths show only llMain.
	 */
	public LinearLayout llMain;
	public LinearLayout llPassword;
	public LinearLayout llLoading;
	private TextView tPrefix;
	private TextView tvLogin;
	
	private String phone;
	private String password;
	private String username;
	
	private static final String tag = "LogInActivity";
	/**
	 * Intent for XMPPConnectionService. It stays null until login() first starts the service,
	 * which is why every stopService call checks it for null.
	 */
	private Intent aimConServ;
	/**
	 * Built lazily on the first bindToService call and reused for later binds; unbindFromService
	 * also tests it for non-null before unbinding.
	 */
	private ServiceConnection callConnectService = null;
	/**
	 * Remote interface obtained in onServiceConnected and reset to null in onServiceDisconnected;
	 * login() calls connect on it only when bound is true.
	 */
	private XMPPConnectionServiceCall service;
	/**
	 * True from the end of bindToService until unbindFromService. Unregistering a receiver that is
	 * not registered throws, so this flag keeps the three service receivers from being released
	 * twice.
	 */
	private boolean mBroadcastsRegistered = false;
	/**
	 * Tracks the SMS receiver separately, because the login button, the SMS handler itself, the
	 * dismiss listener and onDestroy can each unregister it.
	 */
	private boolean mSMSBroadcastsRegistered = false;
	/**
	 * Decides whether login() starts and binds the service or only asks the existing binding to
	 * connect; unbindFromService resets it.
	 */
	private boolean bound = false;
	/**
	 * Once true, neither cancel nor onDestroy stops the service, so the connection survives the
	 * hand-off to MainActivity.
	 */
	private boolean logged = false;
	/**
	 * Set just before finish() so that loginReceiver ignores LOGGED_IN broadcasts arriving while
	 * the activity is closing.
	 */
	private boolean exit = false;
	private BroadcastReceiver SMSReceiver;
	private BroadcastReceiver loginReceiver;
	private BroadcastReceiver loginFailedReceiver;
	private BroadcastReceiver connectionFailedReceiver;
	
	/**
	 * onCreate replaces this list with a fixed-size view over countryCode, which is used only for
	 * contains and indexOf lookups.
	 */
	private List<String> countryCodeList = new ArrayList<String>(193);
	
	public CookieStore mCookie = null;
		
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LogCustom.e(tag, "OnCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.login);
        
        //Completo il file delle preferenze
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
        //Inizializzo la lista con i codici dei paesi a partire dall'array specificato nelle risorse
        countryCode = this.getResources().getStringArray(R.array.countryCode);
        // Dial prefixes, one per spinner entry; the selected one is copied into tPrefix by the
        // spinner listener.
        countryTelephone = this.getResources().getStringArray(R.array.countryTelephone);
        countryName = this.getResources().getStringArray(R.array.countryName);
        TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO is usually lowercase, so it is uppercased before the lookup at the
        // country spinner; it may be null or empty without a SIM.
        String myCountry = tel.getSimCountryIso();
        countryCodeList = Arrays.asList(countryCode);
        
        llMain = (LinearLayout) findViewById(R.id.layout_main);
        llPassword = (LinearLayout) findViewById(R.id.layout_password);
        llLoading = (LinearLayout) findViewById(R.id.layout_loading);
        
        //Carico il font Helvetica per ogni texfield
        Constants.mHelvetica = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-BdCn.otf");
        
        ivLogo = (ImageView) findViewById(R.id.ivLogo);
                        
        tPrefix = (TextView) findViewById(R.id.tvPrefix);
        tvLogin = (TextView) findViewById(R.id.tvLogin);
		// The typeface is loaded into the static Constants.mHelvetica just above, so it must be
		// set before any view uses it.
		tvLogin.setTypeface(Constants.mHelvetica);
        
        //se il codice della nazione non lo trova preimposta l'italia
        Spinner sCountry = (Spinner) findViewById(R.id.sCountry);
        // Matches the SIM country against the resource codes, for example "de" becomes "DE" and
        // selects that entry; with no match the "IT" entry is selected instead.
        if(myCountry != null && countryCodeList.contains(myCountry.toUpperCase()))
        	sCountry.setSelection(countryCodeList.indexOf(myCountry.toUpperCase()));
        else
        	sCountry.setSelection(countryCodeList.indexOf("IT"));
        sCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Copies the chosen country's prefix into tPrefix; that text later becomes the
				// start of the jabber id and the stored prefix preference.
				tPrefix.setText(countryTelephone[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        });
        
        etPhone = (EditText) findViewById(R.id.etPhone);
        etPassword = (EditText) findViewById(R.id.etPassword);
        sProfile = (Spinner) findViewById(R.id.text_prof);
        // The profile is stored as a 1-based string with default "3", so "3" selects spinner
        // position 2; login() writes position+1 back.
        Integer profilo = Integer.parseInt(Preference.getString(LogInActivity.this, getString(R.string.prefProfileKey), "3")) - 1;
        sProfile.setSelection(profilo);
        
        sServer = (Spinner) findViewById(R.id.text_server);
        
        //Setto il numero se recuperabile
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the line number is unknown; a known number has its international
        // prefix stripped, so "+39123" or "0039123" becomes "123".
        String myNumber = telephony.getLine1Number();
        if(myNumber != null){
        	if(myNumber.startsWith("0039"))
        		myNumber = myNumber.substring(4);
        	else if(myNumber.startsWith("+39"))
        		myNumber = myNumber.substring(3);
        }
        // Pre-fills the field; a null number leaves it empty, and the user must then type it for
        // the continue check to pass.
        etPhone.setText(myNumber);
       
        lRoot = (LinearLayout) findViewById(R.id.layout_root);
        lRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With the keyboard open the root view keeps its full height while the layout
                // shrinks. For example, 1280 − 800 = 480 > 100 px counts as keyboard shown, and
                // the logo is hidden to leave room for the form.
                int heightDiff = lRoot.getRootView().getHeight() - lRoot.getHeight();
                if (ivLogo != null) {
                    if (heightDiff > 100) { // Se l'altezza della tastiera è > di 100
                        ivLogo.setVisibility(View.GONE);
                    } else {
                    	ivLogo.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        //Setto il tasto continua
        Button bContinua = (Button) findViewById(R.id.bContinua);
        bContinua.setTypeface(Constants.mHelvetica);
        bContinua.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
            	//Nascondo la tastiera
            	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            	// getCurrentFocus can be null when no view holds focus, so the keyboard is hidden
            	// only when a window token exists.
            	if(imm != null && getCurrentFocus() != null)
            		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	
            	//Verifico se ho connessione e se ho inserito il numero di telefono...
            	if(!Net.isOnline(getBaseContext())){
            		Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet),Toast.LENGTH_SHORT).show();
            	}else if(etPhone.getText().toString().equals("") || !PhoneNumberUtils.isGlobalPhoneNumber(etPhone.getText().toString())){
        			Toast.makeText(getApplicationContext(),getString(R.string.error_fill_phone),Toast.LENGTH_SHORT).show();
        		}else{
        			showConfirmationDialog();
        		}
            }
        });
        
        //Setto il tasto login
        Button bLogin = (Button) findViewById(R.id.bLogin);
        bLogin.setTypeface(Constants.mHelvetica);
        bLogin.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
            	//Verifico se ho connessione e se ho inserito la password
            	if(!Net.isOnline(getBaseContext())){
            		Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet),Toast.LENGTH_SHORT).show();
            	}else if(etPassword.getText().toString().equals("") || etPassword.getText().toString().length() != 5 || !isNumeric(etPassword.getText().toString())){
        			Toast.makeText(getApplicationContext(),getString(R.string.error_fill_password),Toast.LENGTH_SHORT).show();
        		}else{
        			// The password is typed by hand here, so the SMS listener is dropped before
        			// login() to stop a late SMS from starting a second login.
        			if(mSMSBroadcastsRegistered)
        				unregisterReceiver(SMSReceiver);
        			mSMSBroadcastsRegistered = false;
        			// login() does not read the password field, so it must be saved to preferences
        			// first, where the service side can read it.
        			Preference.set(LogInActivity.this, getString(R.string.prefPasswordKey), etPassword.getText().toString().trim());
        			login();
        		}
            }
        });
        
        //Setto il tasto annulla login
        Button annullaLoginButton = (Button) findViewById(R.id.annulla_login_button);
        annullaLoginButton.setTypeface(Constants.mHelvetica);
        // Cancel returns to the form, releases the receivers and binding, and stops the service
        // only if no login completed, leaving a logged-in service running.
        annullaLoginButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		llMain.setVisibility(View.VISIBLE);
        		llPassword.setVisibility(View.GONE);
        		llLoading.setVisibility(View.GONE);
        		LogCustom.d(tag, "Login Annullato");
        		unbindFromService();
        		if(!logged && aimConServ != null)
        			stopService(aimConServ);
            }
        });
        
        // The intro animations run only when the logo is shown.
        if(ivLogo.getVisibility() == View.VISIBLE)
        {
	        Animation animationLogo = AnimationUtils.loadAnimation(this, R.anim.intro);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash);
	        ivLogo.startAnimation(animationLogo);
	        llMain.startAnimation(animation);
        }
        
        // Seeds the decoder, registration and statistics URLs for the server at spinner position
        // 2, matching the selection made just below.
        Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_nuvola));
        Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_nuvola));
        Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_nuvola));
        // Position 2 is the server whose URLs were just written; login() and the dialog methods
        // rewrite the full set for whatever position is selected later.
        sServer.setSelection(2);
    }
    
    /**
     * Metodo che avvia il servizio XMPPConnectionService (o gli chiede di connettersi se già collegato) per instaurare la connessione XMPP. 
     * Prima di procedere vengono memorizzati nelle SharedPreferences tutti i parametri inseriti nella schermata.
     */
    public void login(){

    	// When offline the activity closes at once; setting exit first makes loginReceiver ignore
    	// any broadcast still pending.
    	if(!Net.isOnline(this)){
    		Toast.makeText(getBaseContext(), this.getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
    		exit = true;
    		this.finish();
    	}else{
	    	// Each server position writes the same seven preference keys from its own string
	    	// resources. A position other than 0, 1 or 2 writes nothing, so the previously stored
	    	// values stay in use.
	    	if(sServer.getSelectedItemPosition() == 0){
	    		Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_interno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_interno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_interno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_interno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_interno));
	    		Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_interno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_interno));
	    	}else if(sServer.getSelectedItemPosition() == 1){
	    		Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_esterno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_esterno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_esterno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_esterno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_esterno));
	    		Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_esterno));
	    		Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_esterno));
	    	}else if(sServer.getSelectedItemPosition() == 2){
	    		Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_nuvola));
	    		Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_nuvola));
	    		Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_nuvola));
	    		Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_nuvola));
	    		Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_nuvola));
	    		Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_nuvola));
	    		Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_nuvola));
	    	}
	    	
	    	Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());
	    	// Stored 1-based, as onCreate expects when it subtracts 1 to restore the spinner.
	    	Preference.set(LogInActivity.this, getString(R.string.prefProfileKey), (sProfile.getSelectedItemPosition()+1)+"");
	    	
	    	// Auto-start is enabled only for the profile at spinner position 1 and disabled for
	    	// every other profile.
	    	if(sProfile.getSelectedItemPosition() == 1)
	    		Preference.set(LogInActivity.this, getString(R.string.prefAutoStartKey), true);
	    	else
	    		Preference.set(LogInActivity.this, getString(R.string.prefAutoStartKey), false);
	        
	        llMain.setVisibility(View.GONE);
			llPassword.setVisibility(View.GONE);
			llLoading.setVisibility(View.VISIBLE);
			
	        // On the first call the service is started explicitly and then bound, so it keeps
	        // running after unbindService until stopService. On later calls it is already bound
	        // and is only asked to connect.
	        if(!bound) {
	        	aimConServ = new Intent(LogInActivity.this, XMPPConnectionService.class);
	    		startService(aimConServ);
	    		bound = bindToService();
	        }else{
	        	try {
					// A RemoteException is only logged; the loading layout stays visible, and no
					// failure broadcast is guaranteed to follow.
					service.connect("","available","available");
				} catch (RemoteException e) {
					LogCustom.e(tag, "Errore di Login");
				}
	        }
    	}
    }
    
    /**
     * Metodo che crea una connessione con il servizio in background XMPPConnectionService, inoltre registra i BroadcastReceiver per gli intenti LOGGED_IN, 
     * LOGIN_FAILED e CONNECTION_FAILED.
     */
    private boolean bindToService() {

    	//Creo una connessione con il service per effettuare il login
    	if(callConnectService == null){
			// Created once and reused, so repeated binds pass the same connection object that
			// unbindService later receives.
			callConnectService = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder binder) {
					service = XMPPConnectionServiceCall.Stub.asInterface(binder);
					try{
						if(service != null){
							// If the service is already logged in, no LOGGED_IN broadcast is
							// awaited: logged is set so onDestroy keeps the service alive, then
							// MainActivity opens and this screen closes.
							if(service.isLoggedIn()){
								logged = true;
								Intent i = new Intent(LogInActivity.this, MainActivity.class);
								startActivity(i);
								exit = true;
								finish();
							}
						}
					}catch(RemoteException e) {
						e.printStackTrace();
					}
				}
				public void onServiceDisconnected(ComponentName className) {
					service = null;
				}
			};
		}
		
		// The bind result is returned, and login() stores it in the field bound, which selects the
		// connect path on the next login() call.
		boolean bound = bindService(aimConServ, callConnectService, Context.BIND_AUTO_CREATE);
        
        /* Quando ricevo l'intento di sono collegato avvio la MainActivity e chiudo questa schermata */
        loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent myIntent) {
				LogCustom.i(tag, "loginReceiver...");
				// Skipped once exit is set, so a broadcast arriving after finish() does not open
				// MainActivity a second time.
				if(!exit){
					if(!Net.isOnline(getBaseContext())){
		    			Toast.makeText(getBaseContext(), getString(R.string.toast_no_internet), 
		    					Toast.LENGTH_LONG).show();
		    			exit = true;
		    			finish();
		    		}else{
						// logged is set before unbinding, so the following onDestroy does not stop
						// the service that MainActivity relies on.
						logged = true;
						unbindFromService();
						Intent i = new Intent(LogInActivity.this, MainActivity.class);
						startActivity(i);
						exit = true;
						finish();
		    		}
				}
			}
		};
	    this.registerReceiver(loginReceiver, new IntentFilter("it.quaretix.android.androidim.LOGGED_IN"));

        /* Quando ricevo l'intento di fallita del login effettuo il cambio di layout e mostro il Toast di errore */ 
        loginFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogCustom.i(tag, "loginFailedReceiver...");
				llMain.setVisibility(View.VISIBLE);
				llPassword.setVisibility(View.GONE);
				llLoading.setVisibility(View.GONE);
				// When online, the failure is treated as bad credentials: jabber id, password and
				// resource are cleared so onResume will not retry them, along with the prefix, lis
				// URL and statistics URL.
				if(!Net.isOnline(getBaseContext())){
	    			Toast.makeText(getBaseContext(), getString(R.string.toast_no_internet), 
	    					Toast.LENGTH_LONG).show();
	    			exit = true;
	    			finish();
	    		}else{
	    			Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), "");
	    			Preference.set(LogInActivity.this, getString(R.string.prefPasswordKey), "");
	    			Preference.set(LogInActivity.this, getString(R.string.prefResourceKey), "");
	    			Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), "");
	    			Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), "");
	    			Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), "");
	    			Toast.makeText(getBaseContext(), getString(R.string.toast_login_failed), Toast.LENGTH_LONG).show();
	    		}
			}
		};
        // The three receivers are registered on every bindToService call; unbindFromService always
        // removes all three together, which keeps registrations from piling up.
        this.registerReceiver(loginFailedReceiver, new IntentFilter("it.quaretix.android.androidim.LOGIN_FAILED"));
        
        /* Quando ricevo l'intento di fallita del collegamento effettuo il cambio di layout e mostro il Toast di errore */
        connectionFailedReceiver = new BroadcastReceiver() {
        	@Override 
        	public void onReceive(Context context, Intent intent) {
        		LogCustom.i(tag, "connectionFailedReceiver...");
        		llMain.setVisibility(View.VISIBLE);
				llPassword.setVisibility(View.GONE);
				llLoading.setVisibility(View.GONE);
        		Toast.makeText(getBaseContext(), getString(R.string.toast_xmpp_connection_failed), 
        				Toast.LENGTH_LONG).show();
        		// A connection failure closes the screen instead of keeping the form, unlike a
        		// login failure.
        		exit = true;
        		finish();
        	} 
		};
        this.registerReceiver(connectionFailedReceiver, new IntentFilter("it.quaretix.android.androidim.CONNECTION_FAILED"));
        
        //Tengo conto del fatto che sono registrati dei broadcasts (da deregistrare nell'onDestroy)
        mBroadcastsRegistered = true;
        
        // Returns the bindService result; the receivers stay registered even when that result is
        // false.
        return bound;

    }
    
    /**
     * Metodo che si occupa di chiudere la connessione con il servizio in background XMPPConnectionService, inoltre deregistra i BroadcastReceiver precedentemente
     * registrati per gli intenti LOGGED_IN, LOGIN_FAILED e CONNECTION_FAILED.
     */
    private void unbindFromService(){
    	// Both the receivers and the binding are released only when they were registered and the
    	// connection object exists; both flags are then cleared, so a second call does nothing.
    	if(mBroadcastsRegistered){
    		if(callConnectService != null) {
    			unregisterReceiver(loginReceiver);
    			unregisterReceiver(loginFailedReceiver);
    			unregisterReceiver(connectionFailedReceiver);
    			unbindService(callConnectService);
    			// Resetting bound makes the next login() start and bind the service again instead
    			// of calling connect on a released binding.
    			bound = false;
    			mBroadcastsRegistered = false;
    		}
    	}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		LogCustom.e(tag, "onPause");
	}

    @Override	
    protected void onResume() {
		super.onResume();
		LogCustom.e(tag, "onResume");
		
		//Se sono già state inserte tutte le credenziali necessarie fai partire il login
		if(!Preference.getString(LogInActivity.this, getString(R.string.prefJabberIdKey), "").equals("") &&
				!Preference.getString(LogInActivity.this, getString(R.string.prefPasswordKey), "").equals("") &&
				!Preference.getString(LogInActivity.this, getString(R.string.prefResourceKey), "").equals("")){
			// Runs on every resume, including the first one after onCreate, when jabber id,
			// password and resource are all stored non-empty; a completed SMS or manual step
			// therefore leads straight into login.
			login();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogCustom.e(tag, "onDestroy");
		// Releases the SMS listener first, then the service receivers and binding, and stops the
		// service only when no login succeeded.
		if(mSMSBroadcastsRegistered)
			unregisterReceiver(SMSReceiver);
		unbindFromService();
		if(!logged && aimConServ != null)
			stopService(aimConServ);
	}

	@SuppressLint("NewApi")
	private void showConfirmationDialog() {
		AlertDialog.Builder alertDialogBuilder;
		// The themed AlertDialog.Builder constructor needs API 11, so older devices get the plain
		// builder; the version check is why the NewApi lint warning is suppressed.
		if(android.os.Build.VERSION.SDK_INT < 11) {
			alertDialogBuilder = new AlertDialog.Builder(this);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		
		// The message repeats prefix and number for the user to confirm. Yes starts the SMS flow
		// through showProgressRingDialog; no only dismisses the dialog.
		alertDialogBuilder
			.setMessage(getString(R.string.alertdialog_message1) + " " + tPrefix.getText().toString() + " " + etPhone.getText().toString() + " " + getString(R.string.alertdialog_message2))
			.setCancelable(true)
			.setPositiveButton(getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							showProgressRingDialog();
						}
					})
			.setNegativeButton(getString(android.R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
	                dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
	
	public void showProgressRingDialog(){
		// ProgressDialog.show creates and displays an indeterminate dialog; it is made
		// non-cancelable so the user cannot leave the wait by pressing back.
		ringProgressDialog = ProgressDialog.show(LogInActivity.this, getResources().getString(R.string.progressdialog_title), getResources().getString(R.string.progressdialog_message), true);

    	ringProgressDialog.setCancelable(false);
    	ringProgressDialog.show();
    	
		// The resource "Android" is the third credential that onResume requires before it logs in
		// automatically.
		Preference.set(LogInActivity.this, getString(R.string.prefResourceKey), "Android");
		
		if(sServer.getSelectedItemPosition() == 0){
			Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_interno));
    		Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_interno));
    		Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_interno));
    		Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_interno));
    		Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_interno));
    		Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_interno));
    		Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_interno));
    		// The jabber id is prefix and number joined, trimmed, and suffixed with the server's
    		// domain, for example "+39" and "123" give "+39123@" followed by the domain name.
    		Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), (tPrefix.getText().toString() + etPhone.getText().toString()).trim()+"@"+getString(R.string.domainName_interno));
    		Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());	
		}
		else if(sServer.getSelectedItemPosition() == 1){
			Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), (tPrefix.getText().toString() + etPhone.getText().toString()).trim()+"@"+getString(R.string.domainName_esterno));
    		Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());			
		}
		else if(sServer.getSelectedItemPosition() == 2){
			Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), (tPrefix.getText().toString() + etPhone.getText().toString()).trim()+"@"+getString(R.string.domainName_nuvola));
    		Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());
		}
		
	    IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Maximum priority places this receiver early in the ordered SMS broadcast, so
		// abortBroadcast can stop lower-priority receivers from getting the password message.
		filter.setPriority(Integer.MAX_VALUE);		
		// Any earlier SMS receiver is removed before the field is replaced, because the old
		// instance could no longer be unregistered once its reference is lost.
		if(mSMSBroadcastsRegistered)
			unregisterReceiver(SMSReceiver);
		SMSReceiver = new BroadcastReceiver(){
			private String body;
			@Override
			public void onReceive(Context context, Intent intent){
				LogCustom.i(tag, "SMS Received");
				Bundle bundle = intent.getExtras();
				if (bundle != null){
					// The "pdus" extra holds one raw PDU per message part, and each part is
					// decoded and checked on its own.
					Object[] pdus = (Object[]) bundle.get("pdus");
					for(int i=0; i < pdus.length;i++){
						SmsMessage SMessage = SmsMessage.createFromPdu((byte[])pdus[i]);
						String sender = SMessage.getOriginatingAddress();
						body = SMessage.getMessageBody().toString();
						// Only messages from the expected sender that contain the password marker
						// are accepted. The password is the text after the first colon, skipping
						// the colon and one space, so "…password: 12345" yields "12345".
						if(sender.equals("COMUNICO-IO") && body.contains("Comunico-IO password: ")){
							String pass = body.substring(body.indexOf(":") + 2);
							abortBroadcast();
							Toast.makeText(context, getString(R.string.text_sms_received), Toast.LENGTH_LONG).show();
							
							etPassword.setText(pass);
							Preference.set(LogInActivity.this, getString(R.string.prefPasswordKey), pass.trim());
							// The receiver removes itself and clears the flag before login(), so
							// the login button and onDestroy will not unregister it again.
							unregisterReceiver(SMSReceiver);
							mSMSBroadcastsRegistered = false;
							login();
						}
					}
				}
			}
		};		
		registerReceiver(SMSReceiver, filter);
		mSMSBroadcastsRegistered = true;
		// The receiver is registered before RequestTask is executed, so an SMS arriving after the
		// task starts is caught.
		RequestTask mRequestTask = new RequestTask(LogInActivity.this);
		mRequestTask.execute();
	}
	
	/**
	 * Returns true for an empty string, and Character.isDigit also accepts non-ASCII digits; the
	 * login button checks the length separately.
	 */
	public static boolean isNumeric(String str) {
	    for (char c : str.toCharArray()) {
	        if (!Character.isDigit(c)) return false;
	    }
	    return true;
	}
	
	/**
	 * Writes the same server preferences and jabber id as showProgressRingDialog, but its SMS
	 * handler passes the password to RegisterTask instead of calling login().
	 */
	private void showProgressBarDialog() {
		Preference.set(LogInActivity.this, getString(R.string.prefResourceKey), "Android");
		
		if(sServer.getSelectedItemPosition() == 0){
			Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_interno));
			Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), (tPrefix.getText().toString() + etPhone.getText().toString()).trim()+"@"+getString(R.string.domainName_interno));
			Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());
		}
		else if(sServer.getSelectedItemPosition() == 1){
			Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_esterno));
			Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), (tPrefix.getText().toString() + etPhone.getText().toString()).trim()+"@"+getString(R.string.domainName_esterno));
			Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());			
		}
		else if(sServer.getSelectedItemPosition() == 2){
			Preference.set(LogInActivity.this, getString(R.string.prefServerKey), getString(R.string.serverDefault_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefDomainNameKey), getString(R.string.domainName_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefDecoderUrlKey), getString(R.string.decoderUrl_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefTranslateUrlKey), getString(R.string.translateUrl_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefRegistrationUrlKey), getString(R.string.registrationUrl_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.preflisUrlKey), getString(R.string.lisUrl_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefStatisticsUrlKey), getString(R.string.statisticheUrl_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefJabberIdKey), (tPrefix.getText().toString() + etPhone.getText().toString()).trim()+"@"+getString(R.string.domainName_nuvola));
			Preference.set(LogInActivity.this, getString(R.string.prefPrefixKey), tPrefix.getText().toString());
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(Integer.MAX_VALUE);
		SMSReceiver = new BroadcastReceiver(){
			private String body;
			@Override
			public void onReceive(Context context, Intent intent){
				LogCustom.i(tag, "SMS Received");
				Bundle bundle = intent.getExtras();
				if (bundle != null){
					// This toast appears for every incoming SMS with extras, before the body is
					// checked.
					Toast.makeText(context, "SMS Received", Toast.LENGTH_LONG).show();
					Object[] pdus = (Object[]) bundle.get("pdus");
					for(int i=0; i < pdus.length; i++){
						SmsMessage SMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String sender = SMessage.getOriginatingAddress();
						body = SMessage.getMessageBody().toString();
						// Any sender is accepted here, and the only requirement is the text
						// "password: "; the password is taken after the first colon, as in the
						// ring-dialog flow.
						if(body.contains("password: ")){
							String pass = body.substring(body.indexOf(":") + 2);
							// abortBroadcast stops lower-priority receivers from getting this
							// message, and RegisterTask then receives the extracted password as
							// its only argument.
							abortBroadcast();
							RegisterTask registerTask = new RegisterTask(LogInActivity.this);
							registerTask.execute(pass);
							Toast.makeText(context, "senderNum: "+ sender + ", message: " + body, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};		
		// The field takes the new receiver and the flag is set, so the dismiss listener, the login
		// button or onDestroy can release it.
		this.registerReceiver(SMSReceiver, filter);
		mSMSBroadcastsRegistered = true;
		
		// The themed ProgressDialog constructor needs API 11; older devices use the default theme.
		if(Build.VERSION.SDK_INT < 11){
			barProgressDialog = new ProgressDialog(LogInActivity.this);
		}else{
			barProgressDialog = new ProgressDialog(LogInActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		}
		barProgressDialog.setTitle(getResources().getString(R.string.progressdialog_title)); 
		barProgressDialog.setMessage(getResources().getString(R.string.progressdialog_message1)); 
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
		barProgressDialog.setProgress(0); 
		// The bar runs from 0 to 2, so it can show at most two completed steps.
		barProgressDialog.setMax(2);
		// Dismissing the dialog ends SMS listening; the flag check keeps an already-released
		// receiver from being unregistered twice.
		barProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(mSMSBroadcastsRegistered){
					LogCustom.d(tag, "SMSReceiver unregistered");
					unregisterReceiver(SMSReceiver);
					mSMSBroadcastsRegistered = false;
				}
			}
		});
		barProgressDialog.show();
		// The request starts only after the receiver is registered and the dialog is visible, so
		// the progress bar is on screen while the SMS is awaited.
		RequestTask requestTask = new RequestTask(LogInActivity.this);
		requestTask.execute();
	}
}
