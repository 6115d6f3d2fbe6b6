/*
 * Integration tests that push hand-built frames through MainPort and check both the terminal's
 * answer (hasAnswer, segment, beep) and the rows written to the canteen and MarkTime databases.
 * context builds the Spring context once. rows empties and reseeds every table before each test
 * and creates a fresh port in test mode. frame encodes a code into a command H frame, send feeds
 * that frame to the port and returns the terminal for its address, and insert writes seed rows.
 */
package galrirex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import galrirex.TestDb;
import galrirex.database.DBManager;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import gnu.io.SerialPortEvent;
import gnu.io.rfc2217.TelnetSerialPort;

/**
 * The router's jobs: frames from the terminals on the line go through MainPort.serialEvent in its
 * test mode and are answered from the test databases (test.db.*, test.marktime.url), with the
 * context of beans.xml and the terminals that Router builds from rtr_terminals.
 */
public class MainPortTerminalsTest {

    /**
     * After rows runs, this chip is known to tcipy, tChips, clovek and MarkTime user 7.
     */
    static final String CHIP = "0a1b2c3d";
    /**
     * Expected beep lengths, compared with the two lowercase hex digits that assertAnswer formats.
     */
    static final String OK = "82", ERROR = "88";
    static ClassPathXmlApplicationContext ctx;
    static JdbcTemplate db, markTime;
    MainPort port;

    @BeforeClass
    public static void context() {
        // Set before the context is created, so anything in it that reads these properties
        // connects to the test databases.
        System.setProperty("db.url", System.getProperty("test.db.url"));
        System.setProperty("db.user", System.getProperty("test.db.user"));
        System.setProperty("db.password", System.getProperty("test.db.password"));
        System.setProperty("marktime.url", System.getProperty("test.marktime.url"));
        ctx = new ClassPathXmlApplicationContext("classpath:beans.xml");
        db = new JdbcTemplate(TestDb.dataSource());
        // MarkTime checks use the same data source as the DBManagerMarkTime bean.
        markTime = new JdbcTemplate(((DBManager) ctx.getBean("DBManagerMarkTime")).getDataSource());
    }

