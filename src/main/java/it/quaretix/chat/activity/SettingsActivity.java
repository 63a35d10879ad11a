/*
 * Builds a preference screen from one of two XML resources, chosen by the boolean "chat" extra of
 * the launching intent, and shows one of three preference categories based on the stored profile
 * "1", "2" or "3". onCreate applies this mapping once at start. While the activity is in the
 * foreground, it listens for preference changes and reapplies the same mapping when the profile
 * key changes. Choosing profile "2" also forces the auto-start preference on.
 */
package it.quaretix.chat.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;

import it.quaretix.chat.R;
import it.quaretix.utils.LogCustom;
import it.quaretix.utils.Preference;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private final static String TAG = "Settings";
  private PreferenceScreen ps;
  private PreferenceCategory pcm;
  private PreferenceCategory pcv;
  private PreferenceCategory pct;
  private CheckBoxPreference cbpIS;
  private CheckBoxPreference cbpAutoStart;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) 
  {
    // A custom title has to be requested before super.onCreate and before any content is added.
    // The title layout itself is set after the window exists.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    // These flags let the settings appear over the lock screen, turn the screen on and keep it on
    // while shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(icicle);
    this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    
    //Prendo tutti i riferimenti interessanti del layout
    if(getIntent().getBooleanExtra("chat", false))
      addPreferencesFromResource(R.xml.preferences_vc);
    else
      addPreferencesFromResource(R.xml.preferences);
    ps = (PreferenceScreen) findPreference("preferencescreen");
    pcv = (PreferenceCategory) findPreference("preferencecategoryvoice");
    pcm = (PreferenceCategory) findPreference("preferencecategorymixed");
    pct = (PreferenceCategory) findPreference("preferencecategorytext");
    cbpIS = (CheckBoxPreference) findPreference(getString(R.string.prefLisKey));
    // The checkbox stays visible but cannot be toggled from this screen.
    cbpIS.setEnabled(false);
    cbpAutoStart = (CheckBoxPreference) findPreference(getString(R.string.prefAutoStartKey));
    SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
    // The mapping is "1" for voice, "2" for text and "3" for mixed. A missing value defaults to
    // "3", so it shows only the mixed category. Any other value leaves the categories as the XML
    // defined them.
    if(sp.getString(getString(R.string.prefProfileKey), "3").equals("1"))
    {
      ps.addPreference(pcv);
      ps.removePreference(pcm);
      ps.removePreference(pct);
    }
    else if(sp.getString(getString(R.string.prefProfileKey), "3").equals("2"))
    {
      ps.removePreference(pcv);
      ps.removePreference(pcm);
      ps.addPreference(pct);
    }
    else if(sp.getString(getString(R.string.prefProfileKey), "3").equals("3"))
    {
      ps.removePreference(pcv);
      ps.addPreference(pcm);
      ps.removePreference(pct);
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Paired with the unregister in onPause, so profile changes are handled only while the screen
    // is visible.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sp, String key)
  {
    LogCustom.d(TAG, "onSharedPreferenceChanged: "+key);
    // Other keys are only logged. The mapping below repeats the one in onCreate, so both must be
    // kept in step.
    if(key.equals(getString(R.string.prefProfileKey)))
    {
      if(sp.getString(getString(R.string.prefProfileKey), "3").equals("1"))
      {
        ps.addPreference(pcv);
        ps.removePreference(pcm);
        ps.removePreference(pct);
      }
      else if(sp.getString(getString(R.string.prefProfileKey), "3").equals("2"))
      {
        ps.removePreference(pcv);
        ps.removePreference(pcm);
        ps.addPreference(pct);
        // Writes auto-start as true in storage. When the loaded XML has that checkbox, it is
        // ticked too so the screen matches the stored value.
        Preference.set(this, getString(R.string.prefAutoStartKey), true);
        if(cbpAutoStart != null)
          cbpAutoStart.setChecked(true);
      }
      else if(sp.getString(getString(R.string.prefProfileKey), "3").equals("3"))
      {
        ps.removePreference(pcv);
        ps.addPreference(pcm);
        ps.removePreference(pct);
      }
    }
  }
}
