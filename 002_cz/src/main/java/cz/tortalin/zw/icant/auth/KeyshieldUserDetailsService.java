/*
 * Resolves a user for Keyshield sign-in by matching the given name against a database column
 * chosen in configuration, not against the login name. The stored password is never read. Every
 * returned details object carries a fixed password string, so the match on the column alone
 * identifies the user. Rows are checked against their validity dates; the first valid row, newest
 * stravnici_id first, is returned. If none is valid, the last row read is returned disabled. No
 * row, or a database failure, ends in UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class KeyshieldUserDetailsService extends JdbcDaoSupport implements UserDetailsService {

    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;
    /**
     * Injected from the ldap.joinColumn property and spliced into the WHERE clause as text,
     * because a placeholder can bind only values, not column names. It must name a column of the
     * joined tables.
     */
    @Value("${ldap.joinColumn}")
    private String ldapColumn;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        try {
            CanteenUserDetails canteenUser = null;

            // There is no filter on password, lock state or family links here. Locked and expired
            // accounts come back and are judged row by row below.
            SqlRowSet list = getJdbcTemplate().queryForRowSet(
                    "SELECT *, tstravnicistat.StravnikLoginName, tstravnicistat.StravnikPassword, tstravnici.stravnik_id, tstravnici.stravnici_id, tstravnici.platnostOd, tstravnici.PlatnostDo, tstravnicistat.accountLocked "
                    + "FROM tstravnicistat LEFT JOIN tstravnici "
                    + "ON (tstravnicistat.stravnik_Id=tstravnici.stravnik_Id) "
                    + "WHERE " + ldapColumn + "= ? "
                    + "ORDER BY Stravnici_id DESC",
                    new Object[]{username});

            if (list != null) {
                // Read once, so every row is compared against the same moment.
                Date datum = Calendar.getInstance().getTime();
                while (list.next()) {
                    List<GrantedAuthority> authorities = new ArrayList<>();
                    // Builds the full user from both ids. Its single role is the only authority
                    // granted.
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"), list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    Date platnostOd = list.getDate("platnostOd");
                    Date platnostDo = list.getDate("platnostDo");

                    //posunuti platnosti tak aby byla aktivni po cely den
                    if (platnostDo != null) {
                        // Stretches the end date to 23:59:59 of its day. An end stored at midnight
                        // then still counts as valid throughout that last day.
                        Calendar cPlatnostDo = Calendar.getInstance();
                        cPlatnostDo.setTime(platnostDo);
                        cPlatnostDo.set(Calendar.HOUR_OF_DAY, 23);
                        cPlatnostDo.set(Calendar.MINUTE, 59);
                        cPlatnostDo.set(Calendar.SECOND, 59);
                        platnostDo = cPlatnostDo.getTime();
                    }

                    boolean accountNonLocked = false;
                    // A locked account is still returned, only marked as locked, so the
                    // authentication layer can reject it with a status error instead of "not
                    // found".
                    if (list.getInt("accountLocked") == 0) {
                        accountNonLocked = true;
                    }

                    boolean enabled = false;
                    // Invalid when the start date is missing or still in the future, or when an
                    // end date exists and has passed.
                    if (platnostOd == null || platnostOd.compareTo(datum) > 0 || ((platnostDo != null) && (platnostDo.compareTo(datum) < 0))) {
                        //uzivatel je neaktivni
                    } else {
                        enabled = true;
                        //prvni aktivni uzivatel vyhrava
                        canteenUser = new CanteenUserDetails(username, "keyshield", true, enabled, true, accountNonLocked, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    }
                    // Each invalid row replaces the previous one, so the last row read, the lowest
                    // stravnici_id, is what gets returned when none is valid.
                    canteenUser = new CanteenUserDetails(username, "keyshield", true, enabled, true, accountNonLocked, authorities);
                    canteenUser.setUser(user);
                }
                if (canteenUser != null) {
                    return canteenUser;
                }
            }
        } catch (DataAccessException e) {
            logger.error(e);
            // Wraps database errors as a lookup failure and keeps the original cause.
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username, e);
        }
        // Reached only when the query produced no rows.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public String getLdapColumn() {
        return ldapColumn;
    }

    public void setLdapColumn(String ldapColumn) {
        this.ldapColumn = ldapColumn;
    }

}