    /** Terminals 17..24 at place 1, user 1 with CHIP, course 10 (segment 1) served all day. */
    @Before
    public void rows() {
        // Every table the tests touch is emptied first, so each test starts from the same seed.
        // rtr_settings stays empty, which leaves every GlobalSetting flag false.
        for (String t : ("rtr_terminals rtr_settings tcipy tstravnici tstravnicistat tkategorie tzakvyd tzasji tobjednavky"
                + " tchody tcenik tvydejny jidlo rtr_sablony rtr_meals rtr_buttons rtr_messes rtr_symbols tChips tRequests clovek").split(" ")) {
            db.update("DELETE FROM " + t);
        }
        markTime.update("DELETE FROM zw_commes");
        markTime.update("DELETE FROM j03user");
        // Index i becomes terminal ID i+1 at address 17+i, and send uses the same index to find
        // the terminal. Example: type 100 gets ID 5 at address 21.
        int[] types = {1, 5, 2, 4, 100, 1024, 1051, 1053};
        for (int i = 0; i < types.length; i++) {
            // Only type 5 runs in Mode 0, and only type 2 gets a configuration.
            insert(db, "rtr_terminals", "ID", i + 1, "adress", 17 + i, "Type", types[i], "hasGraphicalDisplay", 1,
                    "place_id", 1, "Mode", types[i] == 5 ? 0 : 1, "instanceNumber", 1, "configuration", types[i] == 2 ? "X,X,O,X,X" : null);
        }
        insert(db, "tcipy", "Cip_Id", 1, "CipKod", CHIP);
        insert(db, "tstravnici", "Stravnik_Id", 1, "PlatnostOd", "2000-01-01", "Kategorie_Id", 1, "Cip_Id", 1);
        insert(db, "tstravnicistat", "Stravnik_Id", 1, "StravnikJmeno", "Jan", "StravnikPrijmeni", "Novak", "defaultVydejna", 1);
        insert(db, "tkategorie", "Kategorie_Id", 1);
        insert(db, "tvydejny", "Vydejna_Id", 1, "VydejnaTxt", "Jidelna");
        insert(db, "tchody", "Chod_Id", 10, "ChodTxt", "Obed", "ZkratkaChodu", "O1", "SymbolTerminalu", "O", "VybranySymbol", "A",
                "CisloChodu", 1, "TypChodu", 2);
        insert(db, "tcenik", "Kategorie_Id", 1, "Chod_Id", 10, "PlatnostCenyOd", "2000-01-01");
        // The template is valid for decades, with ordering, cancelling and issuing open all day,
        // so results do not depend on the clock.
        insert(db, "rtr_sablony", "variant", 10, "id_misto", 1, "platiOd", "2000-01-01", "platiDo", "2099-12-31",
                "objednatdo", "23:59:59", "zrusitdo", "23:59:59", "vydejod", "00:00:00", "vydejdo", "23:59:59");
        insert(db, "rtr_meals", "terminal_id", 1, "meal_id", 10, "moreBeep", 1);
        insert(db, "rtr_buttons", "terminal_id", 2, "button", 11, "meal_id", 10);
        insert(db, "rtr_buttons", "terminal_id", 4, "button", 11, "meal_id", 10);
        insert(db, "jidlo", "cid", 10, "Id_misto", 1, "Datum", today(), "jidel_max", 50, "schvaleno", 1);
        insert(db, "tChips", "ChipNumber", CHIP);
        // CHIP's clovek row leaves vstup_do_arealu at the column default. 0000beef is stored with
        // -1, so the access terminal denies it.
        insert(db, "clovek", "chip", CHIP, "vstup_k_orgum", 1);
        insert(db, "clovek", "chip", "0000beef", "vstup_do_arealu", -1);
        insert(markTime, "j03user", "j03ID", 7, "j03Name", "Jan Novak", "j03chipcode", CHIP);
        // Rebuilt for every test, so terminals and their state come fresh from the rows above.
        port = new MainPort(null, new ServerConfiguration(2, 2, 3, 35, 0, 35, 0, "/dev/null", "STAR", 20, 30, "/dev/ttyS0", 1,
                3600000L, (byte) 1), "-1", false, ctx, false, true);
        port.setTest(true);
    }

    @Test
    public void dispensingIssuesTodaysOrderOnceAndRefusesTheSecondSwipe() {
        insert(db, "tobjednavky", "Stravnik_Id", 1, "Vydejna_Id", 1, "Datum", today(), "Chod_Id", 10, "Kusu", 1);
        // The first swipe issues the order: the answer is OK and VydanoKusu becomes 1.
        assertAnswer(chip(17, CHIP), 1, OK);
        assertEquals(1, db.queryForInt("SELECT VydanoKusu FROM tobjednavky"));
        TerminalCommonInterface t = chip(17, CHIP);
        assertAnswer(t, 15, ERROR);
        assertTrue(t.getDisplay().getEXPosition(3).contains("Už vydáno"));
        assertEquals(1, db.queryForInt("SELECT VydanoKusu FROM tobjednavky"));
    }

    @Test
    public void unknownChipIsRefused() {
        TerminalCommonInterface t = chip(17, "99999999");
        assertAnswer(t, 14, ERROR);
        assertTrue(t.getDisplay().getEXPosition(3).contains("Čip nenalezen"));
    }

