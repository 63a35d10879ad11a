/*
 * Keeps a sentence's tokens in order and joins the lemmas of the visible ones. findSubjects hides
 * subject tokens and links each one to its head, and getPronome gives an Italian pronoun for a
 * person and number.
 */
package it.quaretix.chat.models;

import java.util.ArrayList;

public class LisList extends ArrayList<Lis>{

	private static final long serialVersionUID = 1L;
	
	/**
	 * With lemmas "io" (visible), "il" (hidden) and "mangiare" (visible), the result is "io
	 * mangiare", because trim removes the last space. An empty list gives "".
	 */
	public String getLis(){
		String lis="";
		for(int i=0;i<this.size();i++){
			if(this.get(i).isToSHOW())
				lis+=this.get(i).getLEMMA()+" ";
		}
		return lis.trim();
	}
	
	/**
	 * Uses getRealHEAD as a list index, so each SUBJ token's HEAD must point inside this list or
	 * get throws.
	 */
	private void findSubjects(){
		for(int i=0;i<this.size();i++){
			if(this.get(i).getDEPREL().equals("SUBJ") && !this.get(i).getPOS().equals("VERB")){
				this.get(i).setSHOW(false);			
				this.get(this.get(i).getRealHEAD()).setSUBJECT(i);
			}
		}
	}
	
	/**
	 * Gives null for any person and number pair not handled here, and throws if PERSON or NUMBER
	 * is null.
	 */
	private String getPronome(Lis l){
		String pronome=null;		
		if(l.getPERSON().equals("1") && l.getNUMBER().equals("SING"))
			pronome="io";
		if(l.getPERSON().equals("2") && l.getNUMBER().equals("SING"))
			pronome="tu";
		if(l.getPERSON().equals("3") && l.getNUMBER().equals("SING"))
			pronome="lui";
		
		if(l.getPERSON().equals("1") && l.getNUMBER().equals("PL"))
			pronome="noi";
		if(l.getPERSON().equals("2") && l.getNUMBER().equals("PL"))
			pronome="voi";
		if(l.getPERSON().equals("3") && l.getNUMBER().equals("PL"))
			pronome="loro";
		
		return pronome; 
	}
	
}
