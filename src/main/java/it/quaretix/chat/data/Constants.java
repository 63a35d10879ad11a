package it.quaretix.chat.data;

import android.graphics.Typeface;

/**
 * Values shared between screens.
 */
public class Constants {

	/** The app font, loaded from the assets by LogInActivity. */
	public static Typeface mHelvetica;
}
