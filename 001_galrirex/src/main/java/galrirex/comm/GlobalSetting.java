/*
 * Reads six on/off program flags once, in the constructor, from row id 1 of rtr_settings and
 * exposes them through read-only getters. The DBManager constructor runs the query, hands the
 * current row to load, and closes the result set and statement itself. A missing row or an SQL
 * error leaves flags at false. The protected constructor and load stay open to subclasses.
 */
package galrirex.comm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import galrirex.database.DBManager;

/**
 * Globalni nastaveni programu z tabulky rtr_settings (radek id 1). Chybi-li radek, je vse vypnuto.
 */
public class GlobalSetting {

    private static final Logger LOGGER = Logger.getLogger(GlobalSetting.class);

    private boolean weekends;
    private boolean watchTerminals;
    private boolean runMesses;
    private boolean useDonation;
    private boolean checkJidelnicek;
    private boolean useRelations;

    /**
     * Leaves every flag at its default false and touches no database.
     */
    protected GlobalSetting() {
    }

    public GlobalSetting(DBManager db) {
        Statement stm = db.getStatement();
        ResultSet rs = null;
        try {
            rs = stm.executeQuery("SELECT * FROM rtr_settings WHERE id = 1");
            if (rs.next()) {
                load(rs);
            } else {
                LOGGER.warn("V rtr_settings neni radek id 1, vsechna nastaveni jsou vypnuta");
            }
        } catch (SQLException ex) {
            LOGGER.error("Nepodarilo se nacist globalni nastaveni", ex);
        } finally {
            // The result set is closed before the statement. Any exception while closing is
            // swallowed, so it never replaces an error already logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                stm.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Precte priznaky z aktualniho radku rtr_settings.
     */
    protected void load(ResultSet rs) throws SQLException {
        // Columns are read in this order, so if a later column is missing the SQLException leaves
        // the earlier flags already set. Under JDBC getBoolean, a NULL column reads as false.
        weekends = rs.getBoolean("weekends");
        watchTerminals = rs.getBoolean("watchTerminals");
        runMesses = rs.getBoolean("runMesses");
        useDonation = rs.getBoolean("useDonation");
        checkJidelnicek = rs.getBoolean("checkJidelnicek");
        useRelations = rs.getBoolean("useRelations");
    }

    public boolean isWeekends() {
        return weekends;
    }

    public boolean isWatchTerminals() {
        return watchTerminals;
    }

    public boolean isRunMesses() {
        return runMesses;
    }

    public boolean isUseDonation() {
        return useDonation;
    }

    public boolean isCheckJidelnicek() {
        return checkJidelnicek;
    }

    public boolean isUseRelations() {
        return useRelations;
    }
}
