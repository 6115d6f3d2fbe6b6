/*
 * Looks up a login name among accounts tied to the current user through family account links, so
 * that user can act as another family member. The one query keeps only accounts that have a login
 * name and password, are not locked and are linked to the current user on either side of the link.
 * Each row is loaded through UserDao and checked against its validity dates; the first valid row
 * is returned at once. If none is valid, the last row read is returned disabled. A lookup that
 * finds no row, or fails in the database, ends in UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class FamilyCanteenUserDetailsService extends JdbcDaoSupport implements UserDetailsService {

    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        try {
            // The caller must already be signed in with a CanteenUserDetails principal. Only
            // DataAccessException is caught below, so a different principal type or a missing
            // authentication escapes this method unwrapped.
            CanteenUser adminUser = ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
            // The current user's id fills both link placeholders, so a link matches whichever side
            // the current user is on. Rows come newest stravnici_id first, which decides which
            // valid row wins.
            SqlRowSet list = getJdbcTemplate().queryForRowSet(
                    "SELECT *, tstravnici.stravnici_id "
                    + "FROM tstravnicistat LEFT JOIN tstravnici "
                    + "ON (tstravnicistat.stravnik_Id=tstravnici.stravnik_Id) "
                    + "LEFT JOIN ic_family_accounts ON (tstravnicistat.stravnik_Id = ic_family_accounts.stravnik1_id OR tstravnicistat.stravnik_Id = ic_family_accounts.stravnik2_id) "
                    + "WHERE StravnikLoginName=? AND StravnikLoginName<>'' AND StravnikPassword<>'' AND (stravnik1_id = ? OR stravnik2_id = ?) and accountLocked = 0 "
                    + "ORDER BY Stravnici_id DESC",
                    new Object[]{username, adminUser.getId(), adminUser.getId()});
            if (list != null) {
                CanteenUserDetails canteenUser = null;
                // Now is read once, so every row is checked against the same instant.
                Date datum = Calendar.getInstance().getTime();
                while (list.next()) {
                    List<GrantedAuthority> authorities = new ArrayList<>();
                    // Each row maps to a full user built from both ids. Its single role becomes
                    // the only granted authority.
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"), list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    Date platnostOd = list.getDate("platnostOd");
                    Date platnostDo = list.getDate("platnostDo");
                    //posunuti platnosti tak aby byla aktivni po cely den
                    if (platnostDo != null) {
                        // A date stored at midnight would stop being valid as its last day begins.
                        // Moving it to 23:59:59 keeps it valid for that whole day.
                        Calendar cPlatnostDo = Calendar.getInstance();
                        cPlatnostDo.setTime(platnostDo);
                        cPlatnostDo.set(Calendar.HOUR_OF_DAY, 23);
                        cPlatnostDo.set(Calendar.MINUTE, 59);
                        cPlatnostDo.set(Calendar.SECOND, 59);
                        platnostDo = cPlatnostDo.getTime();
                    }

                    boolean accountNonLocked = false;
                    if (list.getInt("accountLocked") == 0) {
                        accountNonLocked = true;
                    }

                    boolean enabled = false;
                    // Enabled needs a start date that is not in the future and an end date that is
                    // absent or not yet passed. A missing start date always disables the row.
                    if (platnostOd == null || platnostOd.compareTo(datum) > 0 || ((platnostDo != null) && (platnostDo.compareTo(datum) < 0))) {
                        //uzivatel je neaktivni
                    } else {
                        enabled = true;
                        //prvni aktivni uzivatel vyhrava
                        canteenUser = new CanteenUserDetails(username, list.getString("StravnikPassword"), true, enabled, true, accountNonLocked, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    }

                    // Each invalid row overwrites the previous candidate. When no row is valid,
                    // the one returned is the last row read, the lowest stravnici_id.
                    canteenUser = new CanteenUserDetails(username, list.getString("StravnikPassword"), true, enabled, true, accountNonLocked, authorities);
                    canteenUser.setUser(user);
                }
                if (canteenUser != null) {
                    return canteenUser;
                }
            }
        } catch (DataAccessException e) {
            logger.error(e);
            // A database failure is reported as a failed lookup, keeping the cause, so callers
            // handle only one exception type.
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username, e);
        }
        // Reached when the query returns no rows.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

}
