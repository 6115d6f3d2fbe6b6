/*
 * Runs scheduled mailings. Each public method gathers recipients from MailingDao, builds Velocity
 * model maps and passes them to EmailNotificationService. Low-credit and no-order notices go out
 * as one shared message that carries only a link. History reports and password links are personal
 * messages with name, login and extra data. Password links also need a token from UserDao, and
 * each request is marked as sent after its mail, so a request is mailed once.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.auth.register.PasswordService;
import cz.tortalin.zw.icant.db.HistoryReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Plánované úlohy rozesílání e-mailů, jedna pro každou MailingTemplate (spouští je task:scheduled-tasks
 * v mail.xml). Žádná úloha nic nerozesílá, dokud mail.enabled není true.
 */
public class ApplicationMailer {

    private static final Log logger = LogFactory.getLog(ApplicationMailer.class);

    /** Velocity šablona se jmenuje podle MailingTemplate, např. noOrdersMailing.vm. */
    private static final String TEMPLATE_SUFFIX = ".vm";

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private EmailNotificationService emailNotificationService;

    @Autowired
    private HistoryReportService historyReportService;

    @Autowired
    private PasswordService passwordService;

    /**
     * Checked first by every sending method; checkPasswordEncoding is the only method that runs
     * regardless of it.
     */
    @Value("${mail.enabled}")
    private boolean mailEnabled;

    /**
     * A second switch, consulted only by sendPasswordRecoveryMail and only after mailEnabled.
     */
    @Value("${mail.passwordrecoverysend.enabled}")
    private boolean passwordRecoveryEnabled;

    /** Adresa aplikace pro odkazy v e-mailech, např. http://localhost:8080/icant */
    @Value("${mail.link.baseUrl}")
    private String baseUrl;

    /** Stránka pro nastavení nového hesla, připojí se k baseUrl i s parametrem tokenu. */
    @Value("${mail.link.passwordRecovery}")
    private String passwordRecoveryPage;

    /**
     * Upozornění uživatelům, kteří nemají objednáno na příští týden (jeden společný e-mail).
     */
    public void sendNoOrdersMail() {
        if (!mailEnabled) return;
        List<String> recipients = mailingDao.getUsersNoOrdersForNextWeek();
        logger.info("Upozornění na chybějící objednávky, počet adresátů: " + recipients.size());
        // The shared body carries only the link, so its template cannot use per-user fields; the
        // whole recipient list is passed in one call.
        emailNotificationService.sendHtmlNotification(recipients, sharedMessage("Nemáte objednáno na příští týden", MailingTemplate.NO_ORDERS));
    }

    /**
     * Upozornění uživatelům, jejichž konto kleslo pod zvolenou částku (jeden společný e-mail).
     */
    public void sendKreditMail() {
        if (!mailEnabled) return;
        List<String> recipients = mailingDao.getUsersKreditLessThanAmount();
        logger.info("Upozornění na nízký kredit, počet adresátů: " + recipients.size());
        emailNotificationService.sendHtmlNotification(recipients, sharedMessage("Nízký stav konta", MailingTemplate.KREDIT_SEND));
    }

    /**
     * Měsíční přehled konta, každému uživateli jeho vlastní.
     */
    public void sendHistoryReport() {
        if (!mailEnabled) return;
        // Messages are collected first and sent in one call at the end, so a failure during
        // sending affects the whole batch rather than one user.
        List<PrivateMailMessage> messages = new ArrayList<>();
        for (Integer stravniciId : mailingDao.getUsersForHistoryReport()) {
            // Chyba u jednoho uživatele (např. chybějící uzávěrka) nezastaví ostatní.
            try {
                CanteenUser user = userDao.getUserById(0, stravniciId);
                Map<String, Object> body = userData(user);
                // The report is built from that user's record; the mail address is looked up
                // separately by the same stravniciId.
                body.put("report", historyReportService.getHtmlReport(user));
                messages.add(privateMessage("Přehled konta za minulý měsíc", body, mailingDao.getUserMailById(stravniciId), MailingTemplate.HISTORY_REPORT));
            } catch (Exception ex) {
                logger.error("Přehled konta pro stravnici_id " + stravniciId + " nebylo možné připravit.", ex);
            }
        }
        logger.info("Přehled konta, počet adresátů: " + messages.size());
        // Called even when every user failed and the list is empty.
        emailNotificationService.sendHtmlNotification(messages);
    }

