package cz.tortalin.zw.icant.db;

import org.apache.commons.lang.StringUtils;

/**
 * Holds a canteen's address, tax IDs, contacts and bank details. Only name, street and city are
 * set by the constructor; every other field stays null until its setter is called.
 */
public class Jidelna {

	private static final String BR = "<br/>";
	private static final String NBSP = "&nbsp;";

	private static final String UNKNOWN = "nezadáno";
	private String nazev;
	private String ulice;
	private String mesto;	
	private String psc;
	private String ico;
	private String dic;
	private String mail;
	private String telefone;
	private String pracovnik;

	private String kodBanky;
	private String nazevBanky;
	private String cisloUctu;

	public Jidelna(String nazev, String ulice, String mesto){
		this.nazev=nazev;
		this.ulice=ulice;
		this.mesto=mesto;
	}
	/**
	 * @return the nazev
	 */
	public String getNazev() {
		// A null or empty value reads as the "nezadáno" placeholder. The same rule applies to all
		// the address and contact getters.
		if (StringUtils.isEmpty(nazev)) return UNKNOWN;
		return nazev;
	}
	/**
	 * @param nazev the nazev to set
	 */
	public void setNazev(String nazev) {
		this.nazev = nazev;
	}
	/**
	 * @return the ulice
	 */
	public String getUlice() {
		if (StringUtils.isEmpty(ulice)) return UNKNOWN;
		return ulice;
	}
	/**
	 * @param ulice the ulice to set
	 */
	public void setUlice(String ulice) {
		this.ulice = ulice;
	}
	/**
	 * @return the mesto
	 */
	public String getMesto() {
		if (StringUtils.isEmpty(mesto)) return UNKNOWN;
		return mesto;
	}
	/**
	 * @param mesto the mesto to set
	 */
	public void setMesto(String mesto) {
		this.mesto = mesto;
	}
	/**
	 * @return the psc
	 */
	public String getPsc() {
		if (StringUtils.isEmpty(psc)) return UNKNOWN;
		return psc;
	}
	/**
	 * @param psc the psc to set
	 */
	public void setPsc(String psc) {
		this.psc = psc;
	}
	/**
	 * @return the ico
	 */
	public String getIco() {
		if (StringUtils.isEmpty(ico)) return UNKNOWN;
		return ico;
	}
	/**
	 * @param ico the ico to set
	 */
	public void setIco(String ico) {
		this.ico = ico;
	}
	/**
	 * @return the dic
	 */
	public String getDic() {
		// An empty tax ID is shown as a statement of VAT status instead of the generic
		// placeholder.
		if (StringUtils.isEmpty(dic)) return "Není plátce DPH";
		return dic;
	}
	/**
	 * @param dic the dic to set
	 */
	public void setDic(String dic) {
		this.dic = dic;
	}
	/**
	 * @return the mail
	 */
	public String getMail() {
		if (StringUtils.isEmpty(mail)) return UNKNOWN;
		return mail;
	}
	/**
	 * @param mail the mail to set
	 */
	public void setMail(String mail) {
		this.mail = mail;
	}
	/**
	 * @return the telefone
	 */
	public String getTelefone() {
		if (StringUtils.isEmpty(telefone)) return UNKNOWN;
		return telefone;
	}
	/**
	 * @param telefone the telefone to set
	 */
	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}
	/**
	 * @return the pracovnik
	 */
	public String getPracovnik() {
		// The worker and bank getters have no placeholder and may return null.
		return pracovnik;
	}
	/**
	 * @param pracovnik the pracovnik to set
	 */
	public void setPracovnik(String pracovnik) {
		this.pracovnik = pracovnik;
	}
	/**
	 * @return the kodBanky
	 */
	public String getKodBanky() {
		return kodBanky;
	}
	/**
	 * @param kodBanky the kodBanky to set
	 */
	public void setKodBanky(String kodBanky) {
		this.kodBanky = kodBanky;
	}
	/**
	 * @return the nazevBanky
	 */
	public String getNazevBanky() {
		return nazevBanky;
	}
	/**
	 * @param nazevBanky the nazevBanky to set
	 */
	public void setNazevBanky(String nazevBanky) {
		this.nazevBanky = nazevBanky;
	}
	/**
	 * @return the cisloUctu
	 */
	public String getCisloUctu() {
		return cisloUctu;
	}
	/**
	 * @param cisloUctu the cisloUctu to set
	 */
	public void setCisloUctu(String cisloUctu) {
		this.cisloUctu = cisloUctu;
	}

	@Override
	public String toString() {
		// Reads the raw fields, so a missing value prints as "null" rather than the placeholder.
		return "{mesto: " + mesto + ", nazev: " + nazev + "}";
	}

	/**
	 * Goes through the getters, so missing values appear as placeholders. Each line ends with a
	 * <br/>.
	 */
	public String getHtmlString(){
		StringBuilder sb = new StringBuilder();
		sb.append(getNazev()).append(BR);
		sb.append(getUlice()).append(BR);
		sb.append(getPsc()).append(NBSP).append(getMesto()).append(BR);
		sb.append("IČ: ").append(NBSP).append(getIco()).append(BR);
		sb.append("DIČ: ").append(NBSP).append(getDic()).append(BR);
		sb.append("e-mail: ").append(getMail()).append(BR);
		sb.append("telefon: ").append(NBSP).append(getTelefone()).append(BR);
		return sb.toString();
	}

}
