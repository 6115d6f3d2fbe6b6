/*
 * Exercises ordering, cancelling, the burza take and the balance through the service and
 * controller beans, and checks each result against the rows in tobjednavky and against the
 * database function GetKonto. setUp empties the tables involved, writes settings, price list,
 * templates and one payment of 200 for a single diner, then loads that diner and refreshes his
 * cached balance. The flags in rtr_settings are changed only through settings(), which rewrites
 * the row and calls init on the shared CanteenSetting bean so the services see the new values.
 * Order dates are strings relative to today, so the time limits hold whenever the tests run.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.UserDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Orders, cancelling and the balance through the Spring context against the test database.
 * Diner 901 (record 9901, category 1, place 1) has paid 200; course 1 costs 30 for the first
 * subsidised piece a day and 50 beyond it, course 2 costs 500; both can be ordered until
 * 10:00 of the day before.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class CanteenServiceImplTest {

    @Autowired
    private CanteenService canteenService;
    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;
    @Autowired
    private CanteenSetting setting;
    @Autowired
    private DataSource dataSource;

    private JdbcTemplate db;
    private CanteenUser user;
    /**
     * Ten days ahead, well before its 10:00-of-the-day-before limit; past is yesterday, whose
     * limit has passed. JUnit creates a new instance per test, so both are recomputed each run.
     */
    private final String future = day(10);
    private final String past = day(-1);

    @Before
    public void setUp() {
        db = new JdbcTemplate(dataSource);
        for (String table : new String[]{"rtr_settings", "tkategorie", "tstravnici", "tstravnicistat", "tvydejny", "tchody",
                "tcenik", "rtr_sablony", "tobjednavky", "tplatby", "tdruhplatby", "tuzaverka", "pavpoctyobj"}) {
            db.update("DELETE FROM " + table);
        }
        // Donation and offline-order display both start off; the tests that need them switch them
        // on through settings().
        settings(false, false);
        db.update("INSERT INTO tkategorie (Kategorie_Id, specialniPravidlo, pocetdot) VALUES (1, 0, 1)");
        db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, defaultVydejna, StravnikLoginName) VALUES (901, 'Jan', 'Novák', 1, 'novak')");
        db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd, Kategorie_Id) VALUES (901, 9901, '2000-01-01', 1)");
        db.update("INSERT INTO tvydejny (Vydejna_Id, VydejnaTxt) VALUES (1, 'Jídelna')");
        db.update("INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu) VALUES (1, 'Oběd', 1), (2, 'Raut', 2)");
        db.update("INSERT INTO tcenik (Kategorie_Id, Chod_Id, PlatnostCenyOd, Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusuDo) VALUES "
                + "(1, 1, '2000-01-01', 30, 50, 1, 1), (1, 2, '2000-01-01', 500, 500, 0, 0)");
        // One template each for variants 1 and 2 at place 1, both valid since 2000, with ordering
        // and cancelling one day ahead until 10:00 and at most 5 pieces.
        db.update("INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, platiOd, daysObjednat, daysZrusit, objednatdo, zrusitdo, maxKusu) VALUES "
                + "(1, 1, 0, '2000-01-01', 1, 1, '10:00:00', '10:00:00', 5), (2, 1, 0, '2000-01-01', 1, 1, '10:00:00', '10:00:00', 5)");
        db.update("INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto) VALUES (1, 1)");
        // Dated today, so the balance of 200 counts it whatever the date of the run.
        db.update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby) VALUES (901, 1, 200, CURDATE())");
        user = userDao.getUserById(901, 9901);
        // The cached balance on the user starts at 200; refusedOrderLeavesTheBalance reads this
        // cached value rather than the database.
        canteenService.actualizeZustatekKreditu(user);
    }

    @After
    public void tearDown() {
        // userSettingsAndLastOrderDate puts an authentication on the thread; clearing it here
        // keeps it out of the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void orderWithinLimitsIsWrittenAndPastLimitsRefused() {
        assertTrue(canteenService.makeOrder(user, future, 1, 1, false));
        assertEquals(1, count("Chod_Id = 1 AND Kusu = 1 AND Datum = ?", future));

        // after 10:00 of the day before, and more than the balance
        assertFalse(canteenService.makeOrder(user, past, 1, 1, false));
        assertFalse(canteenService.makeOrder(user, future, 2, 1, false));
        assertEquals(1, count("1 = 1"));
    }

    @Test
    public void plusMinusAndCancel() {
        canteenService.makeOrder(user, future, 1, 1, false);
        // The only row is the one just made, because setUp emptied the table.
        int id = db.queryForObject("SELECT Objednavka_Id FROM tobjednavky", Integer.class);
        assertTrue(canteenService.plusOrder(user, future, id));
        assertEquals(2, kusu(id));
        assertTrue(canteenService.minusOrder(user, future, id));
        assertEquals(1, kusu(id));
        // Cancelling removes the row rather than leaving it with zero pieces.
        assertTrue(canteenService.deleteOrder(user, future, id));
        assertEquals(0, count("1 = 1"));

        // Inserted directly, because makeOrder would refuse yesterday. Cancelling it is refused
        // too and its single piece stays.
        db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, ZdrojObj_Id) VALUES (901, 1, ?, 1, 1, 3)", past);
        int old = db.queryForObject("SELECT Objednavka_Id FROM tobjednavky", Integer.class);
        assertFalse(canteenService.deleteOrder(user, past, old));
        assertEquals(1, kusu(old));
    }

    /** Two pieces of course 1: 2 x 30 without donation, 30 + 50 with it. */
    @Test
    public void balanceAfterPaymentAndOrder() {
        canteenService.makeOrder(user, future, 1, 1, false);
        canteenService.plusOrder(user, future, db.queryForObject("SELECT Objednavka_Id FROM tobjednavky", Integer.class));

        // 200 paid minus two pieces at 30 leaves 140, both from GetKonto and from the service; the
        // orders from today to the order day total 60.
        assertEquals(140, konto(false), 0.001);
        assertEquals(140, canteenService.actualizeZustatekKreditu(user), 0.001);
        assertEquals(60, canteenService.getOrdersSum(user, new Date(), date(future)), 0.001);

        settings(true, false);
        // With donation the second piece costs 50: 200 - (30 + 50) = 120, and the orders total 80.
        assertEquals(120, konto(true), 0.001);
        assertEquals(120, canteenService.actualizeZustatekKreditu(user), 0.001);
        assertEquals(80, canteenService.getOrdersSum(user, new Date(), date(future)), 0.001);
    }

    /** Diner 902's newer closing must not hide diner 901's own closing of 100 (with and without donation). */
    @Test
    public void balanceTakesTheDinersOwnClosing() {
        // Diner 901's own closing of 100 plus today's payment of 200 gives 300. Diner 902's later
        // closing of 999 must be ignored, or the result would change.
        db.update("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES (901, '2020-01-01', 100), (902, '2021-01-01', 999)");
        assertEquals(300, canteenService.actualizeZustatekKreditu(user), 0.001);
        // The controller's balance for diner 901 over a range starting 2022-01-01 comes to the
        // same 300.
        assertEquals(300, userController.getZustatekKreditu(901, date("2022-01-01"), new Date()), 0.001);
        settings(true, false);
        assertEquals(300, canteenService.actualizeZustatekKreditu(user), 0.001);
    }

    /** A refused +1 (past the time limit) or burza take (nothing offered) leaves the balance of 200. */
    @Test
    public void refusedOrderLeavesTheBalance() {
        // A web order for yesterday, inserted directly; adding a piece to it is past the limit.
        db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, ZdrojObj_Id) VALUES (901, 1, ?, 1, 1, 3)", past);
        assertFalse(canteenService.plusOrder(user, past, db.queryForObject("SELECT Objednavka_Id FROM tobjednavky", Integer.class)));
        assertEquals(200, user.getZustatekKreditu(), 0.001);
        // Nobody has offered course 1 on the future day, so taking one from the burza fails, and
        // the cached balance stays 200 after both refusals.
        assertFalse(canteenService.getBurza(user, future, 1, 1));
        assertEquals(200, user.getZustatekKreditu(), 0.001);
    }

    /** The running month has no other items yet (not the balance of 200). */
    @Test
    public void othersSumOfTheCurrentPeriod() {
        // The range of the running month is taken from today's calendar; today's payment is not
        // counted among other items.
        assertEquals(0, canteenService.getOthersSum(user, HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance())), 0.001);
    }

    /** The settings the diner saves are read back; the last offline order date defaults to 2010-01-01. */
    @Test
    public void userSettingsAndLastOrderDate() {
        // The details only carry the user; the action takes no arguments, so the user it saves is
        // the one in the security context set here.
        CanteenUserDetails details = new CanteenUserDetails("novak", "", true, true, true, true, Collections.EMPTY_LIST);
        details.setUser(user);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(details, null));
        user.setEmail("jan.novak@example.cz");
        user.setMobil("777123456");
        userController.userSaveSettingAction();
        // Reloaded from the database so the check proves the values were written, not just kept on
        // the object.
        CanteenUser reloaded = userDao.getUserById(901, 9901);
        assertEquals("jan.novak@example.cz", reloaded.getEmail());
        assertEquals("777123456", reloaded.getMobil());

        settings(false, true);
        // A period row exists for the diner, yet the expected date is still the default.
        db.update("INSERT INTO pavpoctyobj (oscis, obdobi) VALUES (901, '0324')");
        assertEquals("2010-01-01", new SimpleDateFormat("yyyy-MM-dd").format(userController.getLastOrderDate()));
    }

    private void settings(boolean useDonation, boolean showLastOrderOffline) {
        // REPLACE keeps a single settings row with id 1. Calling init afterwards makes the shared
        // bean re-read it, without which the services would keep the old flags.
        db.update("REPLACE INTO rtr_settings (id, weekends, useDonation, showLastOrderOffline) VALUES (1, 1, ?, ?)", useDonation, showLastOrderOffline);
        setting.init();
    }

    private double konto(boolean useDonation) {
        // Calls the database function directly so the tests can compare the SQL side with the
        // service's result.
        return db.queryForObject("SELECT GetKonto(901, ?)", Double.class, useDonation);
    }

    private int count(String where, Object... args) {
        // The condition is appended after the diner filter and the args bind to its placeholders;
        // "1 = 1" counts all of diner 901's orders.
        return db.queryForObject("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 901 AND " + where, Integer.class, args);
    }

    private int kusu(int id) {
        return db.queryForObject("SELECT Kusu FROM tobjednavky WHERE Objednavka_Id = ?", Integer.class, id);
    }

    /**
     * A yyyy-MM-dd string, the form the service methods and the Datum comparisons take.
     */
    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    private static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (java.text.ParseException ex) {
            // Only fixed yyyy-MM-dd strings are passed, so a parse failure is turned into an
            // unchecked exception instead of being declared by every test.
            throw new IllegalStateException(ex);
        }
    }
}