    @Test
    public void orderingTerminalLogsInPicksDayAndMealOrdersAndCancels() {
        assertAnswer(key(18, "0a"), ERROR); // no chip yet
        assertAnswer(chip(18, CHIP), OK);
        key(18, "01");
        key(18, "0a");
        // After keys 01 and 0a, key 1f confirms the order and one piece of course 10 is ordered
        // for the date in the query below.
        assertAnswer(key(18, "1f"), OK);
        // (7 - WEEKDAY) % 7 is 0 on a Monday, so the order falls on today; on a Wednesday it is 5,
        // which gives the coming Monday.
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Chod_Id = 10 AND Kusu = 1 AND Vydejna_Id = 1"
                + " AND Datum = CURDATE() + INTERVAL (7 - WEEKDAY(CURDATE())) % 7 DAY"));
        // Key 0f removes the order again.
        key(18, "0f");
        assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM tobjednavky"));
    }

    @Test
    public void classicalTerminalOrdersTheCourseOfNextMonday() {
        // The chip answer is not checked here; key 0a alone places the order.
        chip(19, CHIP);
        assertAnswer(key(19, "0a"), OK);
        // Without % 7 this date is never today: on a Monday it adds 7 days, giving the following
        // Monday.
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Chod_Id = 10 AND Kusu = 1"
                + " AND Datum = CURDATE() + INTERVAL 7 - WEEKDAY(CURDATE()) DAY"));
    }

    @Test
    public void quickOrderTerminalOrdersAndIssuesTheChosenMeal() {
        // The key comes first, and the chip then both orders and issues today's course 10, so Kusu
        // and VydanoKusu are both 1.
        key(20, "0a");
        assertAnswer(chip(20, CHIP), OK);
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Chod_Id = 10 AND Datum = CURDATE()"
                + " AND Kusu = 1 AND VydanoKusu = 1"));
    }

    @Test
    public void attendanceTerminalWritesTheDepartureToMarkTime() {
        key(21, "06");
        assertAnswer(chip(21, CHIP), OK);
        // Key 06 before the chip produces a departure row with inOut 2 for user 7, the j03user row
        // that holds CHIP.
        assertEquals(1, markTime.queryForInt("SELECT COUNT(*) FROM zw_commes WHERE inOut = 2 AND user_id = 7 AND chipCode = ?", CHIP));
    }

    @Test
    public void passRecorderWritesTheRequestOfAKnownChip() {
        assertAnswer(chip(22, CHIP), 8, OK);
        // The reader byte 0x81 of a chip frame shows up as Reader '81'.
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tRequests WHERE ChipNumber = ? AND Type = '01' AND Reader = '81'", CHIP));
        // An unknown chip gets segment 14 and ERROR, and no second tRequests row is written.
        assertAnswer(chip(22, "99999999"), 14, ERROR);
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tRequests"));
    }

    @Test
    public void accessTerminalAllowsOnePersonAndDeniesAnother() {
        // CHIP is allowed with segment 8. 0000beef, stored with vstup_do_arealu -1, is denied with
        // segment 14.
        assertAnswer(chip(23, CHIP), 8, OK);
        assertAnswer(chip(23, "0000beef"), 14, ERROR);
    }

    @Test
    public void strip2ChipHandsTheChipToItsListener() throws InterruptedException {
        // Capacity 1 is enough for the single chip this test expects.
        final BlockingQueue<String> chips = new ArrayBlockingQueue<String>(1);
        ((TerminalOrbisStrip2Chip) port.getTerminals().get(7)).addChipListener(e -> chips.add(e.getChipCode()));
        chip(24, CHIP);
        // Delivery may come from another thread, so the test waits up to five seconds.
        assertEquals(CHIP, chips.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void frameWithBadCrcGetsNoAnswer() {
        insert(db, "tobjednavky", "Stravnik_Id", 1, "Vydejna_Id", 1, "Datum", today(), "Chod_Id", 10, "Kusu", 1);
        byte[] f = frame(17, CHIP, true);
        // Flips the low bit of byte 9, so the frame no longer matches its checksum. The terminal
        // must not answer, and nothing is issued.
        f[9] ^= 0x01;
        assertFalse(send(f).getHasAnswer());
        assertEquals(0, db.queryForInt("SELECT VydanoKusu FROM tobjednavky"));
    }

    @Test
    public void dispensingShowsTheSymbolRowMeantForAnyProperty() {
        // An rtr_symbols row giving course 10 the symbol 5 moves the answer segment from 1 to 5.
        insert(db, "rtr_symbols", "chod_id", 10, "symbol", 5);
        insert(db, "tobjednavky", "Stravnik_Id", 1, "Vydejna_Id", 1, "Datum", today(), "Chod_Id", 10, "Kusu", 1);
        assertAnswer(chip(17, CHIP), 5, OK);
    }

    @Test
    public void strip2ChipHandsEachChipOnceAndWithItsOwnCode() throws InterruptedException {
        // Index 7 is address 24, the type 1053 terminal.
        TerminalOrbisStrip2Chip t = (TerminalOrbisStrip2Chip) port.getTerminals().get(7);
        final BlockingQueue<String> chips = new java.util.concurrent.LinkedBlockingQueue<String>();
        t.addChipListener(e -> chips.add(String.valueOf(e.getChipCode())));
        chip(24, CHIP);
        assertEquals(CHIP, chips.poll(5, TimeUnit.SECONDS));
        // the terminal resends the frame (address 51): the old answer goes out, the chip is not handed on again
        byte[] resent = frame(24, CHIP, true);
        resent[0] = 51;
        // The checksum byte is zeroed before computing, to match CrcUtils.isCorrect, which checks
        // the frame with its last byte set to 00.
        resent[resent.length - 1] = 0;
        resent[resent.length - 1] = (byte) galrirex.util.CrcUtils.getIntegerCrcCode(galrirex.util.StringConvertor.hexToString(resent));
        assertTrue(send(resent).getRequestOldData());
        // Waiting a full second with nothing received shows the resend never reached the listener.
        assertEquals(null, chips.poll(1, TimeUnit.SECONDS));
        // frames of two chips right after each other: each chip reaches the listener
        java.util.List<String> got = new java.util.ArrayList<String>();
        for (int i = 0; i < 200; i++) {
            // Calls doAction directly, bypassing serialEvent, and alternates the two chips so
            // every frame differs from the one before.
            t.doAction(frame(24, CHIP, true));
            t.doAction(frame(24, "01020304", true));
        }
        for (int i = 0; i < 400; i++) {
            // A timeout adds null, which counts for neither chip and makes the frequency checks
            // fail.
            got.add(chips.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(200, java.util.Collections.frequency(got, CHIP));
        assertEquals(200, java.util.Collections.frequency(got, "01020304"));
    }

    @Test
    public void classicalTerminalShowsOrdersOfCoursesWithoutSymbols() {
        insert(db, "tchody", "Chod_Id", 12, "ChodTxt", "Polevka", "CisloChodu", 1);
        // Course 10 loses its VybranySymbol and course 12 never had one, so both orders for next
        // Monday lack symbols, one issued and one not. The chip is still answered OK.
        db.update("UPDATE tchody SET VybranySymbol = '' WHERE Chod_Id = 10");
        db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, VydanoKusu) VALUES"
                + " (1, 1, CURDATE() + INTERVAL 7 - WEEKDAY(CURDATE()) DAY, 10, 1, 1),"
                + " (1, 1, CURDATE() + INTERVAL 7 - WEEKDAY(CURDATE()) DAY, 12, 1, 0)");
        assertAnswer(chip(19, CHIP), OK);
    }

    @Test
    public void serverySixthDayButtonWithoutWeekendsRepeatsNoOrder() {
        servery();
        chip(25, CHIP);
        key(25, "01");
        assertAnswer(key(25, "0b"), OK);
        // Keys 01 then 0b order course 10 for next Monday; its Objednavka_Id is kept for
        // comparison.
        int id = db.queryForInt("SELECT Objednavka_Id FROM tobjednavky WHERE Chod_Id = 10 AND Kusu = 1"
                + " AND Datum = CURDATE() + INTERVAL 7 - WEEKDAY(CURDATE()) DAY");
        // With rtr_settings empty the weekends flag is false, so key 06 must leave the single
        // order unchanged.
        key(25, "06");
        assertEquals(id, db.queryForInt("SELECT Objednavka_Id FROM tobjednavky"));
    }

    @Test
    public void serveryOrdersNoSecondCourseWhenTheFirstCannotBeCancelled() {
        servery();
        // Runs before course 11's template is inserted, so only course 10's template gets
        // daysZrusit 20.
        db.update("UPDATE rtr_sablony SET daysZrusit = 20");
        insert(db, "tchody", "Chod_Id", 11, "ChodTxt", "Obed 2", "ZkratkaChodu", "O2", "SymbolTerminalu", "O", "VybranySymbol", "B",
                "CisloChodu", 2, "TypChodu", 2);
        insert(db, "tcenik", "Kategorie_Id", 1, "Chod_Id", 11, "PlatnostCenyOd", "2000-01-01");
        insert(db, "rtr_sablony", "variant", 11, "id_misto", 1, "platiOd", "2000-01-01", "platiDo", "2099-12-31",
                "objednatdo", "23:59:59", "zrusitdo", "23:59:59", "vydejod", "00:00:00", "vydejdo", "23:59:59");
        chip(25, CHIP);
        key(25, "01");
        key(25, "0b");
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Chod_Id = 10"
                + " AND Datum = CURDATE() + INTERVAL 7 - WEEKDAY(CURDATE()) DAY"));
        // Key 0c tries course 11; because course 10 cannot be cancelled, no second row is written.
        key(25, "0c");
        assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM tobjednavky WHERE Chod_Id = 11"));
        assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM tobjednavky"));
    }

    /** Adds a servery ordering terminal (type 21, symbol O on the first row, next week) at 25. */
    void servery() {
        insert(db, "rtr_terminals", "ID", 9, "adress", 25, "Type", 21, "hasGraphicalDisplay", 1, "place_id", 1, "Mode", 1,
                "instanceNumber", 1, "configuration", "O,X,X,X");
        db.update("UPDATE tvydejny SET ZkrV = 'J'");
        // A new MainPort is needed so its terminal list includes the type 21 row with ID 9, at
        // list index 8.
        port = new MainPort(null, new ServerConfiguration(2, 2, 3, 35, 0, 35, 0, "/dev/null", "STAR", 20, 30, "/dev/ttyS0", 1,
                3600000L, (byte) 1), "-1", false, ctx, false, true);
        port.setTest(true);
    }

    @Test
    public void absoluteDeadlineForSundayIsTheSundayOfTheWeekBefore() throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        // den objednavky 7 = nedele; pro stredu 10.1.2024 je to nedele 7.1.2024
        assertEquals("2024-01-07 12:30", f.format(cz.telroto.galrirex.utility.DateFunction.getLastTimeOrderAbsolute(7,
                f.parse("2000-01-01 12:30"), f.parse("2024-01-10 08:00"))));
    }

    @Test
    public void routerLoadsTheTerminalsOnEveryCallAndNoneWithoutDatabase() {
        galrirex.database.Router router = new galrirex.database.Router((DBManager) ctx.getBean("DBManager"), 1, 20, "-1");
        // Called twice to show that a second load still returns 8 and does not add to the list.
        assertEquals(8, router.getTerminalAdresses().size());
        assertEquals(8, router.getTerminalAdresses().size());
        DBManager noDb = new DBManager();
        // Nothing is expected to accept connections on localhost port 1, so the Router must cope
        // and report no terminals.
        noDb.setDataSource(new org.springframework.jdbc.datasource.DriverManagerDataSource("jdbc:mysql://localhost:1/canteen", "canteen", "canteen"));
        assertTrue(new galrirex.database.Router(noDb, 1, 20, "-1").getTerminalAdresses().isEmpty());
    }

    @Test
    public void dispensingAnswerClearsTheWholeDisplay() {
        // Old text at position 9 of the address 17 terminal must be gone after any answer, even a
        // refusal.
        port.getTerminals().get(0).getDisplay().setEXPosition("stary text", 9);
        TerminalCommonInterface t = chip(17, "99999999");
        assertAnswer(t, 14, ERROR);
        assertEquals(null, t.getDisplay().getEXPosition(9));
    }

    @Test
    public void frameFromAnAddressWithoutItsTerminalIsDropped() {
        insert(db, "tobjednavky", "Stravnik_Id", 1, "Vydejna_Id", 1, "Datum", today(), "Chod_Id", 10, "Kusu", 1);
        // Moves terminal ID 1 to address 16, and the port is then rebuilt so the move takes
        // effect.
        db.update("UPDATE rtr_terminals SET adress = 16 WHERE adress = 17"); // gap at 17
        port = new MainPort(null, new ServerConfiguration(2, 2, 3, 35, 0, 35, 0, "/dev/null", "STAR", 20, 30, "/dev/ttyS0", 1,
                3600000L, (byte) 1), "-1", false, ctx, false, true);
        port.setTest(true);
        // send still reads list index 0, which is now the terminal at 16. It must not answer, and
        // today's order stays unissued.
        assertFalse(chip(17, CHIP).getHasAnswer());
        assertEquals(0, db.queryForInt("SELECT VydanoKusu FROM tobjednavky"));
    }

    @Test
    public void attendanceTerminalRefusesThePassageItCouldNotWrite() {
        // The check makes every insert with a non-negative inOut fail, so writing this passage
        // fails.
        markTime.update("ALTER TABLE zw_commes ADD CONSTRAINT zw_commes_off CHECK (inOut < 0)");
        try {
            key(21, "06");
            assertAnswer(chip(21, CHIP), ERROR);
        } finally {
            // Dropped in finally so a failed assertion cannot leave the constraint in place for
            // later tests.
            markTime.update("ALTER TABLE zw_commes DROP CONSTRAINT zw_commes_off");
        }
        // A second swipe, without key 06 again, writes exactly one inOut 2 row, so the refused
        // swipe left nothing behind.
        assertAnswer(chip(21, CHIP), OK);
        assertEquals(1, markTime.queryForInt("SELECT COUNT(*) FROM zw_commes WHERE inOut = 2 AND user_id = 7"));
    }

    /** The answer MainPort then sends: segment and beep of the confirmation frame. */
    static void assertAnswer(TerminalCommonInterface t, int segment, String beep) {
        assertAnswer(t, beep);
        assertEquals(segment, t.getSegment());
    }

    static void assertAnswer(TerminalCommonInterface t, String beep) {
        assertTrue(t.getHasAnswer());
        // Example: a beep length of 0x82 prints as "82", which matches OK.
        assertEquals(beep, String.format("%02x", t.getBeepLength()));
    }

    TerminalCommonInterface chip(int address, String code) {
        return send(frame(address, code, true));
    }

    TerminalCommonInterface key(int address, String code) {
        return send(frame(address, code, false));
    }

    /** A terminal frame to the router (address 1): command H, code, reader (81 chip, 01 keys), source. */
    public static byte[] frame(int address, String code, boolean chip) {
        byte[] d = new byte[6];
        for (int i = 0; i < 4; i++) {
            // The code is padded with zeros and cut to its first eight hex digits, so "0a" gives
            // the bytes 0a 00 00 00.
            d[i] = (byte) Integer.parseInt((code + "000000").substring(2 * i, 2 * i + 2), 16);
        }
        d[4] = (byte) (chip ? 0x81 : 0x01);
        // The address byte ends up at index 8 of the finished frame, where send reads it.
        d[5] = (byte) address;
        Order order = new Order(1);
        order.setOrder(1, "H", d);
        return order.getByteOrder();
    }

    /** Hands the frame to serialEvent after the previous answer went out; returns the terminal. */
    TerminalCommonInterface send(byte[] frame) {
        // Works only for addresses from 17 upward, where address minus 17 matches the seeding
        // order.
        TerminalCommonInterface t = port.getTerminals().get(frame[8] - 17);
        // Cleared first so the assertions see only the answer to this frame.
        t.setHasAnswer(false);
        port.setInputStream(new ByteArrayInputStream(frame));
        // DATA_AVAILABLE tells serialEvent that bytes are waiting in the stream set just above.
        port.serialEvent(new SerialPortEvent(new TelnetSerialPort(), SerialPortEvent.DATA_AVAILABLE, false, true));
        return t;
    }

    static Date today() {
        // A java.sql.Date for the current instant, which JDBC binds as today's date.
        return new Date(System.currentTimeMillis());
    }

    static void insert(JdbcTemplate to, String table, Object... namesAndValues) {
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        // Arguments come as name, value pairs. The values are bound as parameters, while the names
        // are spliced into the SQL.
        Object[] values = new Object[namesAndValues.length / 2];
        for (int i = 0; i < namesAndValues.length; i += 2) {
            names.append(i == 0 ? "" : ",").append(namesAndValues[i]);
            marks.append(i == 0 ? "?" : ",?");
            values[i / 2] = namesAndValues[i + 1];
        }
        to.update("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values);
    }
}
