/*
 * Handles the event raised when an administrator switches into another user's account. It
 * refreshes the target user's credit balance, monthly spending and notifications, logs the switch
 * and writes a web-login audit record for the target user. The original user is read from the
 * current security context and the target from the event. The audit records the client address
 * resolved from X-Forwarded-For, while the log line uses the direct remote address.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.AuditFunction;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.switchuser.AuthenticationSwitchUserEvent;
import org.springframework.transaction.annotation.Transactional;

public class SwitchUserSuccessListener implements
        ApplicationListener<AuthenticationSwitchUserEvent> {

    private static final Log LOGGER = LogFactory.getLog(SwitchUserSuccessListener.class);

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private UserController userController;

    @Autowired
    private AuditFunction auditFunction;

    @Override
    @Transactional
    public void onApplicationEvent(AuthenticationSwitchUserEvent event) {
        // The principal in the security context is read as the administrator performing the
        // switch. The log message below names this account.
        CanteenUser user = ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
        CanteenUser targetUser = ((CanteenUserDetails) event.getTargetUser()).getUser();
        // The balance and monthly spending are recalculated through UserController and stored on
        // the target, so the switched session opens with current figures.
        targetUser.setZustatekKreditu(getUserController().actualizeZustatekKreditu(targetUser));
        targetUser.setMesicniSpotreba(getUserController().actualizeMesicniSpotreba(targetUser));
        targetUser.loadNotifications();
        LOGGER.info("Přihlášen uživatel" + targetUser.getInfoForDebug() + " skrze účet administrátora " + user.getName() + " IP:" + request.getRemoteAddr());
        // The audit is stored under the target user's id, not the administrator's.
        auditFunction.audit(targetUser.getId(), AuditFunction.AuditType.LOGIN_WEB.getTypeId(), getClientIpAddress(request));
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public AuditFunction getAuditFunction() {
        return auditFunction;
    }

    public void setAuditFunction(AuditFunction auditFunction) {
        this.auditFunction = auditFunction;
    }

    /**
     * Returns the first comma-separated entry of X-Forwarded-For, trimmed. For "client, proxy1" it
     * returns "client".
     */
    public static String getClientIpAddress(HttpServletRequest request) {

        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        // A missing header, or one made only of commas, has no token, so the direct remote address
        // is used instead.
        if (xForwardedForHeader == null || !new StringTokenizer(xForwardedForHeader, ",").hasMoreTokens()) {
            return request.getRemoteAddr();
        } else {
            // The general format of the field is: X-Forwarded-For: client, proxy1, proxy2 ...
            // we only want the client
            return new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
        }
    }

}
