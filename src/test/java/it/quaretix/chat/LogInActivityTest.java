/*
 * Checks the login screen's first state with nothing stored: the phone form shown, the password
 * form hidden and the server spinner on its third entry.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import it.quaretix.chat.activity.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {

	@Test
	public void launcherShowsLoginForm() {
		LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.llMain.getVisibility());
		assertEquals(View.GONE, activity.llPassword.getVisibility());
		assertTrue(activity.findViewById(R.id.etPhone).isShown());
		// Position 2 is the server picked with no user action; LoginTest also selects it
		// explicitly.
		assertEquals(2, ((Spinner) activity.findViewById(R.id.text_server)).getSelectedItemPosition());
	}
}
