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
