/*
 * Calls the beans behind the diner's pages in the full web context, as the pages would: the main
 * page's ordering and burza, password change and recovery, the monthly history report and the menu
 * of a day. setUp empties every table the pages read and seeds two diners, stats ids 1 and 2 with
 * records 101 and 102. Each diner has 500 paid on the first of last month, one course 10 priced
 * 50, and an order template allowing orders one day ahead. login puts a diner into
 * SecurityContextHolder with the balance already computed, and the controller actions find the
 * current user there. Actions that add FacesMessages need a TestFacesContext on the thread first;
 * tearDown clears both the security context and that context.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.auth.register.PasswordRecoveryService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * The jobs of the diner's pages (main.jsp, settings, history, recovery), called on the beans as
 * the pages' EL calls them, with the user in the security context as after a login.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = {"classpath:applicationContext.xml", "classpath:security.xml", "classpath:webContext.xml"})
public class DinerPagesTest {

    // Formats the order day and compares with Datum as a yyyy-MM-dd string.
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @Autowired
    private ApplicationContext context;
    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;
    @Autowired
    private HistoryReportService historyReportService;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private MessageSource localizationSource;
    @Autowired
    private CanteenSetting globalSetting;
    @Autowired
    private DataSource dataSource;
    private JdbcTemplate db;
    /** An order day a week ahead, within the 1-day limits of the template below. */
    private String day;
    /** Set by the tests whose actions add FacesMessages. */
    private FacesContext faces;

    @Before
    public void setUp() {
        db = new JdbcTemplate(dataSource);
        for (String table : new String[] {"rtr_settings", "tstravnicistat", "tstravnici", "tkategorie", "tvydejny", "tchody", "ttypychodu", "tcenik",
                "rtr_sablony", "tobjednavky", "tplatby", "tdruhplatby", "tzpusobplatby", "tzdrojeobj", "tuzaverka", "pavzust", "pavpoctyobj", "verze",
                "ic_passwordreset_request", "ic_sendmail_request", "jidlo", "recepty"}) {
            db.update("DELETE FROM " + table);
        }
        // A settings row with only its id, so every flag takes its column default; init makes the
        // shared bean re-read it.
        db.update("INSERT INTO rtr_settings (id) VALUES (1)");
        globalSetting.init();
        db.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        db.update("INSERT INTO tvydejny (Vydejna_Id, VydejnaTxt) VALUES (1, 'Jídelna')");
        db.update("INSERT INTO ttypychodu (TypChodu_Id, TypChoduTxt) VALUES (1, 'Oběd')");
        db.update("INSERT INTO tchody (Chod_Id, ChodTxt, SymbolTerminalu, TypChodu) VALUES (10, 'Oběd 1', 'O', 1)");
        db.update("INSERT INTO tcenik (Kategorie_Id, Chod_Id, PlatnostCenyOd, Cena1VcetneDPH, Cena2VcetneDPH) VALUES (1, 10, '2020-01-01', 50, 50)");
        db.update("INSERT INTO rtr_sablony (variant, id_misto, platiOd, daysObjednat, daysZrusit, objednatdo, zrusitdo) VALUES (10, 1, '2020-01-01', 1, 1, '14:00', '14:00')");
        db.update("INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto, DruhPlatbyTxt) VALUES (1, 1, 'Vklad')");
        db.update("INSERT INTO tzpusobplatby (ZpusobPlatby_Id, ZpusobPlatbyTxt) VALUES (1, 'Hotově')");
        db.update("INSERT INTO tzdrojeobj (ZdrojObj_Id, ZdrojObjTxt) VALUES (3, 'Web')");
        // Encoded with the context's own encoder, so the later passwordEncoder.matches checks
        // verify against the same scheme the actions use.
        String hash = passwordEncoder.encode("heslo123");
        // The day is set to 1 before going back a month, so the result is always the first of last
        // month, whatever today's date.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        // Two diners with logins novak1 and novak2, records 101 and 102, and an email each, which
        // the recovery test needs to find a diner by login.
        for (int id = 1; id <= 2; id++) {
            db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, defaultVydejna, StravnikLoginName, StravnikPassword) "
                    + "VALUES (?, 'Jan', 'Novák', 1, ?, ?)", id, "novak" + id, hash);
            db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd, Kategorie_Id, StravnikEmail) VALUES (?, ?, '2020-01-01', 1, ?)",
                    id, 100 + id, "novak" + id + "@example.com");
            // 500 paid on the first day of last month
            db.update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby, ZpusobPlatby_Id) VALUES (?, 1, 500, ?, 1)", id, lastMonth.getTime());
        }
        // Seven days ahead, far enough that the 14:00 limits of the day before have not passed.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_MONTH, 7);
        day = DAY.format(week.getTime());
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
        if (faces != null) {
            faces.release();
        }
    }

    /** Logs the diner in as the login does: the user from the database with the credit reckoned. */
    private CanteenUser login(int stravniciId) {
        // Looked up by record number, with 0 as the first id. The balance is computed through the
        // controller and stored on the user, because the actions check orders against that cached
        // value.
        CanteenUser user = userDao.getUserById(0, stravniciId);
        user.setZustatekKreditu(userController.actualizeZustatekKreditu(user));
        // ROLE_USER authorities and null credentials, so the token is marked authenticated like
        // one from a real login.
        CanteenUserDetails details = new CanteenUserDetails(user.getLogin(), user.getPassword(), true, true, true, true, AuthorityUtils.createAuthorityList("ROLE_USER"));
        details.setUser(user);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
        return user;
    }

    private String orderId(int stravnikId) {
        // Returned as a string because the controller actions take ids as strings. queryForObject
        // throws unless exactly one order exists for the diner on the day.
        return db.queryForObject("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = ? AND Datum = ?", String.class, stravnikId, day);
    }

    private String text(String key) {
        // The Czech texts the actions return, so assertions compare whole messages rather than
        // keys.
        return localizationSource.getMessage(key, null, new Locale("cs"));
    }

    private String storedPassword() {
        return db.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = 1", String.class);
    }

    @Test
    public void orderMadeAndCancelledFromTheMainPage() {
        login(101);
        // The course id is passed as a string, as from the page; one piece is written for diner 1.
        assertTrue(userController.makeOrder(day, "10"));
        assertEquals(1, db.queryForObject("SELECT Kusu FROM tobjednavky WHERE Stravnik_Id = 1 AND Datum = ?", Integer.class, day).intValue());
        assertTrue(userController.deleteOrder(day, orderId(1)));
        assertEquals(0, db.queryForObject("SELECT count(*) FROM tobjednavky WHERE Stravnik_Id = 1", Integer.class).intValue());
    }

    @Test
    public void burzaOfferTakenByAnotherUser() {
        login(101);
        assertTrue(userController.makeOrder(day, "10"));
        // Diner 1 offers his piece on the burza. Logging in as 102 replaces the authentication, so
        // the take that follows acts for diner 2.
        assertTrue(userController.plusBurza(day, orderId(1)));
        login(102);
        assertTrue(userController.getBurza(day, "10", null, "1"));
        // The piece moves rather than copies: diner 2 now has one piece and diner 1 has no row
        // left.
        assertEquals(1, db.queryForObject("SELECT Kusu FROM tobjednavky WHERE Stravnik_Id = 2 AND Datum = ?", Integer.class, day).intValue());
        assertEquals(0, db.queryForObject("SELECT count(*) FROM tobjednavky WHERE Stravnik_Id = 1", Integer.class).intValue());
    }

    @Test
    public void passwordChangedFromSettingsOnlyWhenTheNewPasswordsMatch() {
        // Needed before the action, because it adds FacesMessages to the current context.
        faces = new TestFacesContext();
        CanteenUser user = login(101);
        user.setPasswordcurrent("heslo123");
        user.setPassword("noveHeslo1");
        user.setPasswordsecond("noveHeslo2");
        // The two new passwords differ, so the error text comes back and the stored hash still
        // matches the old password.
        assertEquals(text("errorMustBeBothSamePasswords"), userController.passwordSaveSettingAction());
        assertTrue(passwordEncoder.matches("heslo123", storedPassword()));
        user.setPasswordsecond("noveHeslo1");
        // Once they match, the success text comes back and the stored hash now matches the new
        // one.
        assertEquals(text("successPasswordChange"), userController.passwordSaveSettingAction());
        assertTrue(passwordEncoder.matches("noveHeslo1", storedPassword()));
    }

    @Test
    public void historyOfLastMonthWithOrdersAndPayments() {
        Calendar cal = Calendar.getInstance();
        Calendar previous = Calendar.getInstance();
        previous.set(Calendar.DAY_OF_MONTH, 1);
        previous.add(Calendar.MONTH, -1);
        // The range of last month, computed from today.
        String range = HistoryReportServiceImpl.getPreviousRange(cal);
        // one lunch on the 10th of last month; the closings of last month and the month before
        previous.set(Calendar.DAY_OF_MONTH, 10);
        db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC2, ZdrojObj_Id) VALUES (1, 1, ?, 10, 1, 1, 3)", previous.getTime());
        // A closing of 450 for the reported month and 0 for the month before it, whose range comes
        // from computePreviousRange.
        db.update("INSERT INTO pavzust (oscis, obdobi, zustatek) VALUES (1, ?, 450), (1, ?, 0)", range, HistoryReportServiceImpl.computePreviousRange(range));
        db.update("INSERT INTO pavpoctyobj (oscis, obdobi, O) VALUES (1, ?, 1)", range);
        db.update("INSERT INTO verze (iCanteen) VALUES ('test')");
        CanteenUser user = login(101);

        // The model bean's default selected range is last month, and its start and end dates bound
        // that month.
        HistoryPaymentModel model = (HistoryPaymentModel) context.getBean("historyPaymentModel");
        assertEquals(range, model.getSelectedRange());
        // The one lunch of last month at a price of 50.
        assertEquals(50, userController.getOrdersSum(model.getStartDate(), model.getEndDate()), 0.001);
        // the payments of the month as the report reckons them: meals 50 + closing 450 - opening 0
        assertEquals(500, userController.getPaymentsSum(model.getStartDate(), model.getEndDate(), model.getPreviousRange(), range), 0.001);
        // The O column of the period row is read back as the number of lunches.
        assertEquals(1, context.getBean(GlobalCanteenService.class).getPavPoctyObj(user.getId(), range).getObedy());
        String report = historyReportService.getHtmlReport(user);
        // The report lists the ordered dish with its pieces, the payment type and method, and the
        // amounts 50, 500 and 450.
        assertTrue(report, report.contains("Oběd 1 - 1 ks objednáno") && report.contains("Vklad, Hotově"));
        assertTrue(report, report.contains(">50.0 kč") && report.contains(">500.0 Kč") && report.contains(">450.0 Kč"));
    }

    /** The other items of the reported month (20), not of the month before (7): payments 20 + 450 - 0. */
    @Test
    public void historyReportTakesTheOtherItemsOfItsMonth() {
        String range = HistoryReportServiceImpl.getPreviousRange(Calendar.getInstance());
        // If the month before's other items of 7 were used by mistake, the payments would come to
        // 7 + 450 - 0 = 457 instead of 470.
        db.update("INSERT INTO pavzust (oscis, obdobi, zustatek, jine) VALUES (1, ?, 450, 20), (1, ?, 0, 7)", range, HistoryReportServiceImpl.computePreviousRange(range));
        db.update("INSERT INTO pavpoctyobj (oscis, obdobi) VALUES (1, ?)", range);
        db.update("INSERT INTO verze (iCanteen) VALUES ('test')");
        CanteenUser user = login(101);

        HistoryPaymentModel model = (HistoryPaymentModel) context.getBean("historyPaymentModel");
        assertEquals(470, userController.getPaymentsSum(model.getStartDate(), model.getEndDate(), model.getPreviousRange(), range), 0.001);
        String report = historyReportService.getHtmlReport(user);
        assertTrue(report, report.contains(">20.0 kč") && report.contains(">470.0 Kč"));
        // February 2023 has 28 days: its month before is January also late in a month
        HistoryPaymentModel february = new HistoryPaymentModel();
        // Ranges are two-digit month then two-digit year, so February 2023's previous range is
        // January 2023.
        february.setSelectedRange("0223");
        assertEquals("0123", february.getPreviousRange());
    }

    /** main.jsp's menu: a dish without text shows all its recipe names; a soup without servery is listed once. */
    @Test
    public void menuOfTheDayWithRecipeNamesAndSoups() {
        // splitSoup is switched on and the bean re-reads the setting before the menu is built.
        db.update("UPDATE rtr_settings SET splitSoup = 1");
        globalSetting.init();
        // Recipes 1, 2 and 8 for the day; the place 1 dish references them through r0, r1 and r7
        // and has no text of its own, so its item becomes their names joined in column order.
        db.update("INSERT INTO recepty (id, datum, nazev) VALUES (1, ?, 'Vývar'), (2, ?, 'Svíčková'), (8, ?, 'Knedlík')", day, day, day);
        db.update("INSERT INTO jidlo (cid, Id_misto, Datum, schvaleno, r0, r1, r7) VALUES (10, 1, ?, 1, 1, 2, 8)", day);
        // place 9 has no servery row, so the servery text is null
        db.update("INSERT INTO jidlo (cid, Id_misto, Datum, schvaleno, str) VALUES (10, 9, ?, 1, 'Česneková; Řízek'), (10, 9, ?, 1, 'Česneková; Guláš')", day, day);

        List<String> items = new ArrayList<>();
        for (MenuDto item : context.getBean(MenuService.class).getMenuOnDay(day, "cs", false)) {
            items.add(item.getDish() + ": " + item.getMenuItem());
        }
        // Sorted so that the assertion does not depend on the order the service returns.
        Collections.sort(items);
        assertEquals(Arrays.asList("Oběd 1: Guláš", "Oběd 1: Vývar, Svíčková, Knedlík", "Oběd 1: Řízek", "Polévka: Česneková"), items);
    }

    @Test
    public void passwordRecoveredByTokenOnce() {
        faces = new TestFacesContext();
        // Fetched by name from the context; recovering for novak1 writes a reset token row for
        // stats id 1.
        PasswordRecoveryService recovery = (PasswordRecoveryService) context.getBean("passwordRecoveryService");
        recovery.setUsername("novak1");
        recovery.recoverPasswordAction();
        String token = db.queryForObject("SELECT token FROM ic_passwordreset_request WHERE stravnik_id = 1", String.class);

        recovery.setNewPassword("obnoveno12");
        recovery.setNewPasswordConfirmation("obnoveno12");
        // attrListener copies it from the button's recoveryToken attribute (the link's token)
        recovery.setRecoveryToken(token);
        // The token read from the database opens the change, and the stored hash then matches the
        // new password.
        assertEquals(text("successPasswordChange"), recovery.passwordSaveSettingAction());
        assertTrue(passwordEncoder.matches("obnoveno12", storedPassword()));
        // the token is used up
        assertTrue(recovery.passwordSaveSettingAction().contains("Token není validní"));
    }

    /** The least FacesContext for the test thread: the actions only add their messages to it. */
    private static class TestFacesContext extends FacesContext {
        /**
         * Registers itself as the thread's current context through FacesContext's protected static
         * setter; release, called from tearDown, removes it again.
         */
        TestFacesContext() {
            setCurrentInstance(this);
        }
        /**
         * Messages are discarded, so tests check the actions' returned texts instead. Every other
         * member returns null or false, so an action needing more than addMessage would fail here.
         */
        @Override public void addMessage(String clientId, FacesMessage message) { }
        @Override public Application getApplication() { return null; }
        @Override public Iterator<String> getClientIdsWithMessages() { return null; }
        @Override public ExternalContext getExternalContext() { return null; }
        @Override public FacesMessage.Severity getMaximumSeverity() { return null; }
        @Override public Iterator<FacesMessage> getMessages() { return null; }
        @Override public Iterator<FacesMessage> getMessages(String clientId) { return null; }
        @Override public RenderKit getRenderKit() { return null; }
        @Override public boolean getRenderResponse() { return false; }
        @Override public boolean getResponseComplete() { return false; }
        @Override public ResponseStream getResponseStream() { return null; }
        @Override public void setResponseStream(ResponseStream responseStream) { }
        @Override public ResponseWriter getResponseWriter() { return null; }
        @Override public void setResponseWriter(ResponseWriter responseWriter) { }
        @Override public UIViewRoot getViewRoot() { return null; }
        @Override public void setViewRoot(UIViewRoot root) { }
        @Override public void release() { setCurrentInstance(null); }
        @Override public void renderResponse() { }
        @Override public void responseComplete() { }
    }
}
