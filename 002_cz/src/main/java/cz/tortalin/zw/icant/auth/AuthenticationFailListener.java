/*
 * Logs each failed login caused by bad credentials, recording the submitted user name and the
 * client IP read from the injected request. The IP lookup is a static helper that prefers the
 * first X-Forwarded-For entry over the socket address.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;

public class AuthenticationFailListener implements
        ApplicationListener<AuthenticationFailureBadCredentialsEvent> {

    private static final Log LOGGER = LogFactory.getLog(AuthenticationFailListener.class);

    @Autowired
    private HttpServletRequest request;

    @Autowired
    UserController userController;

    @Override
    public void onApplicationEvent(AuthenticationFailureBadCredentialsEvent e) {
        LOGGER.info("Neúspěšný pokus o přihlášení uživatele: " + e.getAuthentication().getName() + " IP:" + getClientIpAddress(request));
    }

    /**
     * Returns the text before the first comma of X-Forwarded-For, trimmed, so "a , b" gives "a". A
     * missing header, an empty one, or one made only of commas falls back to getRemoteAddr().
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
