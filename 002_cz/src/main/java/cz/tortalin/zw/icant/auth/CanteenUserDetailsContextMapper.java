/*
 * Called by Spring Security's LDAP authentication with the directory context and login, and maps
 * that login to a canteen account in the database. The configured ldapColumn selects the column
 * the login is matched against. Each matching row is expanded into a CanteenUser through userDao
 * and wrapped in a CanteenUserDetails with one authority from that user's role. Validity dates
 * decide whether the details are enabled. Database errors and logins with no rows both end in
 * UsernameNotFoundException, and writing details back to the directory is refused.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

public class CanteenUserDetailsContextMapper extends JdbcDaoSupport implements UserDetailsContextMapper {

    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;
    //  nastaví se sloupec, na který se napojuje, pokud nevyplněn vybere se StravnikLoginName podle dříve
    private String ldapColumn;

    @Override
    public UserDetails mapUserFromContext(DirContextOperations dco, String username, Collection<? extends GrantedAuthority> clctn) {
        //vyhledá se v DB Kantýna uživatel s takovým  loginem 
        try {

            // An empty or missing column falls back to StravnikLoginName, and the fallback is
            // stored in the field. Later calls therefore skip this warning unless setLdapColumn
            // clears the value again.
            if (ldapColumn == null || ldapColumn.length() == 0) {
                logger.warn("Nezadán sloupec pro LDAP propojení, používám StravnikLoginName");
                ldapColumn = "StravnikLoginName";
            }

            // Only the login is bound as a parameter; the column name becomes part of the SQL
            // text. ldapColumn must therefore name a real column of the joined tables, or the
            // query fails with a DataAccessException.
            SqlRowSet rs = getJdbcTemplate().queryForRowSet("SELECT *, tstravnicistat.StravnikLoginName, tstravnicistat.StravnikPassword, tstravnici.stravnik_id, tstravnici.stravnici_id, tstravnici.platnostOd, tstravnici.PlatnostDo, tstravnicistat.accountLocked FROM tstravnicistat LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id WHERE " + ldapColumn + "= ?", new Object[]{username});

            if (rs != null) {
                Date now = Calendar.getInstance().getTime();

                CanteenUserDetails user = null;
                // One row per record of the same login. The first row valid now is returned at
                // once. Otherwise the last row read is returned, disabled. Each row gets its own
                // grantList, so only the role of the returned row is granted.
                while (rs.next()) {
                    List<GrantedAuthority> grantList = new ArrayList<GrantedAuthority>();
                    //doplní správné údaje o uživateli
                    CanteenUser canteenUser = userDao.getUserById(rs.getInt("stravnik_id"), rs.getInt("stravnici_id"));

                    //přidá podle role oprávnění  pro Spring Security
                    grantList.add(new SimpleGrantedAuthority(canteenUser.getRole()));
                    //kontroluje platnost stravníka
                    Date platnostOd = rs.getDate("platnostOd");
                    // The end date is moved to 23:59:59 of its day, so a record whose end date is
                    // today stays valid all day instead of expiring at the midnight that starts
                    // it.
                    Date platnostDo = rs.getDate("platnostDo");
                    if (platnostDo != null) {
                        Calendar platnostDoOraveno = Calendar.getInstance();
                        platnostDoOraveno.setTime(platnostDo);
                        platnostDoOraveno.set(Calendar.HOUR_OF_DAY, 23);
                        platnostDoOraveno.set(Calendar.MINUTE, 59);
                        platnostDoOraveno.set(Calendar.SECOND, 59);
                        platnostDo = platnostDoOraveno.getTime();
                    }
                    boolean accountNonLocked = false;
                    // Any non-zero accountLocked locks the account. The lock is applied even to a
                    // row whose dates make it enabled.
                    if (rs.getInt("accountLocked") == 0) {
                        accountNonLocked = true;
                    }
                    boolean enable = false;
                    String stravnikPassword = rs.getString("StravnikPassword");
                    // A null password column is replaced by a fixed string, so the details object
                    // always receives a non-null password.
                    if (stravnikPassword == null) {
                        stravnikPassword = "fakeldappassword";
                    }
                    // A row is valid when its start date is set and not after now, and its end
                    // date is either missing or not before now. A row without a start date is
                    // never valid.
                    if (platnostOd != null && platnostOd.compareTo(now) <= 0 && (platnostDo == null || platnostDo.compareTo(now) >= 0)) {
                        enable = true;
                        user = new CanteenUserDetails(username, stravnikPassword, true, enable, true, accountNonLocked, grantList);
                        user.setUser(canteenUser);
                        return user;
                    } else {
                        user = new CanteenUserDetails(username, stravnikPassword, true, enable, true, accountNonLocked, grantList);
                        user.setUser(canteenUser);
                    }
                }
                //pokud se uživatel nepodaří vybrat, napříkad pokud má jen neaktivní objednávky
                if (user != null) {
                    return user;
                }
            }

        } catch (DataAccessException e) {
            // Query failures are logged and rethrown as UsernameNotFoundException with the cause
            // attached, so callers see one exception type.
            logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username, e);
        }
        // Reached when the query returned no rows for the login.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
    }

    @Override
    public void mapUserToContext(UserDetails ud, DirContextAdapter dca) {
        // Every attempt to write user details back into the directory throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @return the userController
     */
    public UserController getUserController() {
        return userController;
    }

    /**
     * @param userController the userController to set
     */
    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    /**
     * @return the ldapColumn
     */
    public String getLdapColumn() {
        return ldapColumn;
    }

    /**
     * @param ldapColumn the ldapColumn to set
     */
    public void setLdapColumn(String ldapColumn) {
        this.ldapColumn = ldapColumn;
    }
}
