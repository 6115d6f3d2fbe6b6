/*
 * Records attendance passages from a button-and-chip terminal into the MarkTime database. Each
 * frame goes to doAction. A button frame (reader "01") sets the direction: button 1 is arrival and
 * button 6 is departure. It may also set a passage type read from rtr_buttons in the main
 * database. A chip frame (reader "81") looks up the user by chip code in MarkTime's j03user table,
 * shows the name and inserts a row into zw_commes. Direction and type wait in fields between
 * frames, and init must run before doAction because it fetches the MarkTime DBManager bean.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.database.DBManager;
import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.termutils.TerminalData;
import galrirex.util.StringConvertor;

/**
 * Extends the Basebutton terminal and adds functionality needed by terminal
 * which will be connected to the MarkTime modul.
 */
public class TerminalDochazkaMarkTime extends TerminalBaseButton implements TerminalCommonInterface {

    private static final String terminalName = "MarkTime";
    /**
     * Data which are received or sent to the terminal.
     */
    private TerminalData terminalData;
    /**
     * Represents the number how many times any of the buttons was touched. It
     * is used by the methods similarly to the attribute lastButtonTouched, but
     * unlike it, there is a special method setNumberOfButtonTouched() which
     * alows to reset the attribute
     */
    private int numberOfButtonTouched;
    /**
     * Represents the passage state of the user (1 = prichod, 2 = odchod)
     */
    private int state = 1;
    /**
     * Passage type id assigned to the touched button, written to the MarkTime
     * database
     */
    private int typPruchodu = 0;
    /**
     * Connection to the MarkTime database, fetched in init; the user lookups, passage type texts
     * and the zw_commes insert use it, while the button-to-type lookup uses the base dbmanager.
     */
    private DBManager dbMSSQL;
    /**
     * MarkTime j03ID of the chip last swiped; -1 after nullData or when getUserIDFromMarkTime
     * finds no user.
     */
    private int userID;

    /**
     * Fills the base fields directly and starts with no answer, an empty Display and the given
     * beep volume; database links are attached later by init.
     */
    public TerminalDochazkaMarkTime(int adr, int type, boolean hasTerminalGraphicalDisplay, int placeID, int id, int ra, String vol) {
        setHasAnswer(false);
        adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        terminal_id = id;
        resetLockedTerminalAfter = ra;
        setDisplay(new Display());
        setVolume(vol);
        terminalData = new TerminalData();
    }

    /**
     * Joins dbMSSQL to the MarkTime database bean besides the DAOs of the base.
     */
    @Override
    public void init() {
        super.init();
        dbMSSQL = (DBManager) getApplicationContext().getBean("DBManagerMarkTime");
    }

    /**
     * Resets per-swipe data after a logout or a recorded passage. The direction in state is not
     * touched, so the last pressed direction also applies to the next chip; any exception is only
     * printed to the console.
     */
    public void nullData() {
        try {
            setHasAnswer(false);
            setChipCode(null);
            setStrReader(null);
            setTempDisplayText(null);
            /* Cleaning meal id, button counter and user data */
            setMealId(0);
            numberOfButtonTouched = 0;
            typPruchodu = 0;
            setUser(null);
            userID = -1;
        } catch (Exception e) {
            System.out.println("Chyba nulovani dat terminalu");
        }
    }

    /**
     * Returns the base check's code when it fails, -2 on a forced logout, 0 when the chip is
     * unknown or the write fails, and 1 otherwise. Button and chip frames come in separate calls,
     * so choices from a button frame wait in state and typPruchodu for a later chip frame.
     */
    public int doAction(byte[] byteBuffer) {
        // Anything but 1 from the base check is returned unchanged, before any display or database
        // work.
        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        // Only a -2 from the message step ends the call here; other values carry on.
        int smess = sendMessesIgnoreVolume();
        if (smess == -2) {
            return smess;
        }

        if (getStrReader().compareTo("01") == 0) {
            // Button code 00 means logout: data are cleared, the display is told to log out and -2
            // is returned.
            if (getChipCode().substring(0, 2).compareTo("00") == 0) {
                nullData();
                getDisplay().setLogout(true);
                return -2;
            }
            getLastButtonTouched();
            // Only the first two characters of the chip code carry the button; e.g. "0c" becomes
            // button 13.
            decodeLastButtonTouched(getChipCode().substring(0, 2));
            setNumberOfButtonTouched(0);

            // Button 1 gives arrival and button 6 departure; any other button keeps the earlier
            // direction but may still set a passage type below.
            state = getState();
            if (state == 0) {
                setTempDisplayText("Příchod/odchod");
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 1);
            } else if (getTypeOnButtonFromMarkTime() != -1) {
                typPruchodu = getTypeOnButtonFromMarkTime();
            }

        }

