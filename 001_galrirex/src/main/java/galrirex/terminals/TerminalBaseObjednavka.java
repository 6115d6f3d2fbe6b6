package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import galrirex.comm.OrderLimit;
import galrirex.database.SQLParam;
import galrirex.termutils.Relation;

/**
 * Abstract base for ordering terminals. It keeps the chip read by the external reader, and it
 * looks up limits and meal relations in the database. It also places and cancels orders and checks
 * price-list entries. Each database method takes its own Statement from dbmanager and closes it in
 * finally, swallowing close errors so they never replace the method's return value.
 */
public abstract class TerminalBaseObjednavka extends TerminalBaseButton implements TerminalCommonInterface {

    /**
     * Odeslaný příkaz pro zapnutí
     */
    public static final String TRUE = "true";
    /**
     * Odeslaný příkaz pro vypnutí
     */
    public static final String FALSE = "false";
    /**
     * Odeslaný příkaz pro povolení
     */
    public static final String ENABLED = "enable";
    /**
     * Odeslaný příkaz pro zakázání
     */
    public static final String DISABLED = "disable";
    /**
     * Null until the first call to setChipReadedForObjednavkaTerminal.
     */
    private String chipReadedForObjednavkaTerminal;

    /**
     * Nastaví identifikátor čipu ze čtečky.
     *
     * @param chip sériové číslo čipu nebo kartičky v externí čtecce
     */
    protected void setChipReadedForObjednavkaTerminal(final String chip) {
        chipReadedForObjednavkaTerminal = null;
        chipReadedForObjednavkaTerminal = chip;
    }

    /**
     * Získá identifikátor čipu ze čtečky.
     *
     * @return Sériové číslo čipu nebo kartičky v externí čtecce.
     */
    protected String getChipReadedForObjednavkaTerminal() {
        return chipReadedForObjednavkaTerminal;
    }

    /**
     * Počet opakovaných stisků téhož tlačítka.
     */
    private int numberOfButtonTouched;

    protected void incrementNumberOfButtonTouched() {
        numberOfButtonTouched++;
    }

    protected void setNumberOfButtonTouched(int num) {
        numberOfButtonTouched = num;
    }

    public int getNumberOfButtonTouched() {
        return numberOfButtonTouched;
    }

    /**
     * Dispečink chybových kódů zodpovědných za extended check.
     *
     * @param echk obecný návratový kód metody extended check.
     */
    protected final void extendedCheckFailed(final int echk) {
        // Only 0 is reported as chip not found, and only that case clears display position 3. Any
        // other code is reported as a wrong command. Both cases beep with 'F' and end with the
        // same display flag.
        if (echk == 0) {
            getDisplay().nullDisplayPosition(3);
            setMealBeep(BEEP_LONG);
            setTempDisplayText("Čip nenalezen");
        } else {
            setMealBeep(BEEP_LONG);
            setTempDisplayText("Chybný povel");
        }
        setInformationDisplayNM(true);
    }

