/*
 * Runs a meal-ordering terminal. It decodes chip reads and button codes, turns a chosen weekday
 * and week into a day offset from today, and cancels or writes rows in tobjednavky for the course
 * symbols currently selected. doAction is the entry point: a chip read (reader "81") stores the
 * chip and draws the week grid, and later button reads (reader "01") are decoded into a button
 * number, day and course number before cancelling and ordering run. The five-row chodSymbol table,
 * built by init from the configuration string, is shared state: column 1 holds the user's
 * selection and column 2 whether a row may be used, and the cancel, order and display steps all
 * read it. Each order passes menu, count, time-limit, same-type and credit checks, carrying a
 * result code that starts at 0 and becomes -2 or -99 on failure.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

import galrirex.comm.OrderLimit;
import galrirex.database.SQLParam;
import galrirex.termutils.Display;
import galrirex.util.StringConvertor;

/**
 * Session state lives in fields: the chip and user set on a chip read, weekNumber,
 * requestedDayNumber and chodNumber from buttons, and chodSymbol; nullData clears all of it.
 */
public class TerminalClassical extends TerminalBaseObjednavka implements TerminalCommonInterface {

    /**
     * Returned by getTerminalName; the trailing space is part of the value.
     */
    private final static String terminalName = "Classical ";
    /**
     * Number of rows in chodSymbol and of characters composeDayOrders returns per day; every loop
     * over symbols runs to this bound.
     */
    protected final static int maxSymbols = 5;
    /**
     * Configured week code: its last decimal digit (value % 10) is the starting week, and a value
     * of 10 or more lets the next-week button cycle through four weeks instead of two. For 12 the
     * terminal starts on week 2 and cycles 2, 3, 0, 1.
     */
    protected int impliciteWeek = 0;
    /**
     * Course number (CisloChodu) used to look up chod ids; day buttons set it to 1, second-course
     * buttons leave it at 2.
     */
    protected int chodNumber;//hodnota do zobrazeni cisloChodu
    /**
     * Weeks ahead of the current one, 0 meaning this week; it enters every day offset as
     * weekNumber * 7 days.
     */
    protected int weekNumber = impliciteWeek; //tyden
    /**
     * Weekday chosen by the last day button, 1 for Monday up to 6 for Saturday, in the same
     * Monday-based numbering doAction computes for today.
     */
    protected int requestedDayNumber = 1;
    // [i][0] symbol chodu, [i][1] vybrany ("true"/"false"), [i][2] povoleny ("enable"/"disable")
    protected String chodSymbol[][];

    /**
     * Comma-separated course symbols read by init; each token fills the next chodSymbol row
     * starting at 0, and "X" marks a row as unused.
     */
    protected String configuration;
    /**
     * Toggle state for button "2e": 1 after a press that selected Sd, 0 after one that selected So
     * or after nullData.
     */
    protected int numberOfButtonTouched = 0;

    /**
     * @param adr                         - represent for the Terminal adress
     * @param type                        - represent for the Terminal type
     * @param hasTerminalGraphicalDisplay - represent for the Terminal graphical
     * @param placeID                     - represent for the Terminal placeID
     * @param impliciteWeek               - represent for the Terminal impliciteWeek
     * @param id                          - represent for the Terminal terminal_id
     * @param ra                          - represent for the Terminal resetLockedTerminalAfter
     * @param vol                         - represent for the Terminal volume
     * @param configuration               - represent for the Terminal configuration
     */
    public TerminalClassical(int adr, int type,
            boolean hasTerminalGraphicalDisplay, int placeID, int impliciteWeek, int id,
            int ra, String vol, String configuration) {
        super();
        setHasAnswer(false);
        this.adress = adr;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasTerminalGraphicalDisplay;
        this.placeID = placeID;
        this.terminal_id = id;
        this.resetLockedTerminalAfter = ra;
        this.impliciteWeek = impliciteWeek;
        // Starting week is the last digit of the configured code, e.g. 11 starts on week 1.
        this.weekNumber = impliciteWeek % 10;
        this.configuration = configuration;
        this.setDisplay(new Display());
        this.setVolume(vol);
    }

