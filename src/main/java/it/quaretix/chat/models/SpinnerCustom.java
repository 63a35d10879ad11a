package it.quaretix.chat.models;

import android.content.Context;
import android.widget.Spinner;

import it.quaretix.utils.Preference;

/**
 * Classe che rappresenta uno Spinner avanzato
 * @description quando si chiama setSelection con true come secondo parametro, memorizza su preferences il valore settato
 */
public class SpinnerCustom extends Spinner {

    Context c;

    public SpinnerCustom(Context context) {
        super(context);
        this.c = context;
    }

    /**
     * Override del metodo setSelection
     * Quando verra invocato con true come secondo parametro, memorizzera' su Preferences il
     * valore settato
     *
     * @param position       Index selezionato
     * @param toMemorizeProv boolean se memorizzare oppure no su preferences
     */
    @Override
    public void setSelection(int position, boolean toMemorizeProv) {
        // Only this overload, called with true, stores the position under "currentSelection". The
        // one-argument setSelection never writes to preferences.
        if (toMemorizeProv) {
            Preference.set(c, "currentSelection", position);
        }
        // The second flag is not forwarded. The single-argument superclass method is always
        // called.
        super.setSelection(position);
    }
}
