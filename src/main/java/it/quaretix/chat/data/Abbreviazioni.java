/*
 * Holds a fixed table from Italian chat abbreviations to their full phrases, built fresh for each
 * new instance. Callers look up a short form in the public map and get the expansion, or null when
 * the short form is absent. Lookup is exact and case-sensitive. A key must therefore match its
 * stored spelling, including any accent or symbol.
 */
package it.quaretix.chat.data;

import java.util.HashMap;
import java.util.Map;

public class Abbreviazioni {

	/**
	 * A public, mutable field, so any holder of an instance can read, add or overwrite entries;
	 * the changes affect only that instance.
	 */
	public Map<String, String> lista = new HashMap<String, String>();

	/**
	 * Fills the map; putting a key a second time would replace its earlier expansion, since
	 * HashMap keeps one value per key.
	 */
	public Abbreviazioni() {

		lista.put("ap", "a presto");
		lista.put("am", "al mattino");
		lista.put("pm", "al pomeriggio");
		lista.put("aminfi", "amore infinito");
		lista.put("amxse", "amore per sempre");
		lista.put("and", "andare");
		lista.put("asp", "aspetta");
		lista.put("ava", "avanti");
		lista.put("bn", "bene");
		lista.put("bpm", "buon pomeriggio");
		lista.put("bpz", "buon pranzo");
		lista.put("bc", "buona cena");
		lista.put("bs", "buonasera");
		lista.put("bg", "buongiorno");
		lista.put("cpt", "capito");
		lista.put("cel", "cellulare");
		// Different short forms may share one expansion; here "cel" and "cell" both give
		// "cellulare".
		lista.put("cell", "cellulare");
		lista.put("ke", "che");
		lista.put("ki", "chi");
		lista.put("c6", "ci sei");
		lista.put("cvd", "ci vediamo dopo");
		lista.put("cvep", "ci vediamo poi");
		lista.put("coc", "coccole");
		lista.put("cm", "come");
		lista.put("cmq", "comunque");
		lista.put("cn", "con");
		lista.put("cs", "cosa");
		lista.put("dx", "destra");
		lista.put("dgt", "digiti");
		lista.put("disc", "discoteca");
		lista.put("doma", "domani");
		lista.put("dp", "dopo");
		lista.put("dv", "dove");
		lista.put("d6", "dove sei");
		lista.put("fdv", "felice di vederti");
		lista.put("grz", "grazie");
		lista.put("hobidite", "ho bisogno di te");
		lista.put("int", "interessante");
		lista.put("lib", "libero");
		// Keys are not limited to letters: digits and symbols such as "-", "+" and "$" appear, so
		// they must match character for character.
		lista.put("-male", "meno male");
		lista.put("msg", "messaggio");
		lista.put("midi", "mi dispiace");
		lista.put("zzz", "mi fai venire sonno");
		lista.put("np", "nessun problema");
		lista.put("nn", "non");
		lista.put("nm", "numero");
		lista.put("ob", "occhi belli");
		lista.put("occ", "occupato");
		lista.put("x", "per");
		lista.put("fv", "favore");
		// "xhè" and "xke" are separate keys, so a lookup of "xhe" without the accent finds neither
		// and returns null.
		lista.put("xhè", "perchè");
		lista.put("xke", "perchè");
		lista.put("xdere", "perdere");
		lista.put("xo", "però");
		lista.put("xò", "però");
		lista.put("xso", "perso");
		lista.put("+o-", "più o meno");
		lista.put("pome", "pomeriggio");
		lista.put("pom", "pomeriggio");
		lista.put("prg", "prego");
		lista.put("pvt", "privato");
		lista.put("prox", "prossimo");
		lista.put("pbl", "pubblico");
		lista.put("qke", "qualche");
		lista.put("qls", "qualcosa");
		lista.put("qlc", "qualcosa");
		lista.put("qlcs", "qualcosa");
		lista.put("qlc1", "qualcuno");
		lista.put("ql1", "qualcuno");
		lista.put("qnd", "quando");
		lista.put("qnt", "quanto");
		lista.put("qla", "quella");
		lista.put("qlo", "quello");
		lista.put("qdi", "quindi");
		lista.put("risp", "rispondi");
		lista.put("rit", "ritardo");
		lista.put("r8", "rotto");
		lista.put("snz", "senza");
		lista.put("y", "si");
		lista.put("sx", "sinistra");
		lista.put("sld", "soldi");
		lista.put("$", "soldi");
		lista.put("sn", "sono");
		lista.put("tel", "telefono");
		// Example: lista.get("tvb") returns "ti voglio bene", while lista.get("TVB") returns null
		// because every key is stored in lower case.
		lista.put("tvb", "ti voglio bene");
		lista.put("tvtb", "ti voglio tanto bene");
		lista.put("tvtrb", "ti voglio troppo bene");
		lista.put("ttp", "torno tra poco");
		lista.put("tt1p", "torno tra un pò");
		lista.put("3no", "treno");
		lista.put("trp", "troppo");
		lista.put("t6", "tu sei");
		lista.put("tt", "tutto");
		lista.put("vng", "vengo");
		lista.put("w", "viva");
		lista.put("vosote", "voglio solo te");
		lista.put("opom", "oggi pomeriggio");
		lista.put("qmat", "questa mattina");
		lista.put("qsts", "questa sera");
		lista.put("qstn", "questa notte");
		lista.put("es", "esempio");
		lista.put("slt", "saluti");
		lista.put("slut", "saluti");
	}

}
