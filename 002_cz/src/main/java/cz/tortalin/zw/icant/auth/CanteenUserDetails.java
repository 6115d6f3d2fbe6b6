/*
 * Adds one mutable field to the Spring Security user so that a login can carry the matching
 * canteen record; the constructor only forwards to User and never sets it.
 */
package cz.tortalin.zw.icant.auth;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Přihlášený uživatel Spring Security nesoucí strávníka z databáze.
 */
public class CanteenUserDetails extends User {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setUser is called; the directory login test reads getUser().getId() from an
     * authenticated principal.
     */
    private CanteenUser user;

    public CanteenUserDetails(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }

    public CanteenUser getUser() {
        return user;
    }

    public void setUser(CanteenUser user) {
        this.user = user;
    }
}
