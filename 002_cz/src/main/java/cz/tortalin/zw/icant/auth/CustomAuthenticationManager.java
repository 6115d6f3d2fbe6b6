/*
 * Extends Spring's provider manager so that disabled kinds of authentication provider are dropped
 * once its properties are set. There are three kinds: LDAP, Active Directory and pre-authenticated
 * SSO, each with its own flag. All three flags default to false and are read only in
 * afterPropertiesSet, so they must be set before that call. A provider of a kind whose flag is
 * still false is removed from the list that getProviders returns. Providers of any other type are
 * left in place.
 */
package cz.tortalin.zw.icant.auth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

public class CustomAuthenticationManager extends ProviderManager implements AuthenticationManager {

    private static final Log LOGGER = LogFactory.getLog(CustomAuthenticationManager.class);

    private boolean ldapEnabled = false;
    private boolean adEnabled = false;
    private boolean keyshieldSsoEnabled = false;

    public CustomAuthenticationManager(List<AuthenticationProvider> providers) {
        super(providers);
    }

    public CustomAuthenticationManager(List<AuthenticationProvider> providers, AuthenticationManager parent) {
        super(providers, parent);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // Filtering runs only after the parent's own property checks have passed.
        filterProviders();
    }

    private synchronized void filterProviders() {
        List<AuthenticationProvider> filteredProviders = getProviders();
        // Matches are collected first and removed after the loop, because removing from the list
        // inside the for-each could throw ConcurrentModificationException.
        List<AuthenticationProvider> foundForRemove = new ArrayList<AuthenticationProvider>();
        for (AuthenticationProvider authenticationProvider : filteredProviders) {
            // Each kind is tested against its own flag. For example, with only adEnabled set, LDAP
            // and pre-authenticated providers are removed and the Active Directory provider stays.
            if (authenticationProvider instanceof LdapAuthenticationProvider && !ldapEnabled) {
                foundForRemove.add(authenticationProvider);
                LOGGER.info("LDAP Authentication Provider Disabled");
            }
            if (authenticationProvider instanceof ActiveDirectoryLdapAuthenticationProvider && !adEnabled) {
                foundForRemove.add(authenticationProvider);
                LOGGER.info("Active Directory Authentication Provider Disabled");
            }
            if (authenticationProvider instanceof PreAuthenticatedAuthenticationProvider && !keyshieldSsoEnabled) {
                foundForRemove.add(authenticationProvider);
                LOGGER.info("KeyShield SSO Authentication Provider Disabled");
            }
        }
        // Removal works on the same list getProviders returned. A provider added to foundForRemove
        // more than once does no harm.
        filteredProviders.removeAll(foundForRemove);
    }

    /**
     * @return the ldapEnabled
     */
    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    /**
     * @param ldapEnabled the ldapEnabled to set
     */
    public void setLdapEnabled(boolean ldapEnabled) {
        // Changing this or the other flags after afterPropertiesSet has no effect, since filtering
        // has already run by then.
        this.ldapEnabled = ldapEnabled;
    }

    /**
     * @return the adEnabled
     */
    public boolean isAdEnabled() {
        return adEnabled;
    }

    /**
     * @param adEnabled the adEnabled to set
     */
    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    /**
     * @return the keyshieldSsoEnabled
     */
    public boolean isKeyshieldSsoEnabled() {
        return keyshieldSsoEnabled;
    }

    /**
     * @param keyshieldSso the keyshieldSsoEnabled to set
     */
    public void setKeyshieldSsoEnabled(boolean keyshieldSso) {
        this.keyshieldSsoEnabled = keyshieldSso;
    }
}