    /**
     * Odkaz pro obnovení hesla na žádost uživatele (PasswordRecoveryService).
     */
    public void sendPasswordRecoveryMail() {
        if (!mailEnabled || !passwordRecoveryEnabled) return;
        // Both password mailings share sendPasswordLinks and differ only in the query, the subject
        // and the template.
        sendPasswordLinks(mailingDao.getUsersForPasswordRecoverySend(), "Obnovení hesla", MailingTemplate.PASSWORD_RECOVERY_SEND);
    }

    /**
     * Odkaz pro nastavení hesla z požadavků na zaslání hesla.
     */
    public void sendPasswordMail() {
        if (!mailEnabled) return;
        sendPasswordLinks(mailingDao.getUsersForPasswordSend(), "Nastavení hesla", MailingTemplate.PASSWORD_SEND);
    }

    /**
     * Převod hesel do BCrypt; PasswordService sám kontroluje nastavení checkPasswordTask.
     */
    public void checkPasswordEncoding() {
        // Not guarded by mailEnabled, unlike every sending method here.
        passwordService.checkPasswordEncoding();
    }

    /**
     * Každému čekajícímu požadavku pošle odkaz s platným tokenem a požadavek označí jako odeslaný.
     * Bez platného tokenu se nic neodešle a požadavek zůstává čekat.
     */
    private void sendPasswordLinks(List<Integer> stravniciIds, String subject, MailingTemplate template) {
        for (Integer stravniciId : stravniciIds) {
            try {
                CanteenUser user = userDao.getUserById(0, stravniciId);
                // The token and the sent mark use the loaded user's id, while the address lookup
                // uses stravniciId; these are two different keys.
                String token = userDao.getPasswordResetToken(user.getId());
                if (token == null) {
                    logger.warn("Uživatel stravnik_id " + user.getId() + " nemá platný token, e-mail " + template + " neodeslán.");
                    continue;
                }
                Map<String, Object> body = userData(user);
                // Plain concatenation with no separator, so any slash or query prefix must already
                // end the configured page value.
                body.put("link", baseUrl + passwordRecoveryPage + token);
                // Each request gets its own one-message send, so one failing address does not stop
                // the others.
                List<PrivateMailMessage> messages = new ArrayList<>();
                messages.add(privateMessage(subject, body, mailingDao.getUserMailById(stravniciId), template));
                emailNotificationService.sendHtmlNotification(messages);
                // Marked only after the send returns; if sending throws, the request stays pending
                // and is tried again on the next run.
                mailingDao.markMailAsSent(user.getId(), template.getTemplateId());
                logger.info("Odeslán e-mail " + template + " uživateli stravnik_id " + user.getId());
            } catch (Exception ex) {
                logger.error("E-mail " + template + " pro stravnici_id " + stravniciId + " nebylo možné odeslat.", ex);
            }
        }
    }

    private MailMessage sharedMessage(String subject, MailingTemplate template) {
        Map<String, Object> body = new HashMap<>();
        // A new map on every call, so the shared message never picks up keys added for private
        // ones.
        body.put("link", baseUrl);
        return new MailMessage(subject, body, template.getTemplateName() + TEMPLATE_SUFFIX);
    }

    private PrivateMailMessage privateMessage(String subject, Map<String, Object> body, String reciever, MailingTemplate template) {
        PrivateMailMessage message = new PrivateMailMessage(subject, body, reciever);
        // The template is set after construction because the constructor used here takes no
        // template.
        message.setTemplate(template.getTemplateName() + TEMPLATE_SUFFIX);
        return message;
    }

    private Map<String, Object> userData(CanteenUser user) {
        // A fresh map for each user; callers add their own key, report or link, before building
        // the message.
        Map<String, Object> body = new HashMap<>();
        body.put("firstName", user.getFirstName());
        body.put("lastName", user.getLastName());
        body.put("login", user.getLogin());
        return body;
    }
}
