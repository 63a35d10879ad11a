/*
 * Holds one token of a parsed sentence: its lemma, tags, mood, tense, person, number, its own
 * position, its head's position and its dependency relation. The SHOW flag decides whether
 * LisList.getLis prints the lemma, and SUBJECT can hold the list index of the token that is this
 * token's subject.
 */
package it.quaretix.chat.models;

public class Lis {
	private boolean SHOW=false;
	/**
	 * -1 means no subject has been recorded; LisList.findSubjects replaces it with the list index
	 * of a subject token.
	 */
	private int SUBJECT=-1;
	private String LEMMA;
	private String CPOSTAG;
	private String POSTAG;
	private String MOOD;
	private String TENSE;
	private String PERSON;
	private String NUMBER;

	/**
	 * ID and HEAD hold numbers as text that start at 1; getRealID and getRealHEAD turn them into
	 * list indices that start at 0.
	 */
	private String ID;
	private String HEAD;
	private String POS;
	private String DEPREL;
	
	public Lis(String lemma,String cpostag,String postag,String mood,String tense,String person,String number,String id,String head,String pos,String deprel){
		LEMMA=lemma;
		CPOSTAG=cpostag;
		POSTAG=postag;
		MOOD=mood;
		TENSE=tense;
		PERSON=person;
		NUMBER=number;
		ID=id;
		HEAD=head;
		POS=pos;
		DEPREL=deprel;
		// Tokens whose POS is PREP or ART, or attached as AUX-TENSE, start hidden from LisList.getLis;
		// every other token starts visible. POS and DEPREL must be non-null here.
		if(!POS.equals("PREP") && !POS.equals("ART") && !DEPREL.equals("AUX-TENSE"))
			SHOW=true;
	}
	
	/**
	 * True only when POS is VERB and DEPREL is TOP; any other pair gives false.
	 */
	public boolean isVerb(){
		boolean isVerb=false;
		if(POS.equals("VERB") && DEPREL.equals("TOP"))
			isVerb=true;
		return isVerb;
	}

	public boolean isToSHOW() {
		return SHOW;
	}

	public void setSHOW(boolean sHOW) {
		SHOW = sHOW;
	}

	public int getSUBJECT() {
		return SUBJECT;
	}

	public void setSUBJECT(int sUBJECT) {
		SUBJECT = sUBJECT;
	}

	public String getMOOD() {
		return MOOD;
	}

	public void setMOOD(String mOOD) {
		MOOD = mOOD;
	}

	public String getTENSE() {
		return TENSE;
	}

	public void setTENSE(String tENSE) {
		TENSE = tENSE;
	}

	public String getPERSON() {
		return PERSON;
	}

	public void setPERSON(String pERSON) {
		PERSON = pERSON;
	}

	public String getNUMBER() {
		return NUMBER;
	}

	public void setNUMBER(String nUMBER) {
		NUMBER = nUMBER;
	}

	public String getID() {
		return ID;
	}
	
	/**
	 * Subtracts 1 to get a list index, so ID "3" gives 2. An ID that is not a number throws
	 * NumberFormatException.
	 */
	public int getRealID() {
		Integer realID=Integer.parseInt(ID)-1;
		return realID;
	}

	/**
	 * HEAD "4" gives 3, and HEAD "0" gives -1, which is not a valid list index.
	 */
	public int getRealHEAD() {
		Integer realHEAD=Integer.parseInt(HEAD)-1;
		return realHEAD;
	}
	
	
	public void setID(String iD) {
		ID = iD;
	}

	public String getHEAD() {
		return HEAD;
	}

	public void setHEAD(String hEAD) {
		HEAD = hEAD;
	}

	public String getPOS() {
		return POS;
	}

	public void setPOS(String pOS) {
		POS = pOS;
	}

	public String getDEPREL() {
		return DEPREL;
	}

	public void setDEPREL(String dEPREL) {
		DEPREL = dEPREL;
	}

	public String getLEMMA() {
		return LEMMA;
	}

	public void setLEMMA(String lEMMA) {
		LEMMA = lEMMA;
	}

	public String getCPOSTAG() {
		return CPOSTAG;
	}

	public void setCPOSTAG(String cPOSTAG) {
		CPOSTAG = cPOSTAG;
	}

	public String getPOSTAG() {
		return POSTAG;
	}

	public void setPOSTAG(String pOSTAG) {
		POSTAG = pOSTAG;
	}

}
