/*
 * Prints the launcher screen as text instead of asserting on it, so it serves as a runnable
 * example rather than a check. The contacts provider is registered under the ContactsContract
 * authority before the activity is built, so it is already in place when the activity is created.
 * print then walks the decor view recursively.
 */
package it.quaretix.chat;

import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import it.quaretix.chat.activity.LogInActivity;
import it.quaretix.stubs.AddressBookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app: Robolectric is the host. It builds the launcher, LogInActivity, from
 * the manifest, resumes it and prints what its screen shows. The phone's contacts provider is
 * the stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
		LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Invisible views are skipped together with their whole subtree. A spinner with no
		// selection falls through to the ViewGroup branch. Leaf views that are not TextViews, such
		// as images, print nothing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
			System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
		else if (view instanceof TextView)
			System.out.println(((TextView) view).getText() + "  (" + view.getClass().getSimpleName() + ")");
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
