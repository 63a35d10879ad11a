/*
 * Drives the settings screen from its two entry points, the main menu and the chat menu, and
 * checks which preference categories appear for each stored profile value. Each test clicks the
 * menu item, takes the intent the activity tried to start, and builds SettingsActivity from that
 * intent, so any extra the menu sets reaches the screen. assertCategories probes the screen by the
 * fixed keys of the root screen and the three categories. find looks preferences up by their
 * string-resource keys. Changing the profile list's value in place is enough to swap the
 * categories and, for the text value "2", to store auto start as true.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import it.quaretix.chat.activity.MainActivity;
import it.quaretix.chat.activity.SettingsActivity;
import it.quaretix.chat.activity.SimulationVoiceChat;
import it.quaretix.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Main menu -> settings (xml/preferences): mixed profile by default; the text profile shows its category and forces auto start on. */
	@Test
	public void mainMenuSettingsFollowProfile() {
		Host.addressBook(null, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuMainPref);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		// Auto start is stored as false after the menu click but before the settings screen is
		// built, so the unchecked box is read from storage and the later true can only come from
		// the profile switch.
		Preference.set(Host.app(), Host.app().getString(R.string.prefAutoStartKey), false);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		assertCategories(settings, false, true, false);
		CheckBoxPreference lis = (CheckBoxPreference) find(settings, R.string.prefLisKey);
		assertFalse(lis.isEnabled());
		CheckBoxPreference autoStart = (CheckBoxPreference) find(settings, R.string.prefAutoStartKey);
		assertFalse(autoStart.isChecked());

		((ListPreference) find(settings, R.string.prefProfileKey)).setValue("2");
		// setValue persists "2" without going through an OnPreferenceChangeListener, yet the
		// screen still swaps to the text category.
		assertCategories(settings, false, false, true);
		// The same CheckBoxPreference object taken before the switch is now checked, and the
		// stored value agrees.
		assertTrue(autoStart.isChecked());
		assertTrue(Preference.getBoolean(settings, settings.getString(R.string.prefAutoStartKey), false));
	}

	/** Chat menu -> settings (xml/preferences_vc, no auto-start box): a stored voice profile shows only its category; switching to text still stores auto start. */
	@Test
	public void chatMenuSettingsFollowProfile() {
		Host.service();
		Preference.set(Host.app(), Host.app().getString(R.string.prefProfileKey), "1");
		Preference.set(Host.app(), Host.app().getString(R.string.prefAutoStartKey), false);
		SimulationVoiceChat chat = Robolectric.buildActivity(SimulationVoiceChat.class).setup().get();
		shadowOf(chat).clickMenuItem(R.id.settings);
		Intent started = shadowOf(chat).getNextStartedActivity();
		// The chat menu marks its intent with the boolean extra "chat"; the screen built from it
		// lacks the Jabber id preference checked below.
		assertTrue(started.getBooleanExtra("chat", false));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		assertCategories(settings, true, false, false);
		assertNull(find(settings, R.string.prefJabberIdKey));
		assertFalse(find(settings, R.string.prefLisKey).isEnabled());

		((ListPreference) find(settings, R.string.prefProfileKey)).setValue("2");
		assertCategories(settings, false, false, true);
		assertTrue(Preference.getBoolean(settings, settings.getString(R.string.prefAutoStartKey), false));
	}

	/**
	 * Resolves the resource key to its string first; returns null when the current screen has no
	 * preference under it, which the chat test relies on.
	 */
	private static android.preference.Preference find(PreferenceActivity a, int key) {
		return a.findPreference(a.getString(key));
	}

	/**
	 * Each flag is compared with the presence of its fixed key, so an extra category fails as
	 * surely as a missing one; the root "preferencescreen" must exist in every case.
	 */
	private static void assertCategories(PreferenceActivity a, boolean voice, boolean mixed, boolean text) {
		assertNotNull(a.findPreference("preferencescreen"));
		assertEquals(voice, a.findPreference("preferencecategoryvoice") != null);
		assertEquals(mixed, a.findPreference("preferencecategorymixed") != null);
		assertEquals(text, a.findPreference("preferencecategorytext") != null);
	}
}
