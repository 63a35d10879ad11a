package it.quaretix.utils;

// Classe in grado di cronometrare un'attivita' lunga piu' sessioni anche
// distanziate nel tempo (si puo' avviare e fermare).
public class Cronometro
{
    private long contatore; // accumulato fino alla penultima volta che il cronometro e' stato fermato

    private long avviato_a; // istante dell'ultimo avvio del cronometro

    private boolean avanzando; // indica se il cronometro stava avanzando o no, al momento della lettura

    public Cronometro()
    {
        azzera();
    }

    public void azzera()
    {
        synchronized(this)
        {
            contatore = 0;
            avanzando = false;
        }
    }

    /**
     * Calling this while already running restarts the session from now. Time since the previous
     * start is not added.
     */
    public void avanza()
    {
        synchronized(this)
        {
			avviato_a = System.currentTimeMillis();
			avanzando = true;
        }
    }

    /**
     * Call only after avanza. A second call adds the time since the last start again.
     */
    public void ferma()
    {
        synchronized(this)
        {
	    	contatore += System.currentTimeMillis() - avviato_a;
            avanzando = false;
        }
    }
    
    /**
     * Two separate locks, so a concurrent leggi may see 0 and not running in between.
     */
    public void avanzaDaCapo()
    {
        azzera();
        avanza();        
    }    

    // i millisecondi contati finora
    public long leggi()
    {
        synchronized(this)
        {
			// For example, 5000 accumulated and started 1200 ms ago gives 6200.
			return avanzando ? (contatore + (System.currentTimeMillis() - avviato_a)) : contatore;
        }
    }

	public String toString()
	{
		return "" + leggi();
	}
}
