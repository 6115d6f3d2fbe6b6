package galrirex.terminals;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.TestDb;
import galrirex.comm.GlobalSetting;
import galrirex.comm.MainPortTerminalsTest;

/**
 * Information terminals run the issuing flow and show the open order, but leave it unissued; only
 * the time-limited ones keep to the serving window.
 */
public class TerminalInformacniTest {

    private JdbcTemplate jdbc;

    @Before
    public void setUp() {
        jdbc = TestDb.sql("DELETE FROM tcipy", "DELETE FROM tstravnici", "DELETE FROM tstravnicistat",
                "DELETE FROM tkategorie", "DELETE FROM tzakvyd", "DELETE FROM tchody", "DELETE FROM rtr_sablony",
                "DELETE FROM rtr_meals", "DELETE FROM tobjednavky", "DELETE FROM rtr_settings",
                "INSERT INTO tcipy (Cip_Id, CipKod, CipStav) VALUES (5, '0a1b2c3d', 1)",
                "INSERT INTO tstravnici (Stravnik_Id, PlatnostOd, Kategorie_Id, Cip_Id) VALUES (40, '2020-01-01', 1, 5)",
                "INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni) VALUES (40, 'Jan', 'Novak')",
                "INSERT INTO tkategorie (Kategorie_Id) VALUES (1)",
                "INSERT INTO tchody (Chod_Id, ChodTxt, ZkratkaChodu, CisloChodu) VALUES (3, 'Gulas', 'GU', 2)",
                "INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, vydejod, vydejdo) VALUES (3, 2, 0, '00:00:00', '23:59:59')",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (40, 2, CURDATE(), 3, 1)");
    }

    @Test
    public void showsOpenOrderAndLeavesItUnissued() {
        TerminalBase info = terminal(new TerminalInformacni(17, 3, true, 2, 8, 20, "-1"));
        assertEquals(1, info.doAction(frame()));
        assertEquals("Gulas", info.getTempDisplayText());
        assertEquals(0, issued());
    }

    @Test
    public void onlyNoLimitTerminalShowsOrderOutsideServingWindow() {
        jdbc.execute("UPDATE rtr_sablony SET vydejod = '00:00:00', vydejdo = '00:00:00'");
        assertEquals(0, terminal(new TerminalInformacni(17, 3, true, 2, 8, 20, "-1")).doAction(frame()));
        TerminalBase noLimit = terminal(new TerminalInformacniNoLimit(17, 31, true, 2, 8, 20, "-1"));
        assertEquals(1, noLimit.doAction(frame()));
        assertEquals("Gulas", noLimit.getTempDisplayText());
        assertEquals(0, issued());
    }

    @Test
    public void dinerNotYetValidHasNoOrdersListed() {
        TerminalBaseDao dao = new TerminalBaseDao();
        dao.setDataSource(TestDb.dataSource());
        assertEquals(1, dao.getSeznamObjednavekForUser(2, 40).size());
        jdbc.execute("UPDATE tstravnici SET PlatnostOd = CURDATE() + INTERVAL 1 DAY");
        assertEquals(0, dao.getSeznamObjednavekForUser(2, 40).size());
        assertEquals(0, dao.getSeznamObjednavekForUserTimeLimited(2, 40).size());
    }

    @Test
    public void creditAndMonthlyTotalCountTheDinersOwnRows() {
        jdbc.execute("DELETE FROM tuzaverka");
        jdbc.execute("DELETE FROM tcenik");
        jdbc.execute("DELETE FROM tplatby");
        jdbc.execute("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES"
                + " (40, CURDATE() - INTERVAL 30 DAY, 100), (41, CURDATE() - INTERVAL 1 DAY, 5)");
        JdbcSelectDao selectDao = new JdbcSelectDao();
        selectDao.setDataSource(TestDb.dataSource());
        assertEquals(100.0, selectDao.getCredit(40, false), 0.001);
        assertEquals(100.0, selectDao.getCredit(40, true), 0.001);
        // an order on the last day of the month counts in the monthly total
        jdbc.execute("INSERT INTO tcenik (Kategorie_Id, Chod_Id, PlatnostCenyOd, Cena1VcetneDPH) VALUES (1, 3, '2020-01-01', 50)");
        jdbc.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1) VALUES (40, 9, LAST_DAY(CURDATE()), 3, 1, 1)");
        assertEquals(50.0, selectDao.getMesicniSpotreba(40), 0.001);
    }

    @Test
    public void nextDayTerminalCountsWholeDaysAcrossTheSpringClockChange() {
        java.util.TimeZone saved = java.util.TimeZone.getDefault();
        java.time.ZoneId prague = java.time.ZoneId.of("Europe/Prague");
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(prague));
        try {
            java.time.zone.ZoneOffsetTransition change = prague.getRules().nextTransition(java.time.Instant.now());
            while (!change.isGap()) {
                change = prague.getRules().nextTransition(change.getInstant());
            }
            java.time.LocalDate menu = change.getDateTimeBefore().toLocalDate().plusDays(1);
            jdbc.execute("DELETE FROM jidlo");
            jdbc.execute("INSERT INTO jidlo (cid, Id_misto, Datum, schvaleno) VALUES (3, 2, '" + menu + "', 1)");
            TerminalVydejPrintNextDay nextDay = (TerminalVydejPrintNextDay) terminal(new TerminalVydejPrintNextDay(17, 14, true, 2, 8, 20, "-1"));
            assertEquals(java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(prague), menu), nextDay.getNextSpecifiedJidelnicek());
        } finally {
            java.util.TimeZone.setDefault(saved);
        }
    }

    private int issued() {
        return jdbc.queryForInt("SELECT VydanoKusu FROM tobjednavky");
    }

    /** Chip 0a1b2c3d read by reader 81 of the terminal at address 17. */
    private static byte[] frame() {
        return MainPortTerminalsTest.frame(17, "0a1b2c3d", true);
    }

    private static TerminalBase terminal(TerminalBase terminal) {
        terminal.setDBManager(TestDb.dbManager());
        terminal.setGlobalSetting(new GlobalSetting(TestDb.dbManager()));
        JdbcSelectDao selectDao = new JdbcSelectDao();
        selectDao.setDataSource(TestDb.dataSource());
        terminal.setSelectDao(selectDao);
        terminal.setStrReader("81");
        return terminal;
    }
}
