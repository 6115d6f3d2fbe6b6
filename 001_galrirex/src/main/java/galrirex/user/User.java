/*
 * Mutable holder for a user record: identity, contact and login fields, kredit and vydejna
 * settings, inkaso bounds, locale and a preferences map, all set and read through plain accessors.
 * Both constructors set timeStamp and zustatekKreditu to zero, vydejnaName to "!" and
 * lastOperationTime to the current clock in milliseconds. Fields they leave untouched keep the
 * Java defaults of null, false or 0. Only getName, getLoginInformation and isOnlyOneMessPerMeal
 * combine or test fields instead of returning a single one.
 */
package galrirex.user;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class User {

  private int id;
  private String firstName;
  private String lastName;
  private int kategorieId;
  private int specialniPravidlo;
  private int vlastnostChodu;
  private String email;
  private String psc;
  private String cisloUctu;
  private String mobil;
  private String mesto;
  private String ulice;
  private String login;
  private String password;
  private String passwordsecond;
  private boolean kontrolovatKredit;
  private int vydejna;
  private double maxKredit;
  /**
   * Both constructors set this to 0, and only its setter changes it afterwards.
   */
  private long timeStamp;
  private String vydejnaName;
  private double zustatekKreditu;
  private double mesicniSpotreba;
  private boolean nizkyKreditInfo;
  private boolean stavObjednavekInfo;
  private String dnyObjednavekInfo;
  private int velikostPorce;
  private boolean saveVydejna;
  private String passwordcurrent;
  private boolean fixVydejna;
  private boolean hromadny;
  /**
   * Epoch milliseconds taken when the object is built; it stays at that value until a caller calls
   * setLastOperationTime again.
   */
  private long lastOperationTime;
  private String evidenceNumber;
  private boolean inkaso;
  /**
   * inkasoMin and inkasoMax are set by neither constructor, so their getters return null until the
   * setters are called.
   */
  private BigDecimal inkasoMin;
  private BigDecimal inkasoMax;
  private Locale locale;
  private String lastLogin;
  private String homePage;
  /**
   * The setter keeps the caller's map reference, so changes the caller later makes through that
   * map are visible through getPreferences.
   */
  private Map<String,Object> preferences;
  private String role;

  /**
   * Leaves id at 0 and every name, login and contact field null until the setters are called.
   */
  public User() {
      
    setTimeStamp(0);
    setZustatekKreditu(0.0d);
    // Starts as "!" rather than null, so getVydejnaName returns a non-null string until a caller
    // sets otherwise.
    setVydejnaName("!");    
    setLastOperationTime(Calendar.getInstance().getTimeInMillis());

  }

  /**
   * Argument limitKredit goes to maxKredit and sp to specialniPravidlo. The setters called here
   * are final, so a subclass cannot change this constructor's behaviour by overriding them. login,
   * password, email and locale stay null.
   */
  public User(String firstName, String lastName, int id, int kategorieId, boolean kontrolovatKredit, double limitKredit, int sp, int vlastnostChodu, boolean hromadny, boolean fixVydejna, int vydejna) {

    setTimeStamp(0);
    setZustatekKreditu(0.0d);
    setVydejnaName("!");
    setFixVydejna(fixVydejna);
    setLastOperationTime(Calendar.getInstance().getTimeInMillis());
    this.setFirstName(firstName);
    this.setLastName(lastName);
    this.setId(id);
    // kategorieId, specialniPravidlo, vlastnostChodu, hromadny and vydejna are assigned directly,
    // skipping their setters.
    this.kategorieId = kategorieId;
    this.setMaxKredit(limitKredit);
    this.setKontrolovatKredit(kontrolovatKredit);
    this.specialniPravidlo = sp;
    this.vlastnostChodu = vlastnostChodu;
    this.hromadny = hromadny;
    this.vydejna = vydejna;
  }

  /**
   * Puts the surname first with one space between, so firstName "A" and lastName "B" give "B A";
   * an unset part shows as "null".
   */
  public String getName() {
    return lastName + " " + firstName;
  }

  public int getId() {
    return this.id;
  }

  /**
   * getKategorie and setKategorie read and write kategorieId despite the shorter name.
   */
  public int getKategorie() {
    return kategorieId;
  }

  public void setKategorie(int kategorieId) {
    this.kategorieId = kategorieId;
  }

  /**
   * Joins login and password with a colon, so login "u" and password "p" give "u:p"; an unset
   * field shows as "null".
   */
  public String getLoginInformation() {
    return login + ":" + password;
  }

  public String getFirstName() {
    return firstName;
  }

  public final void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public final void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPsc() {
    return psc;
  }

  public void setPsc(String psc) {
    this.psc = psc;
  }

  public String getCisloUctu() {
    return cisloUctu;
  }

  public void setCisloUctu(String cisloUctu) {
    this.cisloUctu = cisloUctu;
  }

  public String getMobil() {
    return mobil;
  }

  public void setMobil(String mobil) {
    this.mobil = mobil;
  }

  public String getMesto() {
    return mesto;
  }

  public void setMesto(String mesto) {
    this.mesto = mesto;
  }

  public String getUlice() {
    return ulice;
  }

  public void setUlice(String ulice) {
    this.ulice = ulice;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }

  public final void setPassword(String password) {
    this.password = password;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public boolean isKontrolovatKredit() {
    return kontrolovatKredit;
  }

  public final void setKontrolovatKredit(boolean kontrolovatKredit) {
    this.kontrolovatKredit = !kontrolovatKredit;
  }

  public int getVydejna() {
    return vydejna;
  }

  public void setVydejna(int vydejna) {
    this.vydejna = vydejna;
  }

  public double getMaxKredit() {
    return maxKredit;
  }

  public final void setMaxKredit(double maxKredit) {
    this.maxKredit = maxKredit;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public final void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public String getVydejnaName() {
    return vydejnaName;
  }

  public final void setVydejnaName(String vydejnaName) {
    this.vydejnaName = vydejnaName;
  }

  public double getZustatekKreditu() {
    return zustatekKreditu;
  }

  public final void setZustatekKreditu(double zustatekKreditu) {
    this.zustatekKreditu = zustatekKreditu;
  }

  public boolean isNizkyKreditInfo() {
    return nizkyKreditInfo;
  }

  public void setNizkyKreditInfo(boolean nizkyKreditInfo) {
    this.nizkyKreditInfo = nizkyKreditInfo;
  }

  public boolean isStavObjednavekInfo() {
    return stavObjednavekInfo;
  }

  public void setStavObjednavekInfo(boolean stavObjednavekInfo) {
    this.stavObjednavekInfo = stavObjednavekInfo;
  }

  public String getDnyObjednavekInfo() {
    return dnyObjednavekInfo;
  }

  public void setDnyObjednavekInfo(String dnyObjednavekInfo) {
    this.dnyObjednavekInfo = dnyObjednavekInfo;
  }

  public double getMesicniSpotreba() {
    return mesicniSpotreba;
  }

  public void setMesicniSpotreba(double mesicniSpotreba) {
    this.mesicniSpotreba = mesicniSpotreba;
  }

  public String getPasswordsecond() {
    return passwordsecond;
  }

  public void setPasswordsecond(String passwordsecond) {
    this.passwordsecond = passwordsecond;
  }

  public String getPasswordcurrent() {
    return passwordcurrent;
  }

  public void setPasswordcurrent(String passwordcurrent) {
    this.passwordcurrent = passwordcurrent;
  }

  public int getVelikostPorce() {
    return velikostPorce;
  }

  public void setVelikostPorce(int velikostPorce) {
    this.velikostPorce = velikostPorce;
  }

  public boolean isSaveVydejna() {
    return saveVydejna;
  }

  public void setSaveVydejna(boolean saveVydejna) {
    this.saveVydejna = saveVydejna;
  }

  public int getSpecialniPravidlo() {
    return specialniPravidlo;
  }

  public void setSpecialniPravidlo(int specialniPravidlo) {
    this.specialniPravidlo = specialniPravidlo;
  }

  public int getVlastnostChodu() {
    return vlastnostChodu;
  }

  public void setVlastnostChodu(int vlastnostChodu) {
    this.vlastnostChodu = vlastnostChodu;
  }

  public boolean isFixVydejna() {
    return fixVydejna;
  }

  public final void setFixVydejna(boolean fixVydejna) {
    this.fixVydejna = fixVydejna;
  }

  // ostatni
  public boolean isHromadny() {
    return hromadny;
  }

  public void setHromadny(boolean hromadny) {
    this.hromadny = hromadny;
  }

  /**
   * True only when specialniPravidlo is 1, 7 or 8: a value of 7 gives true, while 2 or the default
   * 0 give false.
   */
  public boolean isOnlyOneMessPerMeal() {
    return this.getSpecialniPravidlo() == 1 || this.getSpecialniPravidlo() == 8 || this.getSpecialniPravidlo() == 7;
  }

  public long getLastOperationTime() {
    return lastOperationTime;
  }

  public final void setLastOperationTime(long lastOperationTime) {
    this.lastOperationTime = lastOperationTime;
  }

  public String getEvidenceNumber() {
    return evidenceNumber;
  }

  public void setEvidenceNumber(String evidenceNumber) {
    this.evidenceNumber = evidenceNumber;
  }

  public boolean isInkaso() {
    return inkaso;
  }

  public final void setInkaso(boolean inkaso) {
    this.inkaso = inkaso;
  }

  public BigDecimal getInkasoMin() {
    return inkasoMin;
  }

  public final void setInkasoMin(BigDecimal inkasoMin) {
    this.inkasoMin = inkasoMin;
  }

  public BigDecimal getInkasoMax() {
    return inkasoMax;
  }

  public final void setInkasoMax(BigDecimal inkasoMax) {
    this.inkasoMax = inkasoMax;
  }

  public Locale getLocale() {
    return locale;
  }

  public final void setLocale(Locale locale) {
    this.locale = locale;
  }

  public String getLastLogin() {
    return lastLogin;
  }

  public void setLastLogin(String lastLogin) {
    this.lastLogin = lastLogin;
  }

  public String getHomePage() {
    return homePage;
  }

  public void setHomePage(String homePage) {
    this.homePage = homePage;
  }

  /**
   * Returns the stored reference itself, so callers that change the returned map change this
   * user's preferences.
   */
  public Map<String, Object> getPreferences() {
    return preferences;
  }

  public void setPreferences(Map<String, Object> preferences) {
    this.preferences = preferences;
  }

  /**
   * role is set by neither constructor and stays null until setRole is called.
   */
  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }
  
}
