/*
 * Backs the password recovery pages. One action issues a one-hour random token for a user name,
 * and the other uses a submitted token to set a new password. Form values arrive through the
 * setters. attrListener copies the token from the triggering component before
 * passwordSaveSettingAction reads it. Both actions post their result text as a FacesMessage under
 * the passwordSetting:errorMessage client id and also return that same text.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.mailing.MailingDao;

import java.util.Calendar;
import java.util.UUID;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class PasswordRecoveryService {

    private static final Log logger = LogFactory.getLog(PasswordRecoveryService.class);

    private String username;
    private String recoveryToken;

    private String newPassword;
    private String newPasswordConfirmation;

    @Autowired
    private UserDao userDao;

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private AuditFunction auditFunction;

    @Autowired
    private PasswordService passwordService;

    /**
     * Both flags come from the mail.enabled and mail.passwordrecoverysend.enabled properties and
     * are exposed through the getters below.
     */
    @Value("${mail.enabled}")
    private boolean mailEnabled;

    @Value("${mail.passwordrecoverysend.enabled}")
    private boolean passwordRecoveryEnabled;

    /**
     * Overwrites recoveryToken with the component's recoveryToken attribute, so it must run before
     * the action that consumes the token.
     */
    public void attrListener(ActionEvent event) {
        recoveryToken = (String) event.getComponent().getAttributes().get("recoveryToken");
    }

    public String passwordSaveSettingAction() {
        String result = "";
        // A token that maps to no user ends with a fixed Czech message, and no password or token
        // is changed.
        Integer stravniciId = userDao.getUserByToken(recoveryToken);
        if (stravniciId == null) {
            result = "Vaše heslo nebylo možné změnit. Token není validní. Požádejte o obnovení hesla znovu.";
        } else {
            CanteenUser user = userDao.getUserById(0, stravniciId);
            // The stored password fills the current-password slot, and verified=true below skips
            // matching it anyway, so the user does not need to know the old password.
            user.setPasswordcurrent(user.getPassword());
            user.setPassword(newPassword);
            user.setPasswordsecond(newPasswordConfirmation);
            // The password service's result text becomes the page message, whether the change
            // succeeded or was rejected.
            result = passwordService.passwordSaveSetting(user, true);
            // Tokens are invalidated after every attempt with a valid token, even a rejected one,
            // so a failed attempt needs a new recovery request.
            userDao.invalidateTokens(user);
        }
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
        return result;
    }

    public String recoverPasswordAction() {
        String result = "Na vaší e-mailovou adresu jsme odeslali e-mail s žádostí o obnovení hesla.";
        Integer userId = userDao.getUserIdWithEmailByUserName(username);
        // Both null and 0 count as having no user with a usable e-mail.
        if (userId != null && userId != 0) {
            // Token bude 1 hodinu platný
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, 1);

            // A random UUID string serves as the token and is stored with its expiry. For example,
            // a request at 14:20 by the server clock gets an expiry of 15:20.
            String token = UUID.randomUUID().toString();
            mailingDao.requestPasswordRecoveryForUser(userId, token, cal.getTime());
            // Audit request
            String log = "***PASSWORD*** . Požadavek na reset hesla uživatelem: " + username;
            logger.info(log);
            auditFunction.audit(userId, AuditFunction.AuditType.PASSWORD_RECOVERY.getTypeId(), log);
        } else {
            result = "Pro vaše uživatelské jméno neevidujeme žádný platný e-mail, na který bychom mohli zaslat odkaz pro obnovení hesla.";
        }
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
        return result;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getNewPasswordConfirmation() {
        return newPasswordConfirmation;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirmation) {
        this.newPasswordConfirmation = newPasswordConfirmation;
    }

    public String getRecoveryToken() {
        return recoveryToken;
    }

    public void setRecoveryToken(String recoveryToken) {
        this.recoveryToken = recoveryToken;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public void setMailEnabled(boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
    }

    public boolean isPasswordRecoveryEnabled() {
        return passwordRecoveryEnabled;
    }

    public void setPasswordRecoveryEnabled(boolean passwordRecoveryEnabled) {
        this.passwordRecoveryEnabled = passwordRecoveryEnabled;
    }
}