    /**
     * Vrátí limity pro objednání a rušení jídel.
     *
     * @param meal Pořadové číslo objednávaného chodu.
     * @param placeId Identifikátor výdejny, jejíž limity se kontrolují.
     * @param interval Interval (0, 1..x) expresovaný jako počet dnů. Datum je určen jako aktuální datum +
     * interval. Interval 0 implikuje dnešní den, 2 pozítřek atd.
     * @return Limit platný pro daný interval, nebo null, pokud nebyl nalezen nebo nastala chyba.
     */
    protected OrderLimit getLimit(final int meal, final int placeId, final int interval) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // The target date is today plus interval days, e.g. interval 2 means the day after
            // tomorrow. The template must cover that date inclusively through platiOd and platiDo.
            // Category 0 matches every user category. Of all matches, only the one with the
            // highest Priority is returned.
            rs = stm.executeQuery("SELECT *, TIME(objednatdo) as objednatDo, TIME(zrusitdo) as zrusitDo"
                    + " FROM  rtr_sablony"
                    + " WHERE rtr_sablony.variant =" + meal + " "
                    + "AND  id_misto = " + placeId + " "
                    + "and (id_kategorie = 0 or id_kategorie = " + getUser().getKategorie() + ") "
                    + "AND platiOd <= DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND platiDo >= DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "ORDER BY Priority DESC "
                    + "LIMIT 1");
            // Moves the cursor to before the first row, so the following next() reads the single
            // selected row.
            rs.beforeFirst();
            if (rs.next()) {
                return new OrderLimit(rs.getInt("daysObjednat"),
                        rs.getInt("daysZrusit"), rs.getTime("objednatDo"),
                        rs.getTime("zrusitDo"),
                        rs.getBoolean("absolutelimitobjednat"),
                        rs.getBoolean("absolutelimitzrusit"));
            } else {
                LOGGER.error("Nebyl nalezen limit");
                return null;
            }
        } catch (final SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
            return null;
        } catch (NullPointerException ex) {
            LOGGER.error("Limit nelze zjistit, chybi uzivatel nebo spojeni s databazi.", ex);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Vloží nebo aktualizuje objednávku.
     *
     * @param interval Interval (0, 1..x) expresovaný jako počet dnů. Datum je určen jako aktuální datum +
     * interval. Interval 0 implikuje dnešní den, 2 pozítřek atd.
     * @param mealid Číslo chodu v číselníku tchody.
     * @param messes Počet porcí.
     * @return 1, pokud je vložená nebo aktializovaná objednávka, jinak vrací -99 při SQL chybě nebo -1 jinak.
     */
    protected int orderSpecifiedDay(final int interval, final int mealid, final int messes) {
        Statement stm = dbmanager.getStatement();
        try {
            // The return value is treated as the existing order's Objednavka_Id when above 1, and
            // -1 means no order exists. Any other value (0, 1 or another negative) ends with -1
            // and changes nothing.
            final int hasUserSpecifiedOrdered = hasUserSpecifiedOrdered(interval, mealid);

            if (hasUserSpecifiedOrdered > 1) {
                LOGGER.info(getTerminalID() + " *Obj* Existuje objednavka StrID: " + getUser().getId() + " " + interval + " dni dopredu ChdId:" + mealid + " objednavam +" + messes + "ks");
                // Adds to the existing quantity, e.g. Kusu 2 plus messes 1 gives 3. The join with
                // tchody limits the update to orders whose Chod_Id exists there.
                stm.executeUpdate("UPDATE tobjednavky, tchody SET Kusu=Kusu+" + messes + " WHERE tchody.Chod_Id = tobjednavky.Chod_Id  AND Objednavka_Id=" + hasUserSpecifiedOrdered);
                // Prices for the day are rewritten after every change. When this fails the method
                // returns -1, even though the quantity change is already applied.
                if (!rewritePrices(interval)) {
                    return -1;
                }
                return 1;
            } else if (hasUserSpecifiedOrdered == -1) {
                LOGGER.info(getTerminalID() + " *Obj* Neexistuje objednavka StrID: " + getUser().getId() + " " + interval + " dni dopredu ChdId:" + mealid + " objednavam " + messes + "ks");
                List<SQLParam> params = new ArrayList<>();
                params.add(new SQLParam("Stravnik_Id", "" + getUser().getId(), "int"));
                params.add(new SQLParam("Vydejna_Id", "" + this.getPlaceID(), "int"));
                params.add(new SQLParam("Chod_Id", "" + mealid, "int"));
                params.add(new SQLParam("Kusu", "" + messes, "int"));
                params.add(new SQLParam("VlastChodu_Id", "" + getUser().getVlastnostChodu(), "int"));
                // The placeholders bind in list order: Stravnik_Id, Vydejna_Id, Chod_Id, Kusu,
                // VlastChodu_Id. Jidelna_Id is always 0 and ZdrojObj_Id is always 4. The order
                // date and time are taken from the database clock.
                dbmanager.doPreparedStatement("INSERT into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, ZdrojObj_Id, DatumObj, VlastChodu_Id) VALUES (?,0,?,DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY),?, ?, CURTIME(), 4, CURDATE(), ?)", params);
                params.clear();
                if (!rewritePrices(interval)) {
                    return -1;
                }
                return 1;
            } else {
                return -1;
            }
        } catch (final SQLException ex) {
            // -99 separates SQL failures from the -1 logical failures.
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Zruší objednávku.
     *
     * @param interval Interval (0, 1..x) expresovaný jako počet dnů. Datum je určen jako aktuální datum +
     * interval. Interval 0 implikuje dnešní den, 2 pozítřek atd.
     * @param mealid Číslo chodu v číselníku tchody.
     * @param messes Počet porcí, které se zruší.
     * @return 1, pokud byla objednávka zrušena, jinak vrací -99 při SQL chybě nebo -1 jinak.
     */
    protected int cancelSpecifiedDay(final int interval, final int mealid, final int messes) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            final int hasUserSpecifiedOrdered = hasUserSpecifiedOrdered(interval, mealid);
            // Only an existing order (an id above 1) can be cancelled. Otherwise nothing is
            // changed.
            if (hasUserSpecifiedOrdered <= 1) {
                return -1;
            }
            LOGGER.info(getTerminalID() + " *Rus* Existuje objednavka StrID: " + getUser().getId() + " " + interval + " dni dopredu ChdId:" + mealid + " rusim -" + messes + "ks");
            rs = stm.executeQuery("SELECT * FROM tobjednavky WHERE Objednavka_Id = " + hasUserSpecifiedOrdered);
            rs.beforeFirst();
            if (rs.next() == true) {
                // A partial cancel decrements the quantity, e.g. Kusu 3 minus messes 1 gives 2.
                // When messes equals or exceeds Kusu (e.g. 2 of 2, or 5 of 2), the whole row is
                // deleted instead, so the quantity never goes to zero or below.
                if (rs.getInt("Kusu") > messes) {
                    stm.executeUpdate("UPDATE tobjednavky, tchody SET Kusu=Kusu-" + messes + " WHERE tchody.Chod_Id = tobjednavky.Chod_Id  AND Objednavka_Id=" + hasUserSpecifiedOrdered);
                    // After a decrement, prices are rewritten only when donations are in use.
                    // After a delete they are always rewritten.
                    if (gs.isUseDonation()) {
                        if (!rewritePrices(interval)) {
                            return -1;
                        }
                    }
                } else {
                    // Also filters on the current user, so only that user's row with this id is
                    // deleted.
                    stm.executeUpdate("DELETE FROM tobjednavky WHERE Stravnik_Id =" + getUser().getId() + " AND Objednavka_id = " + hasUserSpecifiedOrdered);
                    if (!rewritePrices(interval)) {
                        return -1;
                    }
                }
                return 1;
            } else {
                return -1;
            }

        } catch (final SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (final SQLException | NullPointerException e) {
            }
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (final SQLException | NullPointerException e) {
            }
        }
    }

    /**
     * Načte relace (závislosti) chodů spolu s počty objednaných porcí hlavního a závislého chodu.
     *
     * @param meal Pořadové číslo objednávaného chodu.
     * @param placeId Výdejna, pro kterou se kontrolují vztahy chodů.
     * @param interval Interval (0, 1..x) expresovaný jako počet dnů. Datum je určen jako dnešní datum +
     * interval. Interval 0 implikuje dnešní den, 2 pozítřek atd.
     * @return Relace (prázdný seznam, pokud nejsou definovány), null při SQL chybě.
     */
    protected List<Relation> getMealRelations(final int meal, final int placeId, final int interval) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Each subquery sums this user's valid (platne >= 0) portions of the main or the
            // dependent meal for the target date at this place. When there are no rows, the sum is
            // SQL NULL, which getInt reads as 0. Unlike getLimit, there is no category filter, all
            // matching templates are returned, and they are sorted by ascending Priority.
            rs = stm.executeQuery("SELECT hlavni_chod_id,"
                    + " zavisly_chod_id,"
                    + "automat,chody_cnt, "
                    + " (SELECT SUM(kusu) FROM tobjednavky where vydejna_id = " + placeId + " "
                    + "AND chod_id = rtr_relace.hlavni_chod_id "
                    + "AND stravnik_id = " + getUser().getId() + "  "
                    + "AND platne >= 0 "
                    + "AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "GROUP BY stravnik_id) as pocetHlavni,  "
                    + "(SELECT SUM(kusu) FROM tobjednavky where vydejna_id = " + placeId + " "
                    + "AND chod_id =  rtr_relace.zavisly_chod_id "
                    + "AND stravnik_id = " + getUser().getId() + " "
                    + "AND datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND platne >= 0  "
                    + "GROUP BY stravnik_id) as pocetZavisly"
                    + " FROM  rtr_sablony, rtr_relace WHERE rtr_sablony.relace_id=rtr_relace.relace_id  "
                    + "AND rtr_sablony.variant =" + meal + " "
                    + "AND  id_misto = " + placeId + " "
                    + "AND platiOd <= DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND platiDo >= DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "GROUP BY rtr_sablony.id, "
                    + "hlavni_chod_id, zavisly_chod_id, "
                    + " rtr_relace.relace_id "
                    + "ORDER BY Priority");
            List<Relation> resultList = new ArrayList<>();
            rs.beforeFirst();
            while (rs.next()) {
                resultList.add(new Relation(rs.getInt("hlavni_chod_id"),
                        rs.getInt("zavisly_chod_id"), rs.getBoolean("automat"),
                        rs.getInt("chody_cnt"), rs.getInt("pocetHlavni"),
                        rs.getInt("pocetZavisly")));
            }
            // Returns an empty list when no relation is defined. Null is returned only on an SQL
            // error.
            return resultList;
        } catch (final SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (final SQLException e) {
            }
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (final SQLException e) {
            }
        }
    }
    /**
     * Zakázaný symbol
     */
    protected static final char ZAKAZANY_SYMBOL = '*';

    /**
     * Zjistí, zda existuje e záznam v ceníku pro dané jídlo
     * @param symbol symbol jídla zkoumaného
     * @return true pokud existuje, jnak false
     */
    protected boolean existsCenik(final String symbol) {
        // Without a logged-in user the method returns false before touching the database.
        if (getUser() == null) {
            LOGGER.debug("Není možné zjistit existenci ceníku, protože není přihlášen uživatel.");
            return false;
        }
        ResultSet rs = null;
        PreparedStatement pstm = null;
        Statement stm = dbmanager.getStatement();
        try {
            // symbol se předává jako parametr, aby nemohl změnit dotaz
            pstm = stm.getConnection().prepareStatement("SELECT count(*) as pocet "
                    + "FROM tcenik JOIN tchody ON tchody.chod_id = tcenik.chod_id "
                    + "WHERE tcenik.kategorie_id = " + getUser().getKategorie() + " "
                    + "AND ((tcenik.platnostcenydo >= CURDATE()) OR (tcenik.platnostcenydo IS NULL)) "
                    + "AND SymbolTerminalu = ? ");
            pstm.setString(1, symbol);
            rs = pstm.executeQuery();
            if (rs.next()) {
                return rs.getInt("pocet") > 0;
            }
            return false;
        } catch (final SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (final SQLException e) {
            }
            try {
                if (pstm != null) {
                    pstm.close();
                }
            } catch (final SQLException e) {
            }
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (final SQLException e) {
            }
        }
    }

    /**
     * Zjistí, zda existuje e záznam v ceníku pro dané jídlo
     * @param number číslo jídla zkoumaného
     * @return true pokud existuje, jnak false
     */
    protected boolean existsCenikByNumber(final int number) {
        // Same check as existsCenik, but it matches the meal by CisloChodu instead of
        // SymbolTerminalu.
        if (getUser() == null) {
            LOGGER.debug("Není možné zjistit existenci ceníku, protože není přihlášen uživatel.");
            return false;
        }
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("SELECT count(*) as pocet "
                    + "FROM tcenik JOIN tchody ON tchody.chod_id = tcenik.chod_id "
                    + "WHERE tcenik.kategorie_id = " + getUser().getKategorie() + " "
                    + "AND ((tcenik.platnostcenydo >= CURDATE()) OR (tcenik.platnostcenydo IS NULL)) "
                    + "AND CisloChodu = " + number);
            if (rs.next()) {
                return rs.getInt("pocet") > 0;
            }
            return false;
        } catch (final SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (final SQLException e) {
            }
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (final SQLException e) {
            }
        }

    }
}
