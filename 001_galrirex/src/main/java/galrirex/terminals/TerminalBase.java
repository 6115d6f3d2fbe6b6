/*
 * Turns one raw request from a terminal into a chip lookup, a user check, an order decision,
 * display lines and, on issue, a database update. basePrimaryCheck parses the buffer into adr,
 * command and the chip code. sendMessesIgnoreVolume may answer a display signal with counts or
 * replace the chip code through the evidence number. extendedPrimaryCheck turns the chip into a
 * Cip_Id, filters by address and, for command "H", builds the User; hasUserOrdered then scans that
 * user's orders and fills the segment, tempDisplayText and MealOrder, and requestMeal records one
 * issued piece. basePrimaryCheck must run before either extended check, because both read adr and
 * command and clear command when they finish.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

import galrirex.termutils.MealOrder;
import galrirex.user.User;
import galrirex.util.StringConvertor;

/**
 * Implementace základních metod pro přijímání a vysílání dat na terminály a
 * zpracování dat. Určeno k rozšíření pro každý druh terminálu a připojení k
 * distribučnímu systému.
 * 
 */

@Configurable
public abstract class TerminalBase extends TerminalCommonModel
        implements
            TerminalCommonInterface {

    /* KONSTANTY */
    public static final char BEEP_SHORT = '1';
    public static final char BEEP_LONG = 'F';
    public static final char ADDITIONAL_DISPLAY_SHOW = '0';
    public static final char ADDITIONAL_DISPLAY_DONT_SHOW = '1';

    // KONSTANTY PRO KONTROLU ZDALA JE ORDER
    public static final int ORDER_OK = 1;
    /**
     * Result codes that hasUserOrdered stores through MealOrder.setOrder. -2 means only fully
     * issued orders were found. extendedPrimaryCheck also compares the -2 from createUser, meaning
     * not allowed at this place, against this constant.
     */
    public static final int ORDER_EXPENDED = -2;
    /**
     * Set when an order with pieces left exists but this terminal or place may not issue it. A
     * later allowed order in the same scan still replaces it with ORDER_OK.
     */
    public static final int ORDER_NOT_ALLOWED = -3;

    /* MEMBER VARIABLES */
    @Autowired
    private JdbcSelectDao selectDao;
    
    /**
     * Injected by Spring, or replaced from the application context in init. sendMessesIgnoreVolume
     * uses it to map an evidence number to a chip code.
     */
    @Autowired
    private TerminalBaseDao terminalBaseDao;
    
    /**
     * When set, init and getSelectDao fetch the DAO beans by name from this context instead of
     * relying only on injection.
     */
    private ApplicationContext applicationContext;

    /**
     * Shared by every subclass because the logger is static and keyed to this class.
     */
    protected static final Logger LOGGER = Logger.getLogger(TerminalBase.class);

    /**
     * One-character command taken from byte 2 of the request. It is valid only between
     * basePrimaryCheck and the next extended check, whose finally block sets it back to null.
     */
    protected String command;

    /**
     * Fixed address 1. isForMe accepts adr 1, and sendedTwice accepts adr 51, which is this
     * address plus 50.
     */
    private final int myAddress = 1;
    /**
     * Must be set before hasUserOrdered runs, because that method calls setOrder and setMealName
     * on it without a null check.
     */
    private MealOrder mealOrder;
    private String tempDisplayText;

    /**
     * Address byte taken from byte 0 of the last parsed request.
     */
    protected byte adr;
    protected int terminalType;

    /**
     * Does nothing without an application context. With one, the beans named "selectDao" and
     * "terminalBaseDao" replace whatever was injected.
     */
    public void init() {
		if (applicationContext != null) {
			this.setSelectDao((JdbcSelectDao) applicationContext.getBean("selectDao"));
			this.setTerminalBaseDao((TerminalBaseDao) applicationContext.getBean("terminalBaseDao"));
		}
	}

    /* TERMINAL METHODS */

    protected final void setMealOrder(MealOrder mealOrder) {
        // Final, so subclasses cannot change how the MealOrder that hasUserOrdered writes into is
        // stored.
        this.mealOrder = mealOrder;
    }

    /**
     * 
     * @return MealOrder object
     */
    protected MealOrder getMealOrder() {
        return mealOrder;
    }

    protected void setTempDisplayText(String text) {
        this.tempDisplayText = text;
    }

    public String getTempDisplayText() {
        return this.tempDisplayText;
    }

    /**
     * Provede první krok kontroly přijatých dat - převede hex na čitelný řetězec
     * a uloží adresu
     * 
     * @param byteBuffer
     * @return vrací -1 pokud nastala nějaká chyba a 1 pokud se pokračuje
     *         normálně
     */
    protected int basePrimaryCheck(byte[] byteBuffer) {
        // Request layout as read here: byte 0 is the address, byte 1 the total length, byte 2 the
        // command character. The first length bytes, header included, go to hexText, and hex
        // characters 6 through 13 become the chip code. Returns 1 when a chip code was taken, -1
        // otherwise.
        byte[] cmdBytes = null;
        String hexText = null;
        try {
            LOGGER.debug("Zahajuji basePrimaryCheck");

            // Kept in a field so the later checks can test the address without the buffer.
            adr = byteBuffer[0];

            // COMMAND - command
            // je na 3. pozici v příkazu -> index 2

            command = new String(byteBuffer, 2, 1);

            // BUFFER - cmdBytes
            int length = byteBuffer[1];
            // The length byte is signed. A value above 127 is negative and makes this allocation
            // throw, and a length larger than the buffer makes arraycopy throw; neither is caught
            // here.
            cmdBytes = new byte[length];
            System.arraycopy(byteBuffer, 0, cmdBytes, 0, length);

            hexText = StringConvertor.hexToString(cmdBytes);
            // substring(6, 14) needs only 14 characters, but the test is strictly greater. A hex
            // text of exactly 14 characters is rejected, and one of 15 is accepted.
            if (hexText.length() > 14) {
                setChipCode(hexText.substring(6, 14));
                // Only when gs.isWatchTerminals() is true does each accepted request refresh this
                // terminal's watchStamp.
                if (gs.isWatchTerminals()) {
                    updateWatchDatabase(getTerminalID());
                }
                return 1;
            } else {

                LOGGER
                        .fatal("Nastala kriticka chyba pri komunikaci. Byl ocekavan kod cipu, ale pravdepodobne nebyl v retezci prijat. Zkontrolujte prosim delku retezce: "
                                + hexText);

                // On the failure path, the temp text and the display are cleared so that no stale
                // text from the previous request stays shown.
                setTempDisplayText(null);
                getDisplay().nullDisplay();
                return -1;
            }
        } finally {
            // Only the local references are dropped. The caller's array itself is not changed.
            cmdBytes = null;
            hexText = null;
            byteBuffer = null;
        }
    }

    protected int sendMessesIgnoreVolume() {
        if (isSignalFromDisplay()) {
            // compareTo returning 0 is used as string equality, so the match is case-sensitive.
            if (getChipCode().substring(0, 2).compareTo("7a") == 0) {
                getDisplay().nullDisplay();
                LOGGER.debug("Pocitam porce - zacatek");
                this.getDisplay().setClear(true);
                this.getDisplay().setEXPosition(getRestMess(1), 4);
                this.getDisplay().setEXPosition(getRestMess(2), 5);
                LOGGER.debug("Pocitam porce - konec");
                return -2;
            } else if (getChipCode().substring(0, 2).compareTo("7b") == 0
                    || getChipCode().substring(0, 2).compareTo("7c") == 0) {
                LOGGER.debug("Hledam cip podle cisla uzivatele");
                // Example: chip code "7b00123" gives evidence number 123. A rest that is not a
                // decimal integer, such as one holding hex letters, throws NumberFormatException,
                // which this method does not catch.
                Integer evidenceNumber = new Integer(
                        getChipCode().substring(2));
                try {
                    setChipCode(terminalBaseDao.getChipCodeByUserEvidenceNumber(evidenceNumber));
                } catch (IncorrectResultSizeDataAccessException ex) {
                    setChipCode(null);
                }

                // Also covers a DAO that returns null instead of throwing. Example: evidence
                // number 123 with no chip becomes "#123", and leading zeros of the original text
                // are lost.
                if (getChipCode() == null) {
                    setChipCode("#" + evidenceNumber);
                }
            }
        }
        return 0;
    }

    /**
     * Returns -4 for a repeated send of the same chip, so the caller resends old data, and -2 when
     * the request is for another address. It returns 0 for an unknown chip or a failed user check,
     * with the display already filled; 1 after the user was created; and -1 for an unknown
     * command.
     */
    protected int extendedPrimaryCheck() {

        try {
            LOGGER.debug("Zahajuji extendedPrimaryCheck:");
            // The lookup returns -1 both when no active chip matches and when the query fails, so
            // the two cases are handled alike below.
            int icid = isChipInDatabase(this.getChipCode());    
            if (icid == -1) {
                LOGGER.info(this.getTerminalID() + " Cip: " + this.getChipCode()
                        + " nebyl nalezen v databazi");
            } else {
                LOGGER.debug(this.getTerminalID() + " Cip: " + this.getChipCode()
                        + " nalezen v databazi");
            }
            boolean repeated = false;

            // getChipID still holds the id from the previous request at this point, because
            // setChipID runs only further down. The comparison therefore detects the same card
            // sent twice.
            if (sendedTwice(adr)) {
                repeated = true;
                if (icid == this.getChipID()) {
                    LOGGER
                            .warn("Cipy se rovnaji, opravdu musim poslat stara data");
                    return -4;
                } else {
                    LOGGER.warn("Cipy se nerovnaji, Neprijata data");
                }
            }

            // The display is cleared only after the repeat test, so a -4 return leaves the
            // previous answer intact for resending.
            this.setTempDisplayText(null);
            this.getDisplay().nullDisplay();

            // A repeated send (adr 51) skips the address test, even though isForMe accepts only
            // adr 1.
            if (!repeated && !isForMe(adr)) {
                return -2;
            } else {
                setChipID(icid);
                if (getChipID() == -1) {
                    setSegment((byte) 14);
                    String chipCode = this.getChipCode();
                    this.nullData();
                    this.setChipCode(chipCode);
                    if (this.getHasTerminalDisplay()) {
                        this.getDisplay().setEXPosition(
                                StringConvertor
                                        .addWhiteSpacesTo16(this.getChipCode()), 1);

                        this.getDisplay().setEXPosition(
                                StringConvertor
                                        .addWhiteSpacesTo14("Čip nenalezen")
                                        + (char) ('0' + getSegment()) + '0' + BEEP_LONG,
                                3);
                    }
                    LOGGER.info("Neznamy cip");
                    return 0;
                }

                // Only command "H" leads to a user lookup; any other command ends in the -1
                // branch.
                if (command.compareTo("H") == 0) {
                    int userResult = createUser(icid);
                    if (userResult != 1) {
                        setSegment((byte) 14);
                        if (this.getHasTerminalDisplay()) {
                            if (userResult == ORDER_EXPENDED) {
                                this.getDisplay().setEXPosition(
                                        StringConvertor
                                                .addWhiteSpacesTo16("Zakázaná výdejna"), 1);
                            } else {
                                this.getDisplay().setEXPosition(
                                        StringConvertor
                                                .addWhiteSpacesTo16(this
                                                        .getChipCode()), 1);
                            }

                            this.getDisplay().setEXPosition(
                                    StringConvertor
                                            .addWhiteSpacesTo14("Čip nenalezen")
                                            + (char) ('0' + getSegment()) + '0'
                                            + BEEP_LONG, 3);
                        }
                        LOGGER.debug("Nebylo mozne vytvorit objekt uzivatele.");
                        return 0;
                    } else {
                        LOGGER.debug("Uzivatel uspesne vytvoren");
                        setMealBeep(ADDITIONAL_DISPLAY_DONT_SHOW);
                        return 1;
                    }
                } else {
                    // An unknown command also wipes the model state, so nothing from this request
                    // reaches the display.
                    setSegment((byte) 14);
                    nullData();
                    LOGGER.error("Neznamy prikaz: " + command);
                    return -1;
                }
            }
        } finally {
            // Runs on every return path, so each parse serves exactly one check. A second check
            // without a new basePrimaryCheck calls compareTo on a null command once it passes the
            // address test.
            command = null;
        }
    }

    /**
     * Applies the same address and command filter as extendedPrimaryCheck but without a chip
     * lookup or user creation. Returns 1 for "H", -2 for another address and -1 for any other
     * command.
     */
    protected int extendedPrimaryCheckForMarkTime() {
        try {

            boolean repeated = false;

            if (sendedTwice(adr)) {
                repeated = true;
            }

            if (!repeated && !isForMe(adr)) {
                return -2;
            } else {
                if (command.compareTo("H") == 0) {
                    return 1;
                } else {
                    setSegment((byte) 14);
                    nullData();
                    LOGGER.error("Neznamy prikaz: " + command);
                    return -1;
                }
            }

        } finally {
            command = null;
        }
    }

    /**
     * The byte is widened to int, so only address value 1 matches.
     */
    protected boolean isForMe(byte address) {
        if (myAddress == address) {
            return true;
        }
        return false;
    }

    /**
     * Example: adr 51 gives 51 - 50 = 1, which equals myAddress, so the request counts as a
     * repeat.
     */
    protected boolean sendedTwice(byte address) {
        if (myAddress == (address - 50)) {
            return true;
        }
        return false;
    }

    public String getRestMess(int order) {
        return getRestMess(this.getTerminalID(), this.getPlaceID(), order);
    }

    protected void setInformationDisplay() {
        this.getDisplay().nullDisplay();

        if (this.getUser() != null) {
            // The credit double becomes text through concatenation. For example, 125.5 becomes
            // "125.5" before addKredit formats it.
            this.getDisplay().setEXPosition(
                    StringConvertor.addKredit(this.getCredit(this.getUser()
                            .getId())
                            + ""), 2);

            this.getDisplay().setEXPosition(
                    StringConvertor.addWhiteSpacesTo16(this.getUser().getName()),
                    1);
            LOGGER.debug(this.getTerminalID() + " *Display* dpos:1 "
                    + StringConvertor.addWhiteSpacesTo16(this.getUser()
                            .getName()));
        }
        String displayText3 = StringConvertor.addWhiteSpacesTo14(
                this.getTempDisplayText()) + (char) ('0' + getSegment()) + '0'
                + this.getMealBeep();
        this.getDisplay().setEXPosition(displayText3, 3);
        LOGGER.debug(this.getTerminalID() + " *Display* dpos:3 " + displayText3);
        if (gs.isRunMesses()) {
            this.getDisplay().setEXPosition(getRestMess(1), 4);
            this.getDisplay().setEXPosition(getRestMess(2), 5);
        }
    }

    /* DB ACCESS */
    protected double getCredit(int idStravnik) {
        // Goes through getSelectDao, so the DAO is fetched lazily from the context if it was not
        // injected. The gs.isUseDonation() flag is passed on unchanged.
        return getSelectDao().getCredit(idStravnik, gs.isUseDonation());
    }

    /**
     * chipId is the Cip_Id found by isChipInDatabase, not the chip text. Returns 1 when the
     * user is valid today and allowed at this place, -2 when valid but not allowed (the user is
     * cleared), and -1 for no valid user or an SQL error. Only the first matching row is used.
     */
    private int createUser(int chipId) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();

        LOGGER.debug("Vytvarim objekt uzivatele");
        try {
            // Runs on the same statement before the queries. The name columns are still passed
            // through latin1ToUTF.
            stm.execute("SET NAMES 'utf8'");
            // Validity window: platnostOd is on or before today, and platnostDo is on or after
            // today, the zero date or null.
            rs = stm
                    .executeQuery("SELECT tstravnici.*, tstravnicistat.defaultVydejna, tstravnicistat.fixvyd, tstravnicistat.StravnikJmeno, "
                            + "tstravnicistat.StravnikPrijmeni, "
                            + " tkategorie.specialniPravidlo, tstravnicistat.DefVlastChodu_id  "
                            + " FROM tstravnici JOIN tstravnicistat ON tstravnici.Stravnik_Id = tstravnicistat.Stravnik_Id "
                            + " JOIN tkategorie ON tkategorie.kategorie_id = tstravnici.kategorie_id "
                            + " WHERE Cip_Id = "
                            + chipId
                            + " AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR "
                            + " tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)");
            rs.beforeFirst();

            if (rs.next()) {
                // Uses the first valid row. Its columns come from tstravnici, tstravnicistat and
                // tkategorie together.
                setUser(new User(StringConvertor.latin1ToUTF(rs
                        .getString("StravnikJmeno")), StringConvertor
                        .latin1ToUTF(rs.getString("StravnikPrijmeni")), rs
                        .getInt("Stravnik_Id"), rs.getInt("Kategorie_Id"), rs
                        .getBoolean("simulacekr"), rs.getDouble("limitkr"), rs
                        .getInt("specialniPravidlo"), rs
                        .getInt("DefVlastChodu_id"),
                        rs.getBoolean("Hromadny"), rs.getBoolean("fixvyd"), rs
                                .getInt("defaultVydejna")));
                LOGGER.info(this.getTerminalID()
                        + " Byl nalezen uzivatel s timto cipem UsrId: "
                        + getUser().getId()); // nastaven object User
                // The first result is closed before the statement is reused. The second query
                // repeats the validity test and adds the place rule.
                rs.close();
                // With fixvyd 1 the place must equal defaultvydejna; with fixvyd 0 the place must
                // not be listed in tzakvyd for the user. Example: fixvyd 0, place 5 and a tzakvyd
                // row for place 5 give no row, so the method returns -2.
                rs = stm
                        .executeQuery("SELECT tstravnici.*, tstravnicistat.defaultVydejna, tstravnicistat.fixvyd "
                                + " FROM tstravnici JOIN tstravnicistat ON tstravnici.Stravnik_Id = tstravnicistat.Stravnik_Id "
                                + " WHERE Cip_Id = "
                                + chipId
                                + " AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR "
                                + " tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) AND ((fixvyd = 1 and "
                                + this.getPlaceID()
                                + " = defaultvydejna) OR (fixvyd = 0 and not "
                                + this.getPlaceID()
                                + " in (select vydejna_id from tzakvyd where stravnik_id = tstravnici.stravnik_id)))");
                rs.beforeFirst();
                if (rs.next()) {
                    return 1;
                } else {
                    LOGGER.info(this.getTerminalID() + " Stravnik UsrId: "
                            + getUser().getId() + " neni povolen na výdejně: "
                            + this.getPlaceID());
                    // The user found in the first query is dropped, so callers see no user after a
                    // -2 result.
                    setUser(null);
                    return -2;
                }

            } else {
                setUser(null);
                LOGGER.info(this.getTerminalID()
                        + " Neexistuje osoba s cipem cislo: " + chipId);
                return -1;
            }
        } catch (SQLException e) {
            LOGGER.error(this.getTerminalID()
                    + "Nebyl nalezen zadny uzivatel s udanym cipem", e);
            return -1;
        } finally {
            // Close failures are ignored, and the result set and statement are closed on every
            // path, including the early returns.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                stm.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Splits the pieces of each of the user's orders on the day today plus interval into KusuC1
     * and KusuC2. It walks rows ordered by user, date, PrioritaC12, order id and meal type. pocDot
     * is the day's remaining budget from the category's pocetdot, and pocDotTyp is the remaining
     * budget for the current meal type from PocetKusuDo. Returns false on an SQL error; updates
     * already written stay.
     */
    protected boolean rewritePrices(int userId, int interval) {

        // Starting at -1 forces both budgets to load on the first row.
        int tmDat = -1;
        int tmTyp = -1;

        int mxKusuTyp = 0;
        int mxKusuDot = 0;

        int pocDot = 0;
        int pocDotTyp = 0;
        int kusu = 0;

        int resultKusuC1 = 0;
        int resultKusuC2 = 0;

        // Two statements are needed because executing the UPDATE on the statement that holds the
        // open result set would close that result set under JDBC rules.
        Statement stm = dbmanager.getStatement();
        Statement stm1 = dbmanager.getStatement();
        ResultSet rs = null;

        try {

            // Only price rows with PocetKusu = 1 that are valid on the order date join the user's
            // category, and orders with platne below 0 are skipped.
            rs = stm
                    .executeQuery("SELECT TObj.objednavka_id, TCen.dotchod,  "
                            + "TS.stravnik_id, extract(day from datum) as Day,"
                            + "tkategorie.pocetdot, "
                            + " TCh.TypChodu, TCen.PocetKusuDo, TCh.ChodTxt, TObj.Kusu, TObj.KusuC1, "
                            + " TObj.KusuC2, TCen.Cena1VcetneDPH, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) AS Celkem "
                            + "FROM tcenik AS TCen  LEFT JOIN tobjednavky AS TObj  ON (TObj.Stravnik_Id = "
                            + userId
                            + ") AND (TCen.Chod_Id = TObj.Chod_Id) "
                            + "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) AND (TCen.PocetKusu = 1)  "
                            + "and ((TCen.PlatnostCenyOd <= TObj.Datum) and   "
                            + "((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))  and (TS.stravnik_id = "
                            + userId
                            + ") LEFT JOIN tkategorie  on TS.kategorie_id = tkategorie.kategorie_id "
                            + "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) WHERE  "
                            + "(TObj.Datum = DATE_ADD(CURDATE(),INTERVAL " + interval + " DAY)) AND "
                            + "(((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) "
                            + "AND (TObj.Datum >=TS.PlatnostOd)) AND TObj.platne >= 0 GROUP BY"
                            + " TObj.Datum, TS.Kategorie_Id, TCh.Chod_id,TS.Stravnik_Id, TObj.vydejna_id "
                            + "ORDER BY TS.Stravnik_Id, "
                            + "TObj.Datum, TCh.PrioritaC12, TObj.objednavka_id, TCh.TypChodu");
            rs.beforeFirst();
            int objednavka_id = 0;
            LOGGER.debug("Prepocet zahajen");
            while (rs.next()) {
                int dat = rs.getInt("Day");
                int typ = rs.getInt("TypChodu");
                kusu = rs.getInt("Kusu");

                // A new day reloads both budgets. With the single date the query selects, this
                // happens on the first row.
                if (tmDat != dat) {
                    mxKusuDot = rs.getInt("pocetDot");
                    mxKusuTyp = rs.getInt("pocetKusuDo");
                    pocDot = mxKusuDot;
                    pocDotTyp = mxKusuTyp;
                    tmTyp = typ;
                    tmDat = dat;
                }

                // A new meal type reloads only the per-type budget, so the day's budget keeps
                // shrinking across types.
                if (tmTyp != typ) {
                    pocDotTyp = rs.getInt("pocetKusuDo");
                    tmTyp = typ;
                }

                // Subsidized meal whose pieces fit in the day's remaining budget.
                if (rs.getBoolean("DotChod") && kusu <= pocDot) // dotace chodu
                {

                    // Both the type's remaining budget and its configured maximum are zero, so
                    // every piece goes to KusuC2.
                    if (pocDotTyp == 0 && mxKusuTyp == 0) // pokud neexistuje
					// =dotace na typ
					// chodu
					{
                        resultKusuC1 = 0;
                        resultKusuC2 = kusu;
                    } else if (kusu <= pocDotTyp) // pokud je kusu na jeden typ
													// mensi nez zb. dot na typ
													// chodu
					{
                        resultKusuC1 = kusu;
                        resultKusuC2 = 0;
                        pocDotTyp -= kusu;
                    } else if (kusu > pocDotTyp) {
                        resultKusuC1 = pocDotTyp; // pokud je kusu na jeden typ
													// vetsi nez zb. dot na typ
													// chodu
                        resultKusuC2 = kusu - pocDotTyp;
                        pocDotTyp = 0;
                    }
                    // Only subsidized pieces reduce the day's budget.
                    pocDot -= resultKusuC1;
                } else if (rs.getBoolean("DotChod")) { // jednotka dotovana, ale
														// kusu je vetssi nez
														// zb. dot. kusu.
                    // Odecist vse, co je jeste k dispozici

                    if (pocDot == 0 && mxKusuDot == 0) // pokud neexistuje
														// dotace chodu
					{
                        resultKusuC1 = 0;
                        resultKusuC2 = kusu;
                    } else {
                        // Example: pocDot 1, pocDotTyp 3, kusu 2 gives C1 1 and C2 1. pocDotTyp is
                        // not reduced in this branch.
                        if (pocDotTyp > pocDot) {
                            resultKusuC1 = pocDot;
                            resultKusuC2 = kusu - pocDot;
                        } else {
                            resultKusuC1 = pocDotTyp;
                            resultKusuC2 = kusu - pocDotTyp;
                        }

                        pocDot = 0;
                    }
                } else { // je to nedotovane
                    resultKusuC1 = 0;
                    resultKusuC2 = kusu;
                }

                objednavka_id = rs.getInt("objednavka_id");

                // Writes each row's split at once, keyed by objednavka_id, so a later failure
                // leaves earlier rows already updated.
                stm1.execute("UPDATE tobjednavky SET KusuC1 = "
                        + resultKusuC1 + ", KusuC2 = " + resultKusuC2
                        + " WHERE objednavka_id =" + objednavka_id);

            }

        } catch (SQLException e) {
            LOGGER.error("Chypa pri uprave poctu dotovanych kusu", e);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException e) {
                }
            }
            if (stm1 != null) {
                try {
                    stm1.close();
                } catch (SQLException e) {
                }
            }
        }

        return true;
    }

    protected boolean rewritePrices(int interval) {
        // Requires a current user, because getUser().getId() is called without a check.
        return rewritePrices(this.getUser().getId(), interval);
    }

    protected void setInformationDisplayNM(boolean clear) {
        this.getDisplay().setClear(clear);
        if (this.getUser() != null) {
            this.getDisplay().setEXPosition(
                    StringConvertor.addKredit(this.getCredit(this.getUser()
                            .getId())
                            + ""), 2);
            this.getDisplay().setEXPosition(
                    StringConvertor.addWhiteSpacesTo16(this.getUser().getName()),
                    1);
            LOGGER.debug(this.getTerminalID() + " *Display* dpos:1 "
                    + this.getUser().getName());
        }

        if (this.getTempDisplayText() != null) {
            this.getDisplay().setEXPosition(
                    StringConvertor.addWhiteSpacesTo16(this.getTempDisplayText()),
                    6);
            LOGGER.debug(this.getTerminalID() + " *Display* dpos:6 "
                    + this.getTempDisplayText());
        }
    }

    protected boolean hasUserOrdered(int chipCode) {
        // Restricts the result to the issue time window and uses interval 0, so it looks only at
        // today's orders unless a template sets its own day delta.
        return hasUserOrdered(chipCode, true, 0);
    }

    /**
     * Scans the current user's orders for the day today plus interval, or plus the template's
     * VydejChoduDnyDelta when that is nonzero, with one row per meal. The first pass counts orders
     * with pieces left, and the second decides the result and fills the segment, text and
     * MealOrder. Returns true after MealOrder.setOrder, or false after setOrder(0, -99) on an SQL
     * error.
     */
    protected boolean hasUserOrdered(int chipCode, boolean timeLimited, int interval) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();

        try {

            // Example: interval 0 and VydejChoduDnyDelta 1 select tomorrow's orders; delta 0 and
            // interval 0 select today's.
            String sql = "select tobjednavky.vydejna_id, tobjednavky.objednavka_id, tobjednavky.stravnik_id, rtr_symbols.symbol as specialSymbol, tchody.cislochodu, tchody.chodTxt, tchody.ZkratkaChodu, tkategorie.velikostPorce, tstravnici.kategorie_id, tobjednavky.datum,TSab.priority,tobjednavky.kusu,tobjednavky.vydanokusu, tobjednavky.chod_id,tobjednavky.VydejPosledniCas,vydejod,vydejdo, offsetVelikosti, ZkratkaVlast from tobjednavky "
                    + "JOIN rtr_sablony TSab ON (tobjednavky.chod_id = TSab.variant and tobjednavky.vydejna_id = TSab.id_misto) "
                    + "LEFT JOIN tstravnici ON ((TSab.id_kategorie = 0) or (TSab.id_kategorie = tstravnici.kategorie_id)) "
                    + "LEFT JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id "
                    + "LEFT JOIN tkategorie ON tstravnici.kategorie_id = tkategorie.kategorie_id "
                    + "LEFT JOIN rtr_offsetvelikosti ON tkategorie.velikostPorce = rtr_offsetvelikosti.velikostPorce "
                    + "LEFT JOIN tvlastchodu ON tobjednavky.vlastchodu_id = tvlastchodu.vlastchodu_id "
                    + "LEFT JOIN rtr_symbols ON rtr_symbols.chod_id = tchody.chod_id AND (tkategorie.velikostPorce = rtr_symbols.velikostPorce or rtr_symbols.velikostPorce = 0) AND (rtr_symbols.VlastnostChodu_Id = tobjednavky.vlastChodu_id OR rtr_symbols.vlastnostChodu_Id IS NULL) AND (indexCeny = 0 or rtr_symbols.indexCeny = IF((tobjednavky.kusuc1 = 1),1,2))"
                    + "where tobjednavky.stravnik_id = "
                    + getUser().getId()
                    + " and tobjednavky.datum = DATE_ADD(CURDATE(), INTERVAL IF(TSab.VydejChoduDnyDelta=0, "
                    + interval
                    + " ,TSab.VydejChoduDnyDelta) DAY) ";
            // Adds the template's issue window, so outside vydejod to vydejdo no rows are found.
            if (timeLimited)
                sql += "and curtime() between time(TSab.vydejod) and time(TSab.vydejdo) ";
            // Keeps orders within the user's validity, valid (platne >= 0) and with kusu above 0.
            // Highest priority comes first, then the latest issue time.
            sql += "and (DATE_ADD(CURDATE(), INTERVAL IF(TSab.VydejChoduDnyDelta=0, "
                    + interval
                    + " ,TSab.VydejChoduDnyDelta) DAY) >= tstravnici.platnostod and (DATE_ADD(CURDATE(), INTERVAL IF(TSab.VydejChoduDnyDelta=0, "
                    + interval
                    + " ,TSab.VydejChoduDnyDelta) DAY) <= tstravnici.platnostdo or tstravnici.platnostdo = '00-00-00' or tstravnici.platnostdo is null)) and tobjednavky.stravnik_id = tstravnici.stravnik_id and tobjednavky.platne >= 0 and kusu > 0 group by tobjednavky.chod_id ORDER BY priority desc, VydejPosledniCas DESC";
            rs = stm.executeQuery(sql);
            rs.beforeFirst();
            int pocetZaznamu = 0;
            String seznamObjednavek = "";
            // Example: kusu 3 and vydanokusu 1 count as open ("Obj"); kusu 2 and vydanokusu 2 are
            // listed as issued ("Vyd") and not counted.
            while (rs.next()) {
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    pocetZaznamu++;
                    seznamObjednavek += " | Obj:" + rs.getInt("Objednavka_Id");
                } else {
                    seznamObjednavek += " | Vyd:" + rs.getInt("Objednavka_Id");
                }
            }

            // Rewinding to the start requires a scrollable result set from dbmanager.getStatement;
            // on a forward-only one, beforeFirst throws SQLException.
            rs.beforeFirst();
            int hasOrdered = -1;
            int order = 0;
            getCredit(this.getUser().getId());

            while (rs.next()) {
                LOGGER.info(this.getTerminalID() + " Objednavky UsrId:(" + this.getUser().getId() + "):" + seznamObjednavek);

                // Order with pieces still to issue.
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    LOGGER.info(this.getTerminalID()
                            + " Nalezena objednavka na den:"
                            + rs.getString("Datum") + " ObjId: "
                            + rs.getInt("Objednavka_Id") + " "
                            + rs.getString("ChodTxt"));

                    // && binds tighter than ||, so on an information terminal every open row is
                    // accepted, whatever the meal check and place give.
                    if (isTerminalMealAlowed(rs.getInt("Objednavka_Id"), this
                            .getTerminalID(), rs.getInt("velikostPorce"))
                            && rs.getInt("vydejna_id") == this.placeID || isInfromationTerminal()) {
                        // For type 13 the segment and text are set on every accepted row, so the
                        // last accepted row decides the display, while order still keeps the first
                        // accepted one.
                        if ((this.getType() == 13)) {
                            this.setSegment(rs.getByte("CisloChodu"));

                            this.setTempDisplayText(rs.getString("ZkratkaChodu") + " " + StringConvertor.latin1ToUTF(rs.getString("ZkratkaVlast")));

                            LOGGER
                                    .debug("Nastavuji vlastnost vydavaneho chodu");

                            if (rs.getString("velikostPorce") != null
                                    && rs.getInt("velikostPorce") != 0
                                    && !isInfromationTerminal()) {
                                // Example: CisloChodu 3 with offsetVelikosti 10 gives segment 13.
                                this.setSegment((byte) (this.getSegment() + rs
                                        .getInt("offsetVelikosti")));
                                LOGGER
                                        .debug("Posouvam offset velikosti porce o "
                                                + rs.getInt("offsetVelikosti"));
                            }
                            // A special symbol replaces the segment computed so far, including the
                            // size offset.
                            if (rs.getObject("specialSymbol") != null && !isInfromationTerminal()) {
                                this.setSegment(rs.getByte("specialSymbol"));
                                LOGGER
                                        .debug("Nastavuji zvlastni symbol z rtr_symbols: "
                                                + rs.getInt("specialSymbol"));
                            }

                        } else {

                            // A single record, or any terminal that is not an information
                            // terminal, shows one meal. Only the first accepted row fills it,
                            // because of the hasOrdered test.
                            if (pocetZaznamu == 1 || !isInfromationTerminal()) { // Jeden
																// zaznam,
																// tzn.
																// dat
																// tam
																// normalne
																// typ
																// chodu
                                if (hasOrdered != ORDER_OK) {

                                    this.setSegment(rs.getByte("CisloChodu"));

                                    // Example: kusu 3 and vydanokusu 1 show the meal text followed
                                    // by ":2/3ks".
                                    if ((rs.getInt("Kusu") - rs
                                            .getInt("VydanoKusu")) > 1) {
                                        this.setTempDisplayText(StringConvertor
                                                .latin1ToUTF(rs.getString("ChodTxt"))
                                                + ":"
                                                + (rs.getInt("Kusu") - rs
                                                        .getInt("VydanoKusu"))
                                                + "/"
                                                + rs.getInt("Kusu") + "ks");
                                    } else if ((rs
                                            .getString("velikostPorce") != null)
                                            && rs.getInt("velikostPorce") != 0
                                            && !isInfromationTerminal()) { //tzn. neni to obejdnavka na vicero, nez 1 porci a existuje ma velikost porce
                                        // Single piece with a portion size: the text gets a "P>"
                                        // prefix and the size, and the segment is shifted by the
                                        // size offset.
                                        this
                                                .setTempDisplayText("P>"
                                                        + rs
                                                                .getString("velikostPorce")
                                                        + " "
                                                        + StringConvertor
                                                                .latin1ToUTF(rs
                                                                        .getString("ChodTxt")));
                                        this.setSegment((byte) (this
                                                .getSegment() + rs
                                                .getInt("offsetVelikosti")));
                                        LOGGER
                                                .debug("Posouvam offset velikosti porce o "
                                                        + rs
                                                                .getInt("offsetVelikosti"));
                                    } else {
                                        this.setTempDisplayText(StringConvertor
                                                .latin1ToUTF(rs.getString("ChodTxt")));
                                    }
                                    if (rs.getObject("specialSymbol") != null && !isInfromationTerminal()) {
                                        this.setSegment(rs
                                                .getByte("specialSymbol"));
                                        LOGGER
                                                .debug("Nastavuji zvlastni symbol z rtr_symbols: "
                                                        + rs
                                                                .getInt("specialSymbol"));
                                    }
                                }
                            } else { // Velky Info terminal, vic zaznamu, chod
										// do jedne zpravy
                                this.setSegment((byte) 29);
                                // An information terminal with several open records uses segment
                                // 29 and joins the entries as "abbr:remaining" separated by ";",
                                // such as "A:1;B:2". This relies on the temp text being null at
                                // the start, which the primary checks set.
                                if (this.getTempDisplayText() == null) {
                                    this
                                            .setTempDisplayText(rs
                                                    .getString("ZkratkaChodu")
                                                    + ":"
                                                    + (rs.getInt("Kusu") - rs
                                                            .getInt("VydanoKusu")));
                                } else {
                                    this
                                            .setTempDisplayText(this
                                                    .getTempDisplayText()
                                                    + ";"
                                                    + rs
                                                            .getString("ZkratkaChodu")
                                                    + ":"
                                                    + (rs.getInt("Kusu") - rs
                                                            .getInt("VydanoKusu")));

                                }

                            }

                        }

                        // The first accepted row fixes the order id. A later accepted row also
                        // replaces an earlier ORDER_NOT_ALLOWED.
                        if (hasOrdered != ORDER_OK) {
                            hasOrdered = ORDER_OK;
                            order = rs.getInt("Objednavka_Id");
                        }
                    } else {

                        // Counts only while nothing was accepted. A second refused row keeps the
                        // first refused order id.
                        if (hasOrdered != ORDER_OK) {
                        	LOGGER.info(this.getTerminalID() + " ObjId: "
                                    + rs.getInt("Objednavka_Id") + " ChodId: "
                                    + rs.getInt("Chod_Id")
                                    + " neni povoleno na TermId:"
                                    + this.getTerminalID());
                            // Segment 11 is shown for a refused order.
                            this.setSegment((byte) 11);
                            hasOrdered = ORDER_NOT_ALLOWED;
                            order = rs.getInt("Objednavka_Id");
                        }
                    }
                } else if (hasOrdered != ORDER_NOT_ALLOWED && hasOrdered != ORDER_OK) { // tzn. je jenom vydane
                    hasOrdered = ORDER_EXPENDED;
                    order = rs.getInt("Objednavka_Id");

                    this.getMealOrder().setMealName(
                            rs.getString("VydejPosledniCas")
                                    + "--"
                                    + rs.getString("ZkratkaChodu")
                                    + ":"
                                    + rs.getInt("Kusu") + "ks");
                    this.getMealOrder().setRequestTime(rs.getString("VydejPosledniCas"));

                    LOGGER.debug(this.getTerminalID() + " jen vydane: " + order);

                } else {
                    LOGGER
                            .debug(this.getTerminalID()
                                    + " vydane, ale take v poradku: " + order);
                }
            }

            LOGGER.info(this.getTerminalID() + " Vysledek = ObjId: " + order + " rsId:" + hasOrdered);
            // Pokud hasOrdered = -3 tak chyba
            this.getMealOrder().setOrder(order, hasOrdered);

            return true;

        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.",
                    ex);
            // -99 marks a failed query, distinct from every ORDER_ constant and from -1.
            this.getMealOrder().setOrder(0, -99);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }

            try {
                stm.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Types 31, 32, 3 and 311 get the information-terminal handling in hasUserOrdered.
     */
    private boolean isInfromationTerminal() {
        return (this.getType() == 31 || this.getType() == 32
                || this.getType() == 3 || this.getType() == 311);

    }

    /**
     * Looks up the chip code among chips whose CipStav is not 2 and returns the first Cip_Id. It
     * returns -1 when there is none or the query fails.
     */
    public int isChipInDatabase(String chipCode) {
        ResultSet rs = null;
        PreparedStatement pstm = null;

        LOGGER.debug(dbmanager.toString());

        Statement stm = dbmanager.getStatement();

        LOGGER.debug("Hledam cip v databazi");

        try {
            // kod cipu se predava jako parametr, ne vlozeny do SQL
            pstm = stm.getConnection().prepareStatement(
                    "SELECT * FROM tcipy WHERE CipKod = ? AND CipStav <> 2",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // chipCode binds to String.valueOf(Object), so a null code searches for the text
            // "null".
            pstm.setString(1, String.valueOf(chipCode));
            rs = pstm.executeQuery();
            rs.beforeFirst();
            if (rs.next()) {
                return rs.getInt("Cip_Id");
            } else {
                return -1;
            }

        } catch (SQLException ex) {
            LOGGER
                    .error(
                            "Neznama chyba pri vyhledavani prikazu v databazi.",
                            ex);
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (pstm != null) {
                    pstm.close();
                }
            } catch (SQLException e) {
            }
            try {
                stm.close();
            } catch (SQLException e) {
            }

        }

    }

    /**
     * Sets watchStamp to the database's current time for this terminal id. A failure is only
     * logged, so the caller carries on.
     */
    public void updateWatchDatabase(int terminalId) {
        Statement stm = dbmanager.getStatement();

        try {
            stm.execute("UPDATE rtr_terminals SET watchStamp=NOW() WHERE ID="
                    + terminalId);
        } catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri ukladani updateWatch do databaze.",
                    ex);
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
        }

    }

    /**
     * Every call adds one issued piece and sets the last issue date and time to now, the first
     * ones only when not yet set. It returns 1 even when the update failed or matched no order.
     */
    public int requestMeal(int hasUserSpecifiedOrdered) {

        // The argument is used as Objednavka_Id, and VydanoZdroj is always written as 4.
        Statement stm = dbmanager.getStatement();
        try {

            LOGGER.debug("Stravnik jiz ma objednavku ObjednavkaId:"
                    + hasUserSpecifiedOrdered);
            stm
                    .executeUpdate("UPDATE tobjednavky SET VydanoKusu=VydanoKusu + 1, VydejPrvniDatum = IFNULL(VydejPrvniDatum, CURDATE()), vydejPrvniCas = IFNULL(vydejPrvniCas, CURTIME()), "
                            + "VydejPosledniDatum = CURDATE(), vydejPosledniCas = CURTIME(), VydanoZdroj = 4 "
                            + "WHERE Objednavka_Id=" + hasUserSpecifiedOrdered);

        } catch (SQLException e) {
            LOGGER.error("Nepodarilo se oznacit ", e);
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
        }
        return 1;

    }

    /**
     * True when rtr_meals links this terminal to the order's meal and the portion size matches or
     * is null or 0. The current time must fall in the issue window, or the window must be open
     * because a bound is null or midnight. Example: vydejod '00:00:00' allows issuing at any time.
     */
    public boolean isTerminalMealAlowed(int objednavkaId, int terminalId,
            int velikostPorce) {
        ResultSet rs = null;

        Statement stm = dbmanager.getStatement();

        try {
            rs = stm
                    .executeQuery("SELECT * FROM rtr_meals, tobjednavky WHERE tobjednavky.objednavka_id ="
                            + objednavkaId
                            + " AND terminal_id = "
                            + terminalId
                            + " AND chod_id = meal_id "
                            + " AND (velikostPorce is null OR velikostPorce = 0 OR velikostPorce = "
                            + velikostPorce
                            + ") "
                            + " AND ((curtime() between time(vydejod) AND time(vydejdo)) OR vydejod IS NULL OR vydejdo IS NULL "
                            + " OR time(vydejod)='00:00:00' OR time(vydejdo)='00:00:00')");

            rs.beforeFirst();

            if (rs.next()) {
                return true;
            } else {
                LOGGER.debug(terminalId + " Objednavku: " + objednavkaId
                        + " nelze vydat na tomto terminalu: " + terminalId);
                return false;
            }

        } catch (SQLException ex) {
            LOGGER
                    .error(
                            "Neznama chyba pri vyhledavani prikazu v databazi.",
                            ex);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }

            rs = null;

            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;

        }

    }

    /**
     * Builds four 4-character blocks. Order 1 uses show positions 1, 5, 2 and 6, and any other
     * order uses 3, 7, 4 and 8. Each block holds the remaining or the issued count of the
     * configured meal for today at this place, or "0000" when nothing is configured or found.
     */
    public String getRestMess(int terminalId, int placeId, int order) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        String restMess = "";

        try {
            String[] meals;
            if (order == 1) {
                meals = new String[]{"1", "5", "2", "6"};
            } else {
                meals = new String[]{"3", "7", "4", "8"};
            }

            LOGGER.debug(terminalId + " Pocitam vydane kusy");

            for (int i = 0; i < 4; i++) {
                // Open-ended bounds are allowed, but the comparisons are strict, so a window
                // starting exactly now is not active yet.
                rs = stm.executeQuery("SELECT * FROM rtr_messes WHERE showposition=" + meals[i] + " AND terminal_id = " + terminalId + " AND (time(vydejod) < curtime() OR vydejod IS NULL)  AND (time(vydejdo) > curtime() OR vydejdo IS NULL)");

                rs.beforeFirst();

                if (rs.next()) {
                    int meal_id = rs.getInt("meal_id");
                    boolean showrest = rs.getBoolean("showrest");
                    // A configured portion size of 0 matches every category. A nonzero size also
                    // groups by size, so the first row is the one with that size.
                    String sql = "select sum(tobjednavky.kusu) objednano, sum(tobjednavky.vydanokusu) vydano, sum(tobjednavky.kusu) - sum(tobjednavky.vydanokusu) zbyvavydat, tobjednavky.chod_id, tkategorie.velikostporce, tobjednavky.vydejna_Id "
                            + "from tobjednavky "
                            + "left join tstravnici on (tobjednavky.stravnik_id = tstravnici.stravnik_id) "
                            + "left join tkategorie on (tstravnici.kategorie_id = tkategorie.kategorie_id) "
                            + "left join tchody on (tobjednavky.chod_id=tchody.chod_id) "
                            + "where datum = CURDATE() AND tchody.chod_id = " + meal_id
                            + " AND tobjednavky.Vydejna_Id = " + placeId
                            + " and (tkategorie.velikostporce = " + rs.getInt("velikostPorce") + " or " + rs.getInt("velikostPorce") + " = 0) "
                            + "and (((tobjednavky.datum <=tstravnici.platnostdo) or (tstravnici.platnostdo IS NULL) or (tstravnici.platnostdo = '0000-00-00')) and (tobjednavky.datum >=tstravnici.platnostod)) and tobjednavky.platne >= 0 "
                            + "group by chod_id, vydejna_id";
                    if (rs.getInt("velikostPorce") != 0) {
                        sql += ", tkategorie.velikostporce";
                    }
                    // The configuration result is closed before the statement runs the count
                    // query. The result set from the last iteration is closed in the finally
                    // block.
                    rs.close();
                    rs = stm.executeQuery(sql);
                    rs.beforeFirst();

                    if (rs.next()) {  // Tzn. existuje chod (ten vyse, hleda mess) s velikosti porce (a nebo bez), ktery hledam
                        // showrest chooses between pieces still to issue and pieces already
                        // issued.
                        if (showrest) {
                            restMess+= StringConvertor.addZerosToFourChars(rs.getString("zbyvavydat"));
                        } else {
                            restMess+= StringConvertor.addZerosToFourChars(rs.getString("vydano"));
                        }
                    } else {
                        restMess+= NON_MESSES;
                    }
                } else {
                    restMess+= NON_MESSES;
                }
            }
            return restMess;
        } catch (SQLException ex) {
            LOGGER.error("Chyba pri pocitani poctu kusu.", ex);
            // Sixteen zeros match the length of four normal blocks, so a failure still fills the
            // display line.
            return "0000000000000000";
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                stm.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Block used when a position has no active configuration or no matching orders.
     */
    private static final String NON_MESSES = "0000";

    /**
	 * @return the applicationContext
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @param applicationContext the applicationContext to set
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * @return the selectDao
	 */
	public JdbcSelectDao getSelectDao() {
		// Fetches the bean lazily only when it is still null and a context is set; otherwise it
		// returns the current value, possibly null.
		if (applicationContext != null && selectDao == null) {
			this.setSelectDao((JdbcSelectDao) applicationContext.getBean("selectDao"));
		}
		return selectDao;
	}

	/**
	 * @param selectDao the selectDao to set
	 */
	public void setSelectDao(JdbcSelectDao selectDao) {
		this.selectDao = selectDao;
	}

	/**
	 * @return the terminalBaseDao
	 */
	public TerminalBaseDao getTerminalBaseDao() {
		// Unlike getSelectDao, this does no lazy fetch, so it stays null until init or the setter
		// has run.
		return terminalBaseDao;
	}

	/**
	 * @param terminalBaseDao the terminalBaseDao to set
	 */
	public void setTerminalBaseDao(TerminalBaseDao terminalBaseDao) {
		this.terminalBaseDao = terminalBaseDao;
	}
	
	public boolean isPrinteable() {
		// The base class always answers false.
		return false;
	}

}