        // Chip frame: the stored direction and type are written together with this chip.
        if (getStrReader().compareTo("81") == 0) {
            // A failed MarkTime-specific check shows a bad-command message and returns that
            // check's code.
            int echk = extendedPrimaryCheckForMarkTime();
            if (echk != 1) {
                setTempDisplayText("Chybný povel");
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 1);
                return echk;
            }
            userID = getUserIDFromMarkTime();
            if (userID == -1) {
                setTempDisplayText("Čip nenalezen");
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 1);
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo14(getChipCode()), 2);
                return 0;
            }

            if (state == 0) {
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Příchod/odchod"), 1);
            } else {
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getUserNameFromMarkTime()), 1);

                List<SQLParam> params = new ArrayList<SQLParam>();
                params.add(new SQLParam("inOut", "" + state, "int"));
                params.add(new SQLParam("type_id", "" + typPruchodu, "int"));
                params.add(new SQLParam("chipCode", "" + getChipCode(), "string"));
                params.add(new SQLParam("user_id", "" + userID, "int"));

                try {
                    // getdate() stamps the row with the database server's clock; e.g. state 2,
                    // type 4 and user 57 store a departure row of type 4 for that chip.
                    dbMSSQL.doPreparedStatement("INSERT into zw_commes (date, inOut, type_id, chipCode, user_id)"
                            + " VALUES (getdate(),?,?,?,?)", params);
                } catch (SQLException ex) {
                    // The passage was not recorded: error beep, the data stay for another swipe.
                    LOGGER.error(getTerminalID() + " Nepodarilo se zapsat pruchod do MarkTime", ex);
                    setTempDisplayText("Chyba zápisu");
                    getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()), 1);
                    return 0;
                } finally {
                    params.clear();
                    params = null;
                }
                // Reached only after a successful insert; typPruchodu drops back to 0 while state
                // survives.
                nullData();

            }
        }
        return 1;
    }

    private void setNumberOfButtonTouched(int num) {
        numberOfButtonTouched = num;
    }

    /**
     * Maps the decoded button to a direction: 1 gives 1 (arrival), 6 gives 2 (departure), and any
     * other button returns the current state unchanged.
     */
    private int getState() {
        switch (getLastButtonTouched()) {
            case 1:
                return 1;
            case 6:
                return 2;
            default:
                return state;
        }
    }

    /**
     * Turns a two-character code into a button number, ignoring case: 00 to 07 map to 0 to 7, 0a
     * to 0f to 11 to 16, 1a to 1f to 21 to 26, 2a to 2f to 31 to 36, and 7a to 100. An unmatched
     * code leaves the previous button number.
     */
    private void decodeLastButtonTouched(String lastButtonTouched) {
        if (lastButtonTouched.equalsIgnoreCase("00")) {
            setLastButtonTouched(0);
        }
        if (lastButtonTouched.equalsIgnoreCase("01")) {
            setLastButtonTouched(1);
        }
        if (lastButtonTouched.equalsIgnoreCase("02")) {
            setLastButtonTouched(2);
        }
        if (lastButtonTouched.equalsIgnoreCase("03")) {
            setLastButtonTouched(3);
        }
        if (lastButtonTouched.equalsIgnoreCase("04")) {
            setLastButtonTouched(4);
        }
        if (lastButtonTouched.equalsIgnoreCase("05")) {
            setLastButtonTouched(5);
        }
        if (lastButtonTouched.equalsIgnoreCase("06")) {
            setLastButtonTouched(6);
        }
        if (lastButtonTouched.equalsIgnoreCase("07")) {
            setLastButtonTouched(7);
        }
        if (lastButtonTouched.equalsIgnoreCase("0a")) {
            setLastButtonTouched(11);
        }
        if (lastButtonTouched.equalsIgnoreCase("0b")) {
            setLastButtonTouched(12);
        }
        if (lastButtonTouched.equalsIgnoreCase("0c")) {
            setLastButtonTouched(13);
        }
        if (lastButtonTouched.equalsIgnoreCase("0d")) {
            setLastButtonTouched(14);
        }
        if (lastButtonTouched.equalsIgnoreCase("0e")) {
            setLastButtonTouched(15);
        }
        if (lastButtonTouched.equalsIgnoreCase("0f")) {
            setLastButtonTouched(16);
        }
        if (lastButtonTouched.equalsIgnoreCase("1a")) {
            setLastButtonTouched(21);
        }
        if (lastButtonTouched.equalsIgnoreCase("1b")) {
            setLastButtonTouched(22);
        }
        if (lastButtonTouched.equalsIgnoreCase("1c")) {
            setLastButtonTouched(23);
        }
        if (lastButtonTouched.equalsIgnoreCase("1d")) {
            setLastButtonTouched(24);
        }
        if (lastButtonTouched.equalsIgnoreCase("1e")) {
            setLastButtonTouched(25);
        }
        if (lastButtonTouched.equalsIgnoreCase("1f")) {
            setLastButtonTouched(26);
        }
        if (lastButtonTouched.equalsIgnoreCase("2a")) {
            setLastButtonTouched(31);
        }
        if (lastButtonTouched.equalsIgnoreCase("2b")) {
            setLastButtonTouched(32);
        }
        if (lastButtonTouched.equalsIgnoreCase("2c")) {
            setLastButtonTouched(33);
        }
        if (lastButtonTouched.equalsIgnoreCase("2d")) {
            setLastButtonTouched(34);
        }
        if (lastButtonTouched.equalsIgnoreCase("2e")) {
            setLastButtonTouched(35);
        }
        if (lastButtonTouched.equalsIgnoreCase("2f")) {
            setLastButtonTouched(36);
        }
        if (lastButtonTouched.equalsIgnoreCase("7a")) {
            setLastButtonTouched(100);
        }
        lastButtonTouched = null;
    }

    /**
     * Display label for a direction value; any value other than 1 or 2 gives the unknown label.
     */
    private String getStateStringValue(int stVal) {
        String str = "! Neznamy !";
        switch (stVal) {
            case 1:
                str = ">>\u00a0Prichod";
                break;
            case 2:
                str = "Odchod >>";
                break;
        }
        return str;
    }

    /**
     * Reads the text of passage type btn from zw_types: "Neznamy" when no row exists, an empty
     * string on an SQL error. The result set and statement are closed on every path.
     */
    private String getTypeStringValueFromMarkTime(int btn) {
        ResultSet rs = null;
        Statement stm = dbMSSQL.getStatement();

        try {
            rs = stm.executeQuery("SELECT * FROM zw_types WHERE type_id =" + btn);
            if (rs.next()) {
                return rs.getString("typeText");
            } else {
                LOGGER.info("Neexistuje platné propojení s MarkTimem " + btn);
                return "Neznamy";
            }
        } catch (SQLException ex) {
            LOGGER.warn("Chyba pri parovani tlacitka s typem pruchodu. Pravdepodobne neni nastaveno");
            return "";
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {
            }
            stm = null;
        }
    }

    /**
     * Reads the type set up for this terminal and the last button from rtr_buttons in the main
     * database, taking the meal_id column; -1 when no row exists or the query fails.
     */
    private int getTypeOnButtonFromMarkTime() {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();

        try {
            rs = stm.executeQuery("SELECT * FROM rtr_buttons WHERE terminal_id =" + getTerminalID() + " AND button =" + getLastButtonTouched());
            rs.beforeFirst();
            if (rs.next()) {
                return rs.getInt("meal_id");
            } else {
                LOGGER.info(getTerminalID() + " Neni nadefinovana zadna akce na tlacitku " + getLastButtonTouched());
                return -1;
            }
        } catch (SQLException ex) {
            LOGGER.warn("Chyba pri parovani tlacitka s typem pruchodu. Pravdepodobne neni nastaveno");
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ex) {
            }
            stm = null;
        }
    }

    /**
     * Looks up j03Name by j03chipcode without the upper() used in getUserIDFromMarkTime; an empty
     * string when nothing matches or the query fails.
     */
    private String getUserNameFromMarkTime() {
        ResultSet rs = null;
        Statement stm = dbMSSQL.getStatement();
        PreparedStatement pstm = null;

        try {
            // chip code is bound as a parameter, not concatenated into the query
            pstm = stm.getConnection().prepareStatement("SELECT * FROM j03user WHERE j03chipcode = ?");
            pstm.setString(1, getChipCode());
            rs = pstm.executeQuery();
            if (rs.next()) {
                return rs.getString("j03Name");
            } else {
                LOGGER.info("Nebyl nalezen žádný uživatel s tímto čipem " + getChipCode());
                return "";
            }
        } catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return "";
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
            rs = null;
            try {
                if (pstm != null) {
                    pstm.close();
                }
            } catch (SQLException ex) {
            }
            try {
                stm.close();
            } catch (SQLException ex) {
            }
            stm = null;
        }
    }

    /**
     * Matches the chip code with upper() on both sides and returns j03ID; -1 both when nothing
     * matches and when the query fails, so doAction treats either as an unknown chip.
     */
    private int getUserIDFromMarkTime() {
        ResultSet rs = null;
        Statement stm = dbMSSQL.getStatement();
        PreparedStatement pstm = null;

        try {
            // chip code is bound as a parameter, not concatenated into the query
            pstm = stm.getConnection().prepareStatement("SELECT * FROM j03user WHERE upper(j03chipcode) = upper(?)");
            pstm.setString(1, getChipCode());
            rs = pstm.executeQuery();
            if (rs.next()) {
                return rs.getInt("j03ID");
            } else {
                return -1;
            }
        } catch (SQLException ex) {
            LOGGER.info("Nebyl nalezen žádný uživatel s tímto čipem " + getChipCode() + " " + ex);
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
            rs = null;
            try {
                if (pstm != null) {
                    pstm.close();
                }
            } catch (SQLException ex) {
            }
            try {
                stm.close();
            } catch (SQLException ex) {
            }
            stm = null;
        }
    }

    @Override
    public String getTerminalName() {
        return terminalName;
    }
}
