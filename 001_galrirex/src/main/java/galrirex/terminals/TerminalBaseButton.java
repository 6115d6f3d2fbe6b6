/*
 * Maps a pressed terminal button to a meal and then checks whether the current user may order it.
 * getMealOnButton reads the button stored by setLastButtonTouched and, on a match, stores the meal
 * id, segment and temporary display text that later steps read. The price and credit methods add
 * up per-unit prices from the select DAO. The other methods each run one JDBC query against the
 * order, menu or ban tables for the day that lies interval days from today. Each query method
 * takes its own Statement from dbmanager, closes it with its result set in finally, and turns
 * SQLException into a sentinel return value instead of throwing.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Calendar;

import galrirex.util.StringConvertor;

public abstract class TerminalBaseButton extends TerminalBase implements TerminalCommonInterface {

    /**
     * Starts at 0 and is reset to 0 when the pressed button has no meal, so 0 stands for no meal
     * selected.
     */
    private int mealId = 0;
    /**
     * Button number that getMealOnButton uses as its lookup key, so it must be set before that
     * call.
     */
    private int lastButtonTouched;

    protected void setMealId(int meal) {
        mealId = meal;
    }

    protected int getMealId() {
        return mealId;
    }

    public int getLastButtonTouched() {
        return lastButtonTouched;
    }

    protected void setLastButtonTouched(int lbt) {
        this.lastButtonTouched = lbt;
    }

    /**
     * Returns the placeholder "000.00" when no user is logged in. Otherwise "###.##" rounds to at
     * most two decimals and drops trailing zeros, using the default locale's separator: a sum of
     * 12.50 prints as "12.5" and 12.00 as "12".
     */
    protected String sumMealPriceString(int numberOfMeals, int interval, int meal) {
        if (getUser() == null) {
            return "000.00";
        }
        DecimalFormat myFormatter = new DecimalFormat("###.##");
        return myFormatter.format(sumMealPrice(numberOfMeals, interval, meal));
    }

    /**
     * Calls getMealPrice once for each index from 0 to numberOfMeals-1 and passes the index as the
     * last argument, so each unit can be priced separately. A count of zero or less gives 0. A
     * user must be logged in.
     */
    protected double sumMealPrice(int numberOfMeals, int interval, int meal) {
        double mealPrice = 0;
        for (int i = 0; i < numberOfMeals; i++) {
            mealPrice = mealPrice + getMealPrice(meal, getUser().getId(), interval, i);
        }
        return mealPrice;
    }

    /**
     * The last parameter receives the unit index from sumMealPrice, not a count. Calendar.add
     * moves the current time by interval days and carries across month and year ends, so interval
     * 1 means the same time tomorrow.
     */
    protected double getMealPrice(int cid, int idStravnik, int interval, int numberOfMeals) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, interval);
        return getSelectDao().getMealPriceByChod(calendar.getTime(), idStravnik, cid, numberOfMeals);
    }

    /**
     * Returns 1 when the user's credit reaches the required amount and -3 otherwise. A user must
     * be logged in.
     */
    protected int checkCredit(int numberOfMeals, int interval, int meal) {
        double mealPrice;
        if (getUser().isKontrolovatKredit()) {
            mealPrice = sumMealPrice(numberOfMeals, interval, meal);
        } else {
            try {
                mealPrice = sumMealPrice(numberOfMeals, interval, meal) + getUser().getMaxKredit();
            } catch (Exception e) {
                // If reading the limit throws, the amount becomes -100000, so any credit at or
                // above that passes.
                mealPrice = -100000;
                LOGGER.error(getTerminalID() + "Nepodarilo se zjistit limit kreditu pro konkretniho stravnika, nastaven na 100000");
            }
        }
        // The comparison uses >=, so a credit exactly equal to the amount is enough.
        if (getCredit(getUser().getId()) >= mealPrice) {
            return 1;
        } else {
            LOGGER.info(getTerminalID() + " Uzivatel UsrID: " + getUser().getId() + "nema dostatek kreditu na objednani tohoto jidla ChID:" + meal);
            return -3;
        }
    }

    /**
     * Najde jidlo na klavese tlacitka
     * @return <ul>
     *                  <li>1 - pokud je jidlo nalezeno </li>
     *                  <li>-1 pri chybe, nebo pokud jidlo neni nalezeno</li>
     *         </ul>
     */
    protected int getMealOnButton() {
        return getMealOnButtonByTerminal(getLastButtonTouched(), getTerminalID());
    }

    /**
     * Only the first matching row is used. The Statement comes fresh from dbmanager and belongs to
     * this method, which closes it in finally.
     */
    private int getMealOnButtonByTerminal(int buttonId, int terminalId) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            stm.execute("SET NAMES 'utf8'");
            rs = stm.executeQuery("SELECT *, tchody.ChodTxt, tchody.CisloChodu, tchody.Chod_Id FROM rtr_buttons, tchody WHERE terminal_id =" + terminalId + " AND button =" + buttonId + " AND rtr_buttons.meal_id = tchody.chod_id ");
            rs.beforeFirst();
            if (rs.next()) {
                setMealId(rs.getInt("meal_id"));
                setSegment(rs.getByte("CisloChodu"));
                setTempDisplayText(StringConvertor.latin1ToUTF(rs.getString("ChodTxt")));
                return 1;
            } else {
                LOGGER.warn(getTerminalID() + " Neni nadefinovane zadne jidlo na tlacitku " + getLastButtonTouched());
                getDisplay().nullDisplay();
                setSegment((byte) 0);
                setMealId(0);
                setTempDisplayText("Špatné tlačítko");
                return -1;
            }
        } catch (SQLException e) {
            // On SQLException the method returns -1 but leaves mealId, segment and display text as
            // they were.
            LOGGER.error(getTerminalID() + "Chyba pri parovani tlacitka s jidlem");
            return -1;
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
     * Zjisti, jestli je uzivateli povolen konkretni typ jidla
     * @param meal
     * @return  true - uzivateli je dany typ jidla zakazany <br/>
     *          false -uzivateli dany typ jidla povolen
     */
    protected boolean isMealForUserForbidden(int meal) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();

        String sql;
        try {
            // Any row in tzasji for this user and meal means the meal is forbidden. An SQL error
            // returns false, the same answer as allowed.
            sql = "select * from tzasji WHERE Stravnik_Id = " + getUser().getId() + " AND chod_id = " + meal + "";
            rs = stm.executeQuery(sql);
            sql = null;

            if (rs.next()) {
                return true;
            } else {
                LOGGER.debug(getTerminalID() + " Stravnik nema chod " + meal + " zakazany");
                return false;
            }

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
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }

    /**
     * Zjisti, jestli uz uzivatel nema objednavku konkretniho typu
     * @param interval
     * @param meal
     * @return  true - uzivatel uz ma objednavku daneho typu<br/>
     *          false - uzivatel zatim nema objednavku daneho typu
     */
    protected boolean hasUserTypeOrdered(int interval, int meal) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        String sql;
        try {
            // Matches orders on the target day whose meal has the same SymbolTerminalu as the
            // given meal, so an order for any meal with that symbol counts. Rows with platne below
            // 0 are ignored. If the meal has no tchody row, the subquery gives NULL, the
            // comparison never holds, and the result is false.
            sql = "select * from tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id=tchody.chod_id WHERE Stravnik_Id = "
                    + getUser().getId() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND tchody.SymbolTerminalu = (SELECT SymbolTerminalu FROM tchody WHERE chod_id = " + meal + " LIMIT 1) AND platne >= 0";
            rs = stm.executeQuery(sql);
            sql = null;

            if (rs.next()) {
                return true;
            } else {
                LOGGER.debug(getTerminalID() + " Stravnik jeste nema tento typ objednavky");
                return false;
            }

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
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }

    /**
     * Zjisti, jestli uz uzivatel nema nejakou objednavku
     * @param interval
     * @return  true - uzivatel uz ma nejakou objednavku na zadani den<br/>
     *          false - uzivatel zatim nema nic</br/>
     */
    protected boolean hasUserAnyOrdered(int interval) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        String sql;
        try {
            // Checks every serving place, since there is no Vydejna_Id condition, and only valid
            // orders (platne >= 0) on the target day count. An SQL error returns false.
            sql = "select * from tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id=tchody.chod_id WHERE Stravnik_Id = "
                    + getUser().getId() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND platne >= 0";
            rs = stm.executeQuery(sql);

            if (rs.next()) {
                return true;
            } else {
                LOGGER.debug(getTerminalID() + " Stravnik jeste nema tento typ objednavky");
                return false;
            }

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
            rs = null;
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
    }

    /**
     * Returns jidel_max for this meal at this place on the target day. It returns 0 when there is
     * no menu row, or when the column is SQL NULL because getInt maps NULL to 0, and -99 on an SQL
     * error. Callers must tell 0 and -99 apart from a real limit.
     */
    protected int getMaxMesses(int interval, int meal) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("select jidel_max from jidlo LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id WHERE Id_misto = " + getPlaceID() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND cid = " + meal);
            if (rs.next()) {
                return rs.getInt("jidel_max");
            } else {
                LOGGER.warn(getTerminalID() + " Nezjisten maximalni pocet jidel");
                return 0;
            }

        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;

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
     * <strong>-99 - SQLException</strong><br/>
     * <strong>-1 - uzivatel nema objednavku</strong><br/>
     * Objednavka_Id - objednavka ma jeste nevydane kusy<br/>
     * -Objednavka_Id - vsechny kusy objednavky jsou vydane
     */
    protected int hasUserSpecifiedOrdered(int interval, int meal) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Limited to this place and the target day. When meal is 0 or negative, the chod_id
            // condition is left out and an order for any meal matches. Only the first returned row
            // is examined: with Objednavka_Id 57, Kusu 2 and VydanoKusu 1 the result is 57, and
            // with VydanoKusu 2 it is -57.
            String sql = "select * from tobjednavky WHERE Stravnik_Id = " + getUser().getId() + " AND Vydejna_Id = " + getPlaceID() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND platne >= 0";
            if (meal > 0) {
                sql += " AND chod_id = " + meal;
            }
            rs = stm.executeQuery(sql);
            sql = null;

            if (rs.next()) {
                if (rs.getInt("Kusu") > rs.getInt("VydanoKusu")) {
                    return rs.getInt("Objednavka_Id");
                } else {
                    return -rs.getInt("Objednavka_Id");
                }
            } else {
                LOGGER.info(getTerminalID() + " Stravnik StrId:" + getUser().getId() + " nema objednavku na vydejne VydId:" + getPlaceID() + " " + interval + " dni dopredu");
                return -1; //uzivatel nema objednavku
            }
        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;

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

    protected int getOrderedMessesCount(int interval, int meal) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Sums Kusu over valid orders at this place on the target day, for the meal itself or
            // any meal in the same SkupChodu_id group. With no matching orders SUM still returns
            // one row holding NULL, which getInt reads as 0. An SQL error returns -99.
            rs = stm.executeQuery("SELECT SUM(Kusu) as ks FROM tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE (tobjednavky.Chod_Id=" + meal + " OR tchody.SkupChodu_id = (SELECT SkupChodu_id from tchody where chod_id = " + meal + ")) AND Datum=DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND platne >= 0 AND tobjednavky.vydejna_Id = " + getPlaceID());
            if (rs.next()) {
                return rs.getInt("ks");
            } else {
                LOGGER.warn(getTerminalID() + " Nezjisten pocet objednanych jidel");
                return 0;
            }

        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;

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
     *
     * @param interval
     * @param meal
     * @param checkVisibility
     * @return
     * <u>
     * <strong>Navratove hodnoty:</strong></br>
     * <ul>
     *  <li>1 - vse je OK</li>
     *  <li>-1 - neni nalezen jidelnicek</li>
     *  <li>-99 - Chyba pri komunikaci s MySQL, vyjimka: SQLException</li>
     * </ul>
     */
    protected int isSpecifiedJidelnicek(int interval, int meal, boolean checkVisibility) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Requires an approved menu row (schvaleno = 1) for the meal at this place on the
            // target day. With checkVisibility the row must also have ZobrazitChod=1, so a hidden
            // meal is reported as -1, not found.
            String sql = "select * from jidlo LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id WHERE Id_misto = " + getPlaceID() + " AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND schvaleno = 1 AND cid = " + meal;
            if (checkVisibility) {
                sql += " AND ZobrazitChod=1 ";
            }
            rs = stm.executeQuery(sql);

            if (!rs.next()) {
                LOGGER.error(getTerminalID() + " Neni vypsan jidelnicek a je zapnuta jeho kontrola");
                return -1;
            }
            return 1;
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
}
