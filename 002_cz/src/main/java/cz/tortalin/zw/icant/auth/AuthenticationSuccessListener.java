package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.AuditFunction;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Listener pro úspěšné přihlášení autentizačního uživatele
 * Provede inicializaci relevantních dat o uživateli
 */
public class AuthenticationSuccessListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

    private static final Log LOGGER = LogFactory.getLog(AuthenticationSuccessListener.class);
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private UserController userController;

    @Autowired
    private AuditFunction auditFunction;

    @Override
    @Transactional
    public void onApplicationEvent(InteractiveAuthenticationSuccessEvent event) {
        // The principal must be a CanteenUserDetails, or this cast throws ClassCastException.
        CanteenUser user = ((CanteenUserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
        //Nastavíme přásně aktuální informace o zůstatku kreditu a aktuální měsíční spotřebě
        user.setZustatekKreditu(getUserController().actualizeZustatekKreditu(user));
        user.setMesicniSpotreba(getUserController().actualizeMesicniSpotreba(user));
        // Runs after credit and consumption are refreshed, so the logged and audited state
        // reflects the current figures.
        user.loadNotifications();
        // The log uses the socket address, while the audit uses the forwarded-aware address.
        // Behind a proxy the two can differ.
        LOGGER.info("Přihlášen uživatel" +  user.getInfoForDebug() + " IP:" +
                request.getRemoteAddr());
        // This login record is written after the user was loaded, so the last login shown to the
        // user is the previous one.
        auditFunction.audit(user.getId(), AuditFunction.AuditType.LOGIN_WEB.getTypeId(), getClientIpAddress(request));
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
     * Same rule as AuthenticationFailListener.getClientIpAddress: the first X-Forwarded-For entry,
     * or the remote address when the header is missing or has no entry.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        if (xForwardedForHeader == null || !new StringTokenizer(xForwardedForHeader, ",").hasMoreTokens()) {
            return request.getRemoteAddr();
        }
        // The general format of the field is: X-Forwarded-For: client, proxy1, proxy2 ...
        // we only want the client
        return new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
    }
}
