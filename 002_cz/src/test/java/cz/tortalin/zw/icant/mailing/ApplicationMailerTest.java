package cz.tortalin.zw.icant.mailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.HistoryReportServiceImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The mail jobs against the test database (db.url from surefire) and a GreenMail SMTP server on a
 * free localhost port.
 * Diners: 901 Novák (no orders, balance 0, notifications on), 902 Svoboda (ordered, paid 500,
 * history report off), 903 Dvořák (notifications on, record expired in 2001).
 */
public class ApplicationMailerTest {

    private static final String[] PROPERTIES = {"mail.enabled", "mail.passwordrecoverysend.enabled",
        "mail.smtp.host", "mail.smtp.port", "mail.cron.noOrders", "mail.cron.kreditSend",
        "mail.cron.historyReport", "mail.cron.passwordSend", "mail.cron.checkPassword"};

    private static final Properties saved = new Properties();
    private static GreenMail greenMail;
    private static ClassPathXmlApplicationContext context;
    private static ApplicationMailer mailer;
    private static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        for (String property : PROPERTIES) {
            if (System.getProperty(property) != null) {
                saved.setProperty(property, System.getProperty(property));
            }
        }
        System.setProperty("mail.enabled", "true");
        System.setProperty("mail.passwordrecoverysend.enabled", "true");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(port));
        // The test runs the jobs itself; the schedule only on New Year's midnight.
        for (String cron : new String[]{"noOrders", "kreditSend", "historyReport", "passwordSend", "checkPassword"}) {
            System.setProperty("mail.cron." + cron, "0 0 0 1 1 ?");
        }
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        mailer = context.getBean(ApplicationMailer.class);
        db = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        if (context != null) {
            context.close();
        }
        greenMail.stop();
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        System.getProperties().putAll(saved);
    }

    @Before
    public void setUp() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        for (String table : new String[]{"rtr_settings", "rtr_status", "tkategorie", "tstravnici", "tstravnicistat", "ic_userpreferences",
                "tchody", "tcenik", "rtr_sablony", "jidlo", "tzasji", "tobjednavky", "tplatby", "tdruhplatby", "tuzaverka",
                "pavzust", "pavpoctyobj", "verze", "ic_sendmail_request", "ic_passwordreset_request"}) {
            db.update("DELETE FROM " + table);
        }
        db.update("INSERT INTO rtr_settings (id) VALUES (1)");
        db.update("INSERT INTO verze (ur) VALUES ('test')");
        db.update("INSERT INTO tkategorie (Kategorie_Id) VALUES (1)");
        db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, kreditSend) VALUES "
                + "(901, 'Jan', 'Novák', 'novak', 'heslo123', 100), (902, 'Eva', 'Svobodová', 'svobodova', ?, 100), "
                + "(903, 'Petr', 'Dvořák', 'dvorak', '$2a$10$abcdefghijklmnopqrstuuFJ1Jb9O7tL0PGSLdA2VlBx/a8Ko6gC6', 100)",
                new ShaPasswordEncoder(256).encodePassword("heslo123", null));
        db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd, PlatnostDo, Kategorie_Id, StravnikEmail) VALUES "
                + "(901, 9901, '2000-01-01', NULL, 1, 'novak@example.cz'), (902, 9902, '2000-01-01', NULL, 1, 'svobodova@example.cz'), "
                + "(903, 9903, '2000-01-01', '2001-01-01', 1, 'dvorak@example.cz')");
        for (int diner = 901; diner <= 903; diner++) {
            for (MailingTemplate template : new MailingTemplate[]{MailingTemplate.NO_ORDERS, MailingTemplate.KREDIT_SEND, MailingTemplate.HISTORY_REPORT}) {
                db.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (?, ?, ?)",
                        diner, template.toString(), String.valueOf(diner != 902 || template != MailingTemplate.HISTORY_REPORT));
            }
        }
        // Lunch in two weeks (after next Monday), ordered by 902 only; 902 paid 500.
        db.update("INSERT INTO tchody (Chod_Id, ChodTxt, ZobrazitChod) VALUES (1, 'Oběd', 1)");
        db.update("INSERT INTO tcenik (Kategorie_Id, Chod_Id, PlatnostCenyOd, Cena1VcetneDPH) VALUES (1, 1, '2000-01-01', 50)");
        db.update("INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, platiOd, platiDo) VALUES (1, 1, 0, '2000-01-01', '2099-12-31')");
        db.update("INSERT INTO jidlo (cid, Id_misto, Datum, schvaleno) VALUES (1, 1, CURDATE() + INTERVAL 14 DAY, 1)");
        db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (902, 1, CURDATE() + INTERVAL 14 DAY, 1, 1)");
        db.update("INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto) VALUES (1, 1)");
        db.update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby) VALUES (902, 1, 500, CURDATE())");
        context.getBean(CanteenSetting.class).init();
    }

    @Test
    public void noOrdersMailGoesToDinersWithoutOrdersOnly() throws Exception {
        mailer.sendNoOrdersMail();
        assertOneMail("novak@example.cz", "nemáte objednané");
    }

    @Test
    public void kreditMailGoesOnceToDinersBelowTheirAmount() throws Exception {
        mailer.sendKreditMail();
        assertOneMail("novak@example.cz", "klesl pod nastavenou částku");
        greenMail.purgeEmailFromAllMailboxes();
        mailer.sendKreditMail();
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void historyReportGoesToSubscribedDiners() throws Exception {
        Calendar now = Calendar.getInstance();
        String lastMonth = HistoryReportServiceImpl.getPreviousRange(now);
        String monthBefore = HistoryReportServiceImpl.computePreviousRange(lastMonth);
        db.update("INSERT INTO pavzust (oscis, obdobi, zustatek, jine) VALUES (901, ?, 300, 0), (901, ?, 500, 0)", lastMonth, monthBefore);
        db.update("INSERT INTO pavpoctyobj (oscis, obdobi, O) VALUES (901, ?, 4)", lastMonth);
        mailer.sendHistoryReport();
        String text = assertOneMail("novak@example.cz", "Rekapitulace za období");
        assertTrue(text, text.contains("300.0 Kč") && text.contains("4 ks"));
    }

    @Test
    public void passwordLinksAreSentOnceAndMarked() throws Exception {
        // 902 asks for recovery the way PasswordRecoveryService does; 901 has a password send request.
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.HOUR, 1);
        context.getBean(MailingDao.class).requestPasswordRecoveryForUser(902, "token-902", expires.getTime());
        db.update("INSERT INTO ic_passwordreset_request (stravnik_id, dateCreated, validUntil, token) VALUES (901, NOW(), NOW() + INTERVAL 1 HOUR, 'token-901')");
        db.update("INSERT INTO ic_sendmail_request (stravnik_id, template_id, dateCreated, dateRequestSend) VALUES (901, 4, NOW(), NOW())");
        // A request is due once dateRequestSend < NOW().
        Thread.sleep(1100);

        mailer.sendPasswordRecoveryMail();
        assertOneMail("svobodova@example.cz", "token=token-902");
        greenMail.purgeEmailFromAllMailboxes();
        mailer.sendPasswordMail();
        assertOneMail("novak@example.cz", "token=token-901");

        for (Map<String, Object> request : db.queryForList("SELECT result, dateSent FROM ic_sendmail_request")) {
            assertEquals(1, ((Number) request.get("result")).intValue());
            assertTrue(request.get("dateSent") != null);
        }
        greenMail.purgeEmailFromAllMailboxes();
        mailer.sendPasswordRecoveryMail();
        mailer.sendPasswordMail();
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /** A malformed address (that the database pattern lets through) is left out; the later batches still go. */
    @Test
    public void malformedAddressDoesNotStopTheOthers() throws Exception {
        db.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName) VALUES (900, 'Petr', 'Chybný', 'chybny')");
        db.update("INSERT INTO tstravnici (Stravnik_Id, Stravnici_Id, PlatnostOd, Kategorie_Id, StravnikEmail) VALUES (900, 9900, '2000-01-01', 1, 'chybny@example..cz')");
        db.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (900, ?, 'true')", MailingTemplate.NO_ORDERS.toString());
        EmailNotificationService service = context.getBean(EmailNotificationService.class);
        Object batchSize = ReflectionTestUtils.getField(service, "batchSize");
        ReflectionTestUtils.setField(service, "batchSize", 1);
        try {
            mailer.sendNoOrdersMail();
            assertOneMail("novak@example.cz", "nemáte objednané");
            greenMail.purgeEmailFromAllMailboxes();
            List<PrivateMailMessage> messages = new ArrayList<>();
            for (String address : new String[]{"chybny@example..cz", "novak@example.cz"}) {
                PrivateMailMessage message = new PrivateMailMessage("Test", Collections.<String, Object>singletonMap("link", "http://localhost/"), address);
                message.setTemplate(MailingTemplate.NO_ORDERS.getTemplateName() + ".vm");
                messages.add(message);
            }
            service.sendHtmlNotification(messages);
            assertOneMail("novak@example.cz", "nemáte objednané");
        } finally {
            ReflectionTestUtils.setField(service, "batchSize", batchSize);
        }
    }

    @Test
    public void nothingIsSentWhileMailIsDisabled() throws Exception {
        db.update("INSERT INTO ic_sendmail_request (stravnik_id, template_id, dateCreated, dateRequestSend) VALUES (901, 4, NOW(), NOW() - INTERVAL 1 MINUTE)");
        db.update("INSERT INTO ic_passwordreset_request (stravnik_id, dateCreated, validUntil, token) VALUES (901, NOW(), NOW() + INTERVAL 1 HOUR, 'token-901')");
        ReflectionTestUtils.setField(mailer, "mailEnabled", false);
        try {
            mailer.sendNoOrdersMail();
            mailer.sendKreditMail();
            mailer.sendPasswordMail();
        } finally {
            ReflectionTestUtils.setField(mailer, "mailEnabled", true);
        }
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertEquals(0, db.queryForObject("SELECT result FROM ic_sendmail_request", Integer.class).intValue());
    }

    @Test
    public void checkPasswordEncodingRewritesPlainAndShaToBcrypt() {
        String sha = db.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = 902", String.class);
        String bcrypt = db.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = 903", String.class);
        mailer.checkPasswordEncoding();
        assertEquals("heslo123", password(901));

        db.update("UPDATE rtr_settings SET checkPasswordTask = 1");
        context.getBean(CanteenSetting.class).init();
        mailer.checkPasswordEncoding();
        db.update("UPDATE rtr_settings SET checkPasswordTask = 0");
        PasswordEncoder encoder = context.getBean(PasswordEncoder.class);
        assertTrue(password(901).matches("\\$2.\\$10\\$.{53}") && encoder.matches("heslo123", password(901)));
        // The stored SHA value is what gets hashed: that string matches afterwards.
        assertTrue(password(902).matches("\\$2.\\$10\\$.{53}") && encoder.matches(sha, password(902)));
        assertEquals(bcrypt, password(903));
    }

    private String password(int diner) {
        return db.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = ?", String.class, diner);
    }

    /** Exactly one mail arrived, to the given address, its text contains the part and no unfilled field. */
    private String assertOneMail(String recipient, String part) throws Exception {
        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals(recipient, messages[0].getRecipients(Message.RecipientType.TO)[0].toString());
        String text = (String) messages[0].getContent();
        assertTrue(text, text.contains(part) && !text.contains("$messageData"));
        return text;
    }
}
