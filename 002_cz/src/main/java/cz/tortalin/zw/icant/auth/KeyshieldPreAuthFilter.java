/*
 * Builds one KeyShield client at startup when enabled, then for each request asks it who is signed
 * in at the request's remote address and returns that name as the principal. Any client failure is
 * logged as a warning and treated as no principal, so the request goes on unauthenticated rather
 * than failing. The setters must all run before afterPropertiesSet, because the client is created
 * there from their values.
 */
package cz.tortalin.zw.icant.auth;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * Přihlášení přes KeyShield SSO: zeptá se serveru KeyShield, kdo je přihlášen na adrese klienta,
 * a jeho jméno předá PreAuthenticatedAuthenticationProvideru (KeyshieldUserDetailsService).
 * Vypnutý (enabled=false) se na nic neptá.
 */
public class KeyshieldPreAuthFilter extends AbstractPreAuthenticatedProcessingFilter {

    private static final Log LOGGER = LogFactory.getLog(KeyshieldPreAuthFilter.class);

    private boolean enabled;
    private String url;
    private String apiKey;
    //  atribut se jménem uživatele, pokud nevyplněn použije se screenName
    private String usernameAttribute;
    private KShieldClient client;

    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        if (enabled) {
            // An empty attribute counts as unset here and selects the three-argument constructor.
            client = usernameAttribute == null || usernameAttribute.isEmpty()
                    ? new KShieldClient(url, apiKey, null)
                    : new KShieldClient(url, apiKey, null, usernameAttribute);
        }
    }

    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        // Null when the filter is disabled or before afterPropertiesSet; a null principal makes
        // the base filter skip pre-authentication for this request.
        if (client == null) {
            return null;
        }
        try {
            UserInfo userInfo = client.getUserByIP(request.getRemoteAddr(), usernameAttribute);
            return userInfo == null ? null : userInfo.getUsername();
        } catch (KShieldClientException e) {
            LOGGER.warn("KeyShield SSO: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        // A fixed non-null value, because the pre-authenticated provider rejects a token that has
        // no credentials; the value itself is never checked.
        return "keyshield";
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }
}
