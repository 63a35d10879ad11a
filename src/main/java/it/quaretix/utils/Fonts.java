/*
 * Loads one font from the assets and applies it in normal style to each button given. A new
 * Typeface is created on every call.
 */
package it.quaretix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;

/**
 * Applies the app's font to buttons.
 */
public class Fonts {

	/**
	 * The app font (the same asset the screens load) in its normal style.
	 */
	public static void setFontNormal(Context context, Button[] buttons) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-BdCn.otf");
		for (Button b : buttons) {
			b.setTypeface(font, Typeface.NORMAL);
		}
	}
}
