/*
 * Keeps application-wide flags read from the settings table and extends the base loader with this
 * application's columns. init runs the query and load copies the row into the fields. Each
 * repeated init overwrites every field from the row, so values change in place while readers keep
 * the same instance.
 */
package cz.tortalin.zw.icant.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

import galrirex.comm.GlobalSetting;

/**
 * Globální nastavení webové aplikace z tabulky rtr_settings (řádek id 1). Společné příznaky
 * (weekends, useDonation) načítá GlobalSetting, zde se přidávají sloupce icant.
 */
public class CanteenSetting extends GlobalSetting {

    private static final Log LOGGER = LogFactory.getLog(CanteenSetting.class);

    private JdbcTemplate jdbcTemplate;

    private boolean checkPasswordTask;
    private boolean flipCode;
    private boolean spotrebaAvailable;
    private boolean showLastOrderOnline;
    private boolean showLastOrderOffline;
    private boolean splitSoup;
    private boolean usePlatne;
    private int initialDateIncrement;

    /**
     * Must be called before init; without it jdbcTemplate stays null and init throws.
     */
    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * (Znovu) načte nastavení z databáze; volá se při startu a každou minutu z GlobalSettingRefreshTask.
     * Bez řádku id 1 zůstanou dosavadní hodnoty.
     */
    public void init() {
        // JdbcTemplate opens and releases the connection itself, and a SQL error surfaces as
        // Spring's unchecked DataAccessException.
        jdbcTemplate.query("SELECT * FROM rtr_settings WHERE id = 1", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                load(rs);
            }
        });
        LOGGER.debug("Načteno globální nastavení.");
    }

    @Override
    protected void load(ResultSet rs) throws SQLException {
        // Base columns are read first, so a missing base column fails before any field of this
        // class changes.
        super.load(rs);
        // JDBC reads SQL NULL as false for these flags, so a null column switches its feature off.
        checkPasswordTask = rs.getBoolean("checkPasswordTask");
        flipCode = rs.getBoolean("flipCode");
        spotrebaAvailable = rs.getBoolean("spotrebaAvailable");
        showLastOrderOnline = rs.getBoolean("showLastOrderOnline");
        showLastOrderOffline = rs.getBoolean("showLastOrderOffline");
        splitSoup = rs.getBoolean("splitSoup");
        usePlatne = rs.getBoolean("usePlatne");
        // SQL NULL reads as 0 here, not as an absent value.
        initialDateIncrement = rs.getInt("initialDateIncrement");
    }

    public boolean isCheckPasswordTask() {
        return checkPasswordTask;
    }

    public boolean isFlipCode() {
        return flipCode;
    }

    public boolean isSpotrebaAvailable() {
        return spotrebaAvailable;
    }

    public boolean isShowLastOrderOnline() {
        return showLastOrderOnline;
    }

    public boolean isShowLastOrderOffline() {
        return showLastOrderOffline;
    }

    public boolean isSplitSoup() {
        return splitSoup;
    }

    public boolean isUsePlatne() {
        return usePlatne;
    }

    public int getInitialDateIncrement() {
        return initialDateIncrement;
    }
}
