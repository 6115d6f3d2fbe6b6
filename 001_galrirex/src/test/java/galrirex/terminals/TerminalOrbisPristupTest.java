package galrirex.terminals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.TestDb;
import galrirex.comm.GlobalSetting;
import galrirex.comm.MainPortTerminalsTest;

/**
 * The area and club access terminals allow with segment 8 (1) and deny with segment 14 (0).
 */
public class TerminalOrbisPristupTest {

    @Test
    public void arealDecidesByFlagThenByStay() {
        JdbcTemplate jdbc = TestDb.sql("DELETE FROM clovek");
        TerminalBase areal = terminal(new TerminalOrbisPristupAreal(17, 1050, false, 0, 0, 30, 20, "-1"));
        assertAccess(0, areal, "01010101");
        jdbc.execute("INSERT INTO clovek (chip, vstup_do_arealu, prijezd, odjezd) VALUES "
                + "('01010101', -1, NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY), ('02020202', 1, NULL, NULL), "
                + "('03030303', 0, NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY), "
                + "('04040404', 0, NOW() - INTERVAL 3 DAY, NOW() - INTERVAL 1 DAY)");
        assertAccess(0, areal, "01010101");
        assertAccess(1, areal, "02020202");
        assertAccess(1, areal, "03030303");
        assertAccess(0, areal, "04040404");
    }

    @Test
    public void klubNeedsItsOwnFlag() {
        TestDb.sql("DELETE FROM clovek", "INSERT INTO clovek (chip, vstup_do_arealu, vstup_do_klubu) VALUES "
                + "('01010101', -1, 1), ('02020202', 0, 1), ('03030303', 1, 0)");
        TerminalBase klub = terminal(new TerminalOrbisPristupKlub(17, 1052, false, 0, 0, 31, 20, "-1"));
        assertAccess(0, klub, "01010101");
        assertAccess(1, klub, "02020202");
        assertAccess(0, klub, "03030303");
    }

    private static void assertAccess(int expected, TerminalBase terminal, String chip) {
        assertEquals(chip, expected, terminal.doAction(MainPortTerminalsTest.frame(17, chip, true)));
        assertEquals(chip, expected == 1 ? 8 : 14, terminal.getSegment());
    }

    private static TerminalBase terminal(TerminalBase terminal) {
        terminal.setDBManager(TestDb.dbManager());
        terminal.setGlobalSetting(new GlobalSetting(TestDb.dbManager()));
        return terminal;
    }
}