    /**
     * Ends the user's session: clears chip, user, meal and display state, returns to the starting
     * week, resets the "2e" toggle and rebuilds chodSymbol through init. Any exception is logged,
     * not thrown, so the caller continues.
     */
    public void nullData() {
        try {
            setHasAnswer(false);
            setChipCode(null);
            setStrReader(null);
            setTempDisplayText(null);
            setMealId(0);
            setUser(null);
            setChipReadedForObjednavkaTerminal(null);
            getDisplay().nullDisplay();
            weekNumber = impliciteWeek % 10;
            numberOfButtonTouched = 0;
            // Runs after setUser(null), so init enables every non-"X" symbol without asking
            // existsCenik.
            init();
        } catch (Exception ex) {
            LOGGER.error("Chyba nulovani dat terminalu", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        // Rebuilds chodSymbol from scratch, so any earlier selection is lost; the existsCenik
        // check only applies if a user is set before this runs.
        super.init();
        // Defaults used when the configuration has fewer than five entries: symbols S, Sd, O, So,
        // V with only O enabled.
        chodSymbol = new String[maxSymbols][3]; //S Sd O So V
        chodSymbol[0][0] = "S";
        chodSymbol[1][0] = "Sd";
        chodSymbol[2][0] = "O";
        chodSymbol[3][0] = "So";
        chodSymbol[4][0] = "V";

        chodSymbol[0][2] = "disable";
        chodSymbol[1][2] = "disable";
        chodSymbol[2][2] = "enable";
        chodSymbol[3][2] = "disable";
        chodSymbol[4][2] = "disable";
        // symboly chodu z konfigurace oddelene carkou, "X" znaci nepouzitou pozici
        StringTokenizer tempStringTokenizer = new StringTokenizer(configuration);
        // nextToken(",") switches the tokenizer's delimiter to a comma. With no user and
        // configuration "S,X,O", rows 0 to 2 become S (enabled), X (disabled) and O (enabled),
        // while rows 3 and 4 keep So and V disabled.
        int i = 0;
        while (tempStringTokenizer.hasMoreTokens()) {
            chodSymbol[i][0] = tempStringTokenizer.nextToken(",");
            // With a user set, a symbol is enabled only when it is not "X" and existsCenik accepts
            // it; without a user only the "X" test applies.
            if (getUser() != null) {
                chodSymbol[i][2] =
                        (chodSymbol[i][0].equalsIgnoreCase("X") || !existsCenik(chodSymbol[i][0])) ? "disable" :
                                "enable";
            } else {
                chodSymbol[i][2] = (chodSymbol[i][0].equalsIgnoreCase("X")) ? "disable" : "enable";

            }
            i++;
        }
        // After a rebuild only row 2 (O by default) is selected, unless the user's special rule 8
        // selects every row.
        init("false", "false", "true", "false", "false");
    }

    /**
     * Nastaveni vyberu jednotlivych chodu v chodSymbol
     *
     * @param sSymbol  - value to set to chodSymbol[0][1]
     * @param sdSymbol - value to set to chodSymbol[1][1]
     * @param oSymbol  - value to set to chodSymbol[2][1]
     * @param soSymbol - value to set to chodSymbol[3][1]
     * @param vSymbol  - value to set to chodSymbol[4][1]
     */
    protected void init(String sSymbol, String sdSymbol, String oSymbol, String soSymbol, String vSymbol) {

        // Special rule 8 ignores the arguments and selects all five rows, so for such a user every
        // selection button ends up selecting everything.
        if (getUser() != null && getUser().getSpecialniPravidlo() == 8) {
            chodSymbol[0][1] = "true";
            chodSymbol[1][1] = "true";
            chodSymbol[2][1] = "true";
            chodSymbol[3][1] = "true";
            chodSymbol[4][1] = "true";
        } else {
            chodSymbol[0][1] = sSymbol;
            chodSymbol[1][1] = sdSymbol;
            chodSymbol[2][1] = oSymbol;
            chodSymbol[3][1] = soSymbol;
            chodSymbol[4][1] = vSymbol;
        }
    }

    /**
     * Funkce obhospodari provedeni akce.
     *
     * @param byteBuffer
     * @return 1 kdyz je akce OK, jinak kod chyby
     */
    public int doAction(byte[] byteBuffer) {
        int smess;
        // A base-check code other than 1 is returned unchanged before any state is touched.
        int pchk = basePrimaryCheck(byteBuffer);
        if (pchk != 1) {
            return pchk;
        }

        // A -2 here stops only button reads; a chip read still goes on to the "81" branch.
        smess = sendMessesIgnoreVolume();
        if (smess == -2 && (getStrReader().compareTo("01") == 0)) {
            return smess;
        }

        if (getStrReader().compareTo("01") == 0) {
            setTempDisplayText(null);
            // The first two characters of the chip code carry the button code; decoding also sets
            // requestedDayNumber, chodNumber or the selection column.
            decodeLastButtonTouched(getChipCode().substring(0, 2));
            // Button 0 logs the user out and returns -2.
            if (getLastButtonTouched() == 0) {
                nullData();
                getDisplay().setLogout(true);
                return -2;
            }
            // Buttons do nothing until a chip has been read; the prompt is written to display
            // position 6.
            if (getChipReadedForObjednavkaTerminal() == null) {
                getDisplay().setClear(true);
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16("Prilozte cip!"), 6);
                return -2;
            }
            Calendar cal = Calendar.getInstance();
            int result = 0;
            // Calendar numbers Sunday as 1, so this maps Monday to Sunday onto 1 to 7.
            int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Days from today to the requested weekday in the chosen week. On a Wednesday (3), day
            // button 1 with weekNumber 1 gives 1 - 3 + 7 = 5, the next Monday; with weekNumber 0
            // it gives -2, this week's Monday.
            int interval = requestedDayNumber - currentDayOfWeek + weekNumber * 7;
            // cal now holds the target date, which the cancel and order limit checks compare
            // against.
            cal.add(Calendar.DAY_OF_WEEK, interval);
            // Special rule 9 skips cancelling but still lets processMealButtons place orders.
            if (getUser().getSpecialniPravidlo() == 9) {
                LOGGER.debug(
                        "Nezle odhlásit z důvodu speciálního pravidla SPEC_NEMOZNOST_ODHLASEK");
                setTempDisplayText("Nelze odhlásit");
            } else {
                result = deleteOrderAndChcekButton(result, interval, cal);
            }
            // Receives the cancel result, so a refused cancel on buttons 1 to 6 takes the failure
            // branch of the display update.
            result = processMealButtons(result, interval, cal);
        }

        if (getStrReader().compareTo("81") == 0) {
            // A failing extended check is handed to extendedCheckFailed and its code returned.
            int echk = extendedPrimaryCheck();
            if (echk != 1) {
                extendedCheckFailed(echk);
                return echk;
            }

            // A second chip read while a chip is stored logs the user out and returns 1.
            if (getChipReadedForObjednavkaTerminal() != null) {
                setChipReadedForObjednavkaTerminal(null);
                decodeLastButtonTouched("00");
                nullData(); // vyhodim uzivatele
                setTempDisplayText("Uživatel odhlášen");
                getDisplay().setLogout(true);
                return 1;
            }
            // Storing the chip lets later button reads pass the check above; init then rebuilds
            // chodSymbol, with the existsCenik test if a user is now set, and the whole grid
            // including position 8 is drawn.
            setChipReadedForObjednavkaTerminal(getChipCode()); // aby byl uzivatel ulozen pro dalsi pouziti
            init();
            refreshDisplayOrders(true);
        }
        // Any other reader code falls through to here.
        return 1;
    }

    /**
     * Method that process pressed buttons for meal orders
     *
     * @param result - result of method
     * @param interval - represent for the interval
     * @param cal - represent for the Calendar
     * @return - result of the processing
     */
    protected int processMealButtons(int result, int interval, Calendar cal) {
        // Buttons 11 to 15 order course 1 and 21 to 25 course 2 for the decoded day; 16 (next
        // week) and 26 only redraw.
        if ((getLastButtonTouched() > 10 && getLastButtonTouched() < 16)
                || (getLastButtonTouched() > 20 && getLastButtonTouched() < 26)) {
            result = checkAndMakeOrder(result, interval, cal);
        }
        // tlacitka vyberu chodu jen zobrazi vybrany chod
        if (getLastButtonTouched() > 30 && getLastButtonTouched() <= 36) {
            // Selection buttons 31 to 36 redraw nothing but the selection name on position 8.
            setDisplayLastLine(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()));
        } else {
            // The grid is drawn without position 8 so that line can carry a message.
            refreshDisplayOrders(false);
            if (result != 0) {
                // On failure with weekends enabled the information display flag is set instead of
                // writing the message to position 8.
                if (gs.isWeekends()) {
                    setInformationDisplayNM(true);
                } else {
                    setDisplayLastLine(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()));
                }
            } else {
                setDisplayLastLine(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()));
                // The week label goes to the same position 8 after the message, so after a success
                // or a week switch it is the label that stays visible.
                setDisplayWeekLine(getSelectedWeek(cal));
            }
        }
        return result;
    }

    /**
     * Cancels orders for the decoded day over all five rows: a row qualifies when it is enabled
     * and selected, or enabled alone under special rule 2. result is carried between rows, so once
     * one row is past its cancel limit (-2) later rows are no longer cancelled, while earlier rows
     * already are. Both callers start it at 0.
     */
    private int deleteOrder(int result, int interval, Calendar cal) {
        for (int i = 0; i < maxSymbols; i++) {
            //rusi se vybrane povolene chody, pri specialnim pravidle 2 vsechny povolene
            if ((getUser().getSpecialniPravidlo() == 2
                    || "true".equalsIgnoreCase(chodSymbol[i][1]))
                    && "enable".equalsIgnoreCase(chodSymbol[i][2])) {

                // Looks up the chod id for the symbol at the current course number; 0 (none) or
                // -99 (SQL error) skips the row.
                int meal = getChodId(chodSymbol[i][0], chodNumber);
                if (meal > 0 && (hasUserTypeOrdered(interval, meal))) {
                    OrderLimit limit = getLimit(meal, getPlaceID(), interval);
                    // A missing limit counts as exceeded, so the cancel is refused with "Po
                    // limitu".
                    if (limit == null ||
                            limit.isLimitTimeCancelExceeded(cal.getTime(), gs.isWeekends())) {
                        LOGGER.debug("Nelze zrusit objednavku, chodId: " + meal + " je po limitu");
                        setTempDisplayText("Po limitu");
                        if (gs.isWeekends()) {
                            setInformationDisplayNM(true);
                        } else {
                            setDisplayLastLine(StringConvertor.addWhiteSpacesTo16(getTempDisplayText()));
                        }
                        result = -2;
                    }
                    // cancelSpecifiedDay repeats the row test, so under rule 2 it also deletes
                    // enabled rows that are not selected.
                    if (result == 0) {
                        cancelSpecifiedDay(interval, i);
                    }
                }
            }
        }
        LOGGER.debug("Odhlasky probehly v poradku");
        return result;

    }

    /**
     * Method that process pressed buttons for delete orders
     *
     * @param result - result of method
     * @param interval - represent for the interval
     * @param cal - represent for the Calendar
     * @return - result of the processing
     */
    protected int deleteOrderAndChcekButton(int result, int interval, Calendar cal) {
        // tlacitka dnu 1 - 6 odhlasuji
        if ((getLastButtonTouched() > 0 && getLastButtonTouched() <= 6)) {
            // Only day buttons 1 to 6 cancel; other buttons return result unchanged.
            result = deleteOrder(result, interval, cal);
        }
        return result;
    }


    /**
     * Method that checks menu, limits and times before an order
     *
     * @param result - result of method
     * @param interval - represent for the interval
     * @param i - represent for the chodSymbol index
     * @param cal - represent for the Calendar
     * @param chodId - represent for to search chodId
     * @return - result of the checks
     */
    protected int checkBeforeOrder(int result, int interval, int i, Calendar cal, int chodId) {
        // All four checks run even after one fails; each failure sets -2, and the text of the last
        // failing check is what remains in tempDisplayText. The menu and count checks run only
        // when gs.isCheckJidelnicek() is on.
        LOGGER.debug("Kontroluji jidelnicky");
        if (gs.isCheckJidelnicek() && isSpecifiedJidelnicek(interval, chodId, true) == -1) {
            setTempDisplayText("Není jídelníček");
            LOGGER.debug("Nelze objednat: " + getTempDisplayText());
            result = -2;
        }

        LOGGER.debug("Kontroluji limity");
        // Refused once the count already ordered reaches the maximum, e.g. 40 ordered of a maximum
        // of 40.
        if (gs.isCheckJidelnicek() &&
                getOrderedMessesCount(interval, chodId) >= getMaxMesses(interval, chodId)) {
            setTempDisplayText("Vyčerpán limit");
            LOGGER.debug("Nelze objednat: " + getTempDisplayText());
            result = -2;
        }

        LOGGER.debug("Kontroluji casy");
        // As with cancelling, a missing limit is treated as past the order time.
        OrderLimit limit = getLimit(chodId, getPlaceID(), interval);
        if (limit == null || limit.isLimitTimeOrderExceeded(cal.getTime(), gs.isWeekends())) {
            setTempDisplayText("Po limitu");
            LOGGER.debug("Nelze objednat: " + getTempDisplayText());
            result = -2;
        }
        // An entry with Kusu 0 for this symbol at this place blocks the order; this check sets no
        // display text of its own.
        if (isForbidenOrder(interval, chodSymbol[i][0])) {
            LOGGER.debug("Snaha o zruseni hvezdicky, nebude povoleno.");
            result = -2;
        }
        return result;
    }

    /**
     * Tries to order each selected, enabled row for the decoded day. Per row the steps run in this
     * order: checks, removal of the row's existing order, the same-type rules, the credit check,
     * then the insert. result is shared across rows, so after the first refusal (-2) or SQL
     * failure (-99) no later row is ordered.
     */
    protected int checkAndMakeOrder(int result, int interval, Calendar cal) {
        for (int i = 0; i < maxSymbols; i++) {
            // Falls back to course 1 when the symbol has no chod at the current course number,
            // e.g. a second-course button for a symbol that exists only as course 1.
            int chodId = getChodId(chodSymbol[i][0], chodNumber);
            if (chodId <= 0) {
                chodId = getChodId(chodSymbol[i][0], 1);
            }

            if ("true".equalsIgnoreCase(chodSymbol[i][1]) && "enable"
                    .equalsIgnoreCase(chodSymbol[i][2]) && chodId > 0) {
                result = checkBeforeOrder(result, interval, i, cal, chodId);
                LOGGER.debug("Odhlasuji predchozi objednavky");
                // Removing the row's existing order first makes the insert below replace it rather
                // than sit beside it.
                if (result == 0) {
                    cancelSpecifiedDay(interval, i);
                }

                // Under special rule 2 any order already on that day is removed across all enabled
                // rows by deleteOrder, started from 0, and the new course is ordered in its place.
                if (getUser().getSpecialniPravidlo() == 2
                        && hasUserAnyOrdered(interval) && result == 0) {
                    LOGGER.debug("Mohou mít jediné jídlo na celý den, měním chod za nový.");
                    result = deleteOrder(0, interval, cal);
                    if (result == 0) {
                        orderSpecifiedDay(interval, i, chodId);
                    }
                } else if (userHasTypeOrdered(interval, chodSymbol[i][0])) {
                    // Another order of the same course type remains, at any place, since
                    // userHasTypeOrdered does not filter by place. Rules 9 and 8 swap it for the
                    // new course; any other user gets "Objednaný typ".
                    if (getUser().getSpecialniPravidlo() == 9 ||
                            getUser().getSpecialniPravidlo() == 8) {
                        LOGGER.debug("Není možné odhlašovat, měním chod za nový.");
                        if (result == 0) {
                            cancelSpecifiedDay(interval, i);
                            orderSpecifiedDay(interval, i, chodId);
                        }
                    } else {
                        setTempDisplayText("Objednaný typ");
                        LOGGER.debug("Snaha o objednani chodu, jehoz typ již existuje na jiné výdejně.");
                    }
                    // Set on both paths, which skips the credit check and the second insert below.
                    result = -2;
                }

                LOGGER.debug("Kontroluji kredit");
                // A -3 from checkCredit refuses the order with "Není kredit"; any other value lets
                // it through.
                if (result == 0 &&
                        checkCredit(1, interval, chodId) == -3) {
                    setTempDisplayText("Není kredit");
                    LOGGER.debug("Nelze objednat: " + getTempDisplayText());
                    result = -2;
                }

                if (result == 0) {
                    LOGGER.debug("Zapisuji objednavky");
                    // Only -99 is reported; -1 (prices not recalculated) leaves result at 0.
                    if (orderSpecifiedDay(interval, i, chodId) == -99) {
                        setTempDisplayText("Syst. chyba");
                        result = -99;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get information for display week
     *
     * @param weekCalendar - represet for Calendar
     * @return the information for display week
     */
    protected String getSelectedWeek(Calendar weekCalendar) {
        // Weeks 0 and 1 get fixed labels; weeks 2 and 3, reachable only when impliciteWeek is 10
        // or more, show a day and month.
        if (weekNumber == 0) {
            return "Tento týden";
        } else if (weekNumber == 1) {
            return "Příští týden";
        }
        // Works on a copy so the caller's calendar keeps the target date.
        Calendar showCalendar = Calendar.getInstance();
        showCalendar.setTime(weekCalendar.getTime());
        // The label shows this Monday's day and month; Calendar months are zero-based, hence the +
        // 1.
        showCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return "Týden " + showCalendar.get(Calendar.DATE) + ". " +
                (showCalendar.get(Calendar.MONTH) + 1) + ". ";
    }

    /**
     * Odhlaseni dne
     *
     * @param interval - represent for the cancel interval
     * @param i        - represent for the index
     * @return 1 kdyz je vse v poradku nebo neni co odhlasit, -1 kdyz nebyly prepocitany ceny, -99 pri chybe SQL
     */
    protected int cancelSpecifiedDay(int interval, int i) {
        // Deletes the user's orders for one row's symbol on the date today + interval, then
        // recalculates prices.
        Statement stm = dbmanager.getStatement();
        try {

            // Same row test as deleteOrder: selected and enabled, or enabled under special rule 2;
            // any other row returns 1 without touching the database.
            if ((getUser().getSpecialniPravidlo() == 2 || chodSymbol[i][1]
                    .equalsIgnoreCase("true"))
                    && (chodSymbol[i][2].equalsIgnoreCase("enable"))) {
                // Only unserved rows with a positive quantity are deleted (VydanoKusu = 0 and Kusu
                // > 0), so served orders and Kusu 0 entries, drawn as '*', stay. There is no place
                // condition, so matching rows at any place are removed.
                stm.executeUpdate(
                        "DELETE tobjednavky FROM tobjednavky " + "LEFT JOIN tchody ON " +
                                "tobjednavky.chod_id = tchody.chod_id WHERE " +
                                "SymbolTerminalu = '" + chodSymbol[i][0] + "' AND " +
                                "stravnik_id=" + getUser().getId() + " AND " +
                                "datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND " +
                                "VydanoKusu = 0 AND " + "Kusu > 0");

                // Returns 1 when rewritePrices succeeds and -1 when it does not; the deletion
                // stands either way.
                if (rewritePrices(interval)) {
                    return 1;
                }
                return -1;
            }
            return 1;
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            // Close errors are swallowed so they cannot replace the return value.
            try {
                stm.close();
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Objedna specifikovane jidlo
     *
     * @param interval - represent for the order interval
     * @param i        - represent for the index
     * @param chodId   - represent for the order chodId
     * @return 1 kdyz je vse v poradku nebo neni co objednat, -1 kdyz nebyly prepocitany ceny, -99 pri chybe SQL
     */
    @Override
    protected int orderSpecifiedDay(int interval, int i, int chodId) {

        Statement stm = dbmanager.getStatement();
        try {
            // Unlike cancelling, there is no rule 2 bypass: only selected, enabled rows are
            // ordered.
            if (chodSymbol[i][1].equalsIgnoreCase("true")
                    && (chodSymbol[i][2].equalsIgnoreCase("enable"))) {
                LOGGER.info(getTerminalID() + " Stravnik jeste nema na nasledujici den.");

                // A non-positive chodId skips the insert but still recalculates prices.
                if (chodId > 0) {
                    List<SQLParam> params = new ArrayList<SQLParam>();
                    params.add(new SQLParam("Stravnik_Id", "" + getUser().getId(), "int"));
                    params.add(new SQLParam("Vydejna_Id", "" + getPlaceID(), "int"));
                    params.add(new SQLParam("Chod_Id", "" + chodId, "int"));

                    // User, place and chod id are bound as parameters; Datum is today + interval
                    // (interval 5 gives five days after today) and Kusu is 1. When the insert hits
                    // an existing key, ON DUPLICATE KEY UPDATE sets kusu to 1 on that row instead
                    // of failing.
                    dbmanager.doPreparedStatement(
                            "INSERT into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id," +
                                    "Kusu, CasObj, ZdrojObj_Id, DatumObj) VALUES " +
                                    "(?,0,?,DATE_ADD(CURDATE(), INTERVAL " + interval +
                                    " DAY),?,1,CURTIME(),4,CURDATE()) " +
                                    "ON DUPLICATE KEY UPDATE kusu=1", params);
                    params.clear();
                    params = null;
                }
                LOGGER.debug("Prepocitavam kusy");
                if (rewritePrices(interval)) {
                    return 1;
                }
                return -1;
            }
            return 1;
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                stm.close();
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Zjisteni ChodId
     *
     * @param symbol - represent for the order symbol
     * @param chod   - represent for the order chod
     * @return chodId, 0 kdyz chod neexistuje, -99 pri chybe SQL
     */
    private int getChodId(String symbol, int chod) {
        // Takes the first tchody row matching symbol and course number; callers treat 0 and -99
        // alike as no course.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery(
                    "SELECT * FROM tchody " + "WHERE SymbolTerminalu = '" + symbol + "' AND " +
                            "CisloChodu = " + chod);
            rs.beforeFirst();
            if (rs.next()) {
                return rs.getInt("chod_id");
            }
            return 0;
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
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
     * Method that refresh display for orders
     *
     * @param lastLine - represent for the last line of display
     */
    protected void refreshDisplayOrders(boolean lastLine) {
        // Draws the week grid for weekNumber: each weekday's offset is its Monday-based number
        // minus today's plus 7 * weekNumber, the same formula doAction uses, so the grid shows the
        // days the buttons act on.
        Calendar cal = Calendar.getInstance();
        int currentDayOfWeek =
                (cal.get(Calendar.DAY_OF_WEEK) == 1) ? 7 : cal.get(Calendar.DAY_OF_WEEK) - 1;
        // With weekends the seven days fill four lines and the credit joins Thursday on position
        // 8; without them Monday to Friday fill three lines with the credit after Wednesday, and
        // position 8 carries the user's name.
        if (gs.isWeekends()) {
            // "Po" + 5 characters + " Pa" + 5 characters + " " comes to exactly 16 characters.
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                    "Po" + composeDayOrders(1 - currentDayOfWeek + 7 * weekNumber) + " Pa" +
                            composeDayOrders(5 - currentDayOfWeek + 7 * weekNumber) + " "), 3);
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                    "Ut" + composeDayOrders(2 - currentDayOfWeek + 7 * weekNumber) + " So" +
                            composeDayOrders(6 - currentDayOfWeek + 7 * weekNumber) + " "), 6);
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                    "St" + composeDayOrders(3 - currentDayOfWeek + 7 * weekNumber) + " Ne" +
                            composeDayOrders(7 - currentDayOfWeek + 7 * weekNumber) + " "), 7);
            if (lastLine) {
                getDisplay()
                        .setEXPosition(StringConvertor.addWhiteSpacesTo16("Ct" + composeDayOrders(4 -
                                                currentDayOfWeek + 7 * weekNumber) + " " +
                                                StringConvertor
                                                        .addKredit("" + getCredit(getUser().getId())) +
                                                " Kc"),
                                8);
            }
        } else {
            // "Po " + 5 characters + "Ct " + 5 characters also makes 16.
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                    "Po " + composeDayOrders(1 - currentDayOfWeek + 7 * weekNumber) + "Ct " +
                            composeDayOrders(4 - currentDayOfWeek + 7 * weekNumber) + ""), 3);
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                    "Ut " + composeDayOrders(2 - currentDayOfWeek + 7 * weekNumber) + "Pa " +
                            composeDayOrders(5 - currentDayOfWeek + 7 * weekNumber) + ""), 6);
            getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                    "St " + composeDayOrders(3 - currentDayOfWeek + 7 * weekNumber) + "" +
                            StringConvertor.addKredit("" + getCredit(getUser().getId())) + " Kc"), 7);
            // lastLine is false when processMealButtons keeps position 8 for a message.
            if (lastLine) {
                getDisplay().setEXPosition(StringConvertor.addWhiteSpacesTo16(
                        StringConvertor.internationalToEnglish(getUser().getName())), 8);
            }
        }
    }

    /**
     * Test jestli ma stravnik objednan typ chodu na kterekoliv vydejne
     *
     * @param interval - represent for the test interval
     * @param symbol   - represent for the test symbol
     * @return pokud ma stravnik danny typ chodu objednan, tak true
     */
    protected boolean userHasTypeOrdered(int interval, String symbol) {
        // Compares course types (TypChodu), not symbols: the subquery takes the type of the first
        // tchody row with the symbol, and any valid (Platne >= 0) order with Kusu > 0 of that type
        // on the date, at any place, counts. An SQL error answers false.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery(
                    "SELECT CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu FROM " +
                            "tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
                            "WHERE stravnik_id=" + getUser().getId() + "" +
                            " AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval +
                            " DAY) AND Kusu > 0 AND Platne >= 0 AND " +
                            "TypChodu = (SELECT TypChodu FROM tchody WHERE SymbolTerminalu ='" +
                            symbol + "' LIMIT 1) " + "ORDER BY PoradiChodu, CisloChodu");
            rs.beforeFirst();
            return rs.next();
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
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
     * Test jestli ma stravnik vypnutou danou objednavku na teto vydejne
     *
     * @param interval - represent for the interval
     * @param symbol   - represent for the symbol
     * @return pokud je objednavka vypnuta, tak true, v ostatnich pripadech false
     */
    private boolean isForbidenOrder(int interval, String symbol) {
        // True when the user has a Kusu 0 entry for this symbol on the date at this place, the
        // same rows composeDayOrders draws as '*'. An SQL error answers false, which lets the
        // order proceed.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery(
                    "SELECT CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu FROM " +
                            "tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
                            "WHERE stravnik_id=" + getUser().getId() + "" +
                            " AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval +
                            " DAY) AND vydejna_id = " + getPlaceID()
                            + " AND Kusu = 0 AND Platne >= 0 AND SymbolTerminalu = '" + symbol +
                            "' " + "ORDER BY PoradiChodu, CisloChodu");
            rs.beforeFirst();
            return rs.next();

        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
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
     * Slozeni objednavek dne
     *
     * @param interval - represent for the interval
     * @return znaky objednavek jednotlivych chodu pro displej terminalu, null pri chybe SQL
     */
    protected String composeDayOrders(int interval) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        // One character per chodSymbol row; on SQL error the method returns null.
        char[] ret = new char[maxSymbols];
        //dodavam volne mista na displayi
        for (int i = 0; i < maxSymbols; i++) {
            // Enabled rows start as '0', standing for no order yet, and disabled rows stay blank.
            if (chodSymbol[i][2].equals("enable")) {
                ret[i] = '0';
            } else {
                ret[i] = ' ';
            }
        }
        // Only this place's valid orders (Platne >= 0) on the date are read.
        try {
            rs = stm.executeQuery(
                    "SELECT Kusu, CisloChodu, SymbolTerminalu, VybranySymbol, VydanoKusu, " +
                            "tobjednavky.chod_id FROM tobjednavky " +
                            "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
                            "WHERE stravnik_id=" + getUser().getId() + " " +
                            "AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) " +
                            "AND vydejna_id = " + getPlaceID() +
                            " AND Platne >= 0 ORDER BY PoradiChodu, CisloChodu");
            rs.beforeFirst();
            while (rs.next()) {
                for (int i = 0; i < maxSymbols; i++) {
                    // Missing fields are only logged, once per chodSymbol row, and the order row
                    // is still matched below.
                    if (StringUtils.isEmpty(rs.getString("SymbolTerminalu")) ||
                            StringUtils.isEmpty(rs.getString("VybranySymbol")) ||
                            StringUtils.isEmpty(rs.getString("CisloChodu"))) {
                        LOGGER.error(
                                "Nejsou vyplněny: SymbolTerminalu, VybranySymbol nebo CisloChodu pro chodId: " +
                                        rs.getString("chod_id"));
                    }

                    // Rows come ordered by PoradiChodu, CisloChodu, so a later row for the same
                    // symbol overwrites the character. '*' marks Kusu 0, the served symbol marks a
                    // served order, and otherwise the course number shows. With only "O" enabled
                    // and course 2 ordered, the day reads "  2  ". A missing symbol or number
                    // leaves the character as it is.
                    if (chodSymbol[i][0].equalsIgnoreCase(rs.getString("SymbolTerminalu"))) {
                        if (rs.getInt("Kusu") == 0) {
                            ret[i] = '*';
                        } else if (rs.getInt("VydanoKusu") > 0) {
                            if (!StringUtils.isEmpty(rs.getString("VybranySymbol"))) {
                                ret[i] = rs.getString("VybranySymbol").charAt(0);
                            }
                        } else if (!StringUtils.isEmpty(rs.getString("CisloChodu"))) {
                            ret[i] = rs.getString("CisloChodu").charAt(0);
                        }
                    }
                }
            }
            return new String(ret);
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return null;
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
     * Method that represent button on terminal
     *
     * @param lastButtonTouched - represent for the last touched button on the terminal
     */
    protected void decodeLastButtonTouched(String lastButtonTouched) {
        // Maps the two-character code to a button number and, for day buttons, to
        // requestedDayNumber and chodNumber: "01" to "06" become 1 to 6 (cancel), "0a" to "0e" 11
        // to 15 (course 1), "1a" to "1e" 21 to 25, "0f" 16 (next week) and "2a" to "2f" 31 to 36
        // (selection). An unknown code leaves every field as it was.
        if (lastButtonTouched.equalsIgnoreCase("00")) {
            setLastButtonTouched(0);
        }

        //odhlaseni v danem dni
        else if (lastButtonTouched.equalsIgnoreCase("01")) {
            setLastButtonTouched(1);
            requestedDayNumber = 1;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("02")) {
            setLastButtonTouched(2);
            requestedDayNumber = 2;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("03")) {
            setLastButtonTouched(3);
            requestedDayNumber = 3;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("04")) {
            setLastButtonTouched(4);
            requestedDayNumber = 4;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("05")) {
            setLastButtonTouched(5);
            requestedDayNumber = 5;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("06")) {
            // "06" acts only when weekends are on; otherwise the previous button number and day
            // are kept.
            if (gs.isWeekends()) {
                setLastButtonTouched(6);
                requestedDayNumber = 6;
                chodNumber = 1;
            }
        }
        //objednavka prvniho chodu v danem dni
        else if (lastButtonTouched.equalsIgnoreCase("0a")) {
            setLastButtonTouched(11);
            requestedDayNumber = 1;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0b")) {
            setLastButtonTouched(12);
            requestedDayNumber = 2;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0c")) {
            setLastButtonTouched(13);
            requestedDayNumber = 3;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0d")) {
            setLastButtonTouched(14);
            requestedDayNumber = 4;
            chodNumber = 1;
        } else if (lastButtonTouched.equalsIgnoreCase("0e")) {
            setLastButtonTouched(15);
            requestedDayNumber = 5;
            chodNumber = 1;
        }
        //prepnuti na dalsi tyden
        else if (lastButtonTouched.equalsIgnoreCase("0f")) {
            // Next week: with impliciteWeek below 10 the week alternates 0, 1; otherwise it runs 0
            // to 3 and wraps.
            setLastButtonTouched(16);
            weekNumber++;
            if (impliciteWeek < 10) {//hack pro implicitni tyden
                weekNumber = weekNumber % 2;
            } else {
                weekNumber = weekNumber % 4;
            }
        }

        //objednavka druheho chodu v danem dni
        else if (lastButtonTouched.equalsIgnoreCase("1a")) {
            // Day 1, and chodNumber is 2 when this branch finishes.
            requestedDayNumber = 1;
            if (chodNumber > 1 && getLastButtonTouched() == 21 && chodNumber < getMaxChodNumber() &&
                    existsCenikByNumber(chodNumber + 1)) {
                chodNumber++;
            } else {
                chodNumber = 2;
            }
            chodNumber = 2;
            setLastButtonTouched(21);
        } else if (lastButtonTouched.equalsIgnoreCase("1b")) {
            requestedDayNumber = 2;
            if (chodNumber > 1 && getLastButtonTouched() == 22 && chodNumber < getMaxChodNumber() &&
                    existsCenikByNumber(chodNumber + 1)) {
                chodNumber++;
            } else {
                chodNumber = 2;
            }
            chodNumber = 2;
            setLastButtonTouched(22);
        } else if (lastButtonTouched.equalsIgnoreCase("1c")) {
            requestedDayNumber = 3;
            if (chodNumber > 1 && getLastButtonTouched() == 23 && chodNumber < getMaxChodNumber() &&
                    existsCenikByNumber(chodNumber + 1)) {
                chodNumber++;
            } else {
                chodNumber = 2;
            }
            chodNumber = 2;
            setLastButtonTouched(23);
        } else if (lastButtonTouched.equalsIgnoreCase("1d")) {
            requestedDayNumber = 4;
            if (chodNumber > 1 && getLastButtonTouched() == 24 && chodNumber < getMaxChodNumber() &&
                    existsCenikByNumber(chodNumber + 1)) {
                chodNumber++;
            } else {
                chodNumber = 2;
            }
            chodNumber = 2;
            setLastButtonTouched(24);
        } else if (lastButtonTouched.equalsIgnoreCase("1e")) {
            requestedDayNumber = 5;
            if (chodNumber > 1 && getLastButtonTouched() == 25 && chodNumber < getMaxChodNumber() &&
                    existsCenikByNumber(chodNumber + 1)) {
                chodNumber++;
            } else {
                chodNumber = 2;
            }
            chodNumber = 2;
            setLastButtonTouched(25);
        } else if (lastButtonTouched.equalsIgnoreCase("1f")) {
            setLastButtonTouched(26);
        }

        //vyber chodu
        else if (lastButtonTouched.equalsIgnoreCase("2a")) {
            // Selection buttons rewrite column 1 of chodSymbol through init, which forces every
            // row under special rule 8; the name goes to tempDisplayText for position 8.
            setLastButtonTouched(31);
            init("true", "true", "true", "true", "true");
            setTempDisplayText("Vse");
        } else if (lastButtonTouched.equalsIgnoreCase("2b")) {
            setLastButtonTouched(32);
            init("true", "false", "false", "false", "false");
            setTempDisplayText("Snidane");
        } else if (lastButtonTouched.equalsIgnoreCase("2c")) {
            setLastButtonTouched(33);
            init("false", "false", "true", "false", "false");
            setTempDisplayText("Obedy");
        } else if (lastButtonTouched.equalsIgnoreCase("2d")) {
            setLastButtonTouched(34);
            init("false", "false", "false", "false", "true");
            setTempDisplayText("Vecere");
        }

        //opakovane stisknuti prepina mezi svacinami a zakusky
        else if (lastButtonTouched.equalsIgnoreCase("2e")) {

            // Consecutive presses alternate: the first selects Sd ("Svaciny"), the next So
            // ("Zakusky"), then Sd again. Any other button in between makes the next "2e" start at
            // Sd.
            if (getLastButtonTouched() == 35 && numberOfButtonTouched == 1) {
                init("false", "false", "false", "true", "false");
                setTempDisplayText("Zakusky");
                numberOfButtonTouched = 0;
            } else {
                init("false", "true", "false", "false", "false");
                setTempDisplayText("Svaciny");
                numberOfButtonTouched = 1;
            }
            // Stored after the test above so the test sees the previous button.
            setLastButtonTouched(35);
        } else if (lastButtonTouched.equalsIgnoreCase("2f")) {
            setLastButtonTouched(36);
        }
    }

    /**
     * Method that set display for the last line with requested text
     *
     * @param text - represent for the requested display text
     */
    protected void setDisplayLastLine(String text) {
        // Messages and the week label share position 8, so whichever is written last is shown.
        getDisplay().setEXPosition(
                StringConvertor.internationalToEnglish(StringConvertor.addWhiteSpacesTo16(text)), 8);
        LOGGER.debug("*Display* dpos:8 " + getTempDisplayText());
    }

    /**
     * Produces the same output as setDisplayLastLine; a separate name for the week label.
     */
    protected void setDisplayWeekLine(String text) {
        getDisplay().setEXPosition(
                StringConvertor.internationalToEnglish(StringConvertor.addWhiteSpacesTo16(text)), 8);
        LOGGER.debug("*Display* dpos:8 " + getTempDisplayText());
    }

    /**
     * Get information for Terminal name
     *
     * @return the terminal name
     */
    public String getTerminalName() {
        return terminalName;
    }

    /**
     * Upper bound on course numbers for the second-course buttons; subclasses can override it.
     */
    protected int getMaxChodNumber() {
        return 8;
    }


}
