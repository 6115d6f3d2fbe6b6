/*
 * Loads a canteen account by login name and takes the password from the database row. The query
 * drops rows with an empty login or password and orders records by descending Stravnici_id. Each
 * row becomes a CanteenUser through userDao and a CanteenUserDetails carrying that row's password
 * and one role authority. Validity dates decide whether the details are enabled, and the lock flag
 * decides whether they are locked. A query failure or a login with no rows ends in
 * UsernameNotFoundException.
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
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CanteenUserDetailsService extends JdbcDaoSupport implements UserDetailsService {

    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        //vyhledá se v DB Kantýna uživatel s takovým  loginem 
        try {

            // The descending order matters because the loop returns the first valid row. With two
            // valid records for one login, the one with the higher Stravnici_id is returned.
            SqlRowSet rs = getJdbcTemplate().queryForRowSet("SELECT tstravnicistat.StravnikLoginName, tstravnicistat.StravnikPassword, tstravnici.stravnik_id, tstravnici.stravnici_id, tstravnici.platnostOd, tstravnici.PlatnostDo, tstravnicistat.accountLocked FROM tstravnicistat LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id WHERE StravnikLoginName=? AND StravnikLoginName<>'' AND StravnikPassword<>'' ORDER BY Stravnici_id DESC", new Object[]{username});

            if (rs != null) {
                Date now = Calendar.getInstance().getTime();

                CanteenUserDetails user = null;
                // The first row valid now wins. If no row is valid, the last row read (the lowest
                // id) is returned disabled. Each row gets its own grantList, so only the role of
                // the returned row is granted.
                while (rs.next()) {
                    List<GrantedAuthority> grantList = new ArrayList<GrantedAuthority>();
                    //doplní správné údaje o uživateli
                    CanteenUser canteenUser = userDao.getUserById(rs.getInt("stravnik_id"), rs.getInt("stravnici_id"));

                    //přidá podle role oprávnění  pro Spring Security
                    grantList.add(new SimpleGrantedAuthority(canteenUser.getRole()));
                    //kontroluje platnost stravníka
                    Date platnostOd = rs.getDate("platnostOd");
                    // The end date is moved to 23:59:59 of its day, so a record ending today still
                    // allows login late that evening instead of expiring at the start of the day.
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
                    // Only accountLocked equal to 0 leaves the account unlocked. This flag is
                    // independent of the date check.
                    if (rs.getInt("accountLocked") == 0) {
                        accountNonLocked = true;
                    }
                    boolean enable = false;
                    // The start date must be present and not in the future, and the end date
                    // absent or not in the past. A row with no start date is never enabled.
                    if (platnostOd != null && platnostOd.compareTo(now) <= 0 && (platnostDo == null || platnostDo.compareTo(now) >= 0)) {
                        enable = true;
                        // Each row supplies its own password, so records of one login with
                        // different stored passwords produce different details.
                        user = new CanteenUserDetails(username, rs.getString("StravnikPassword"), true, enable, true, accountNonLocked, grantList);
                        user.setUser(canteenUser);
                        return user;
                    } else {
                        user = new CanteenUserDetails(username, rs.getString("StravnikPassword"), true, enable, true, accountNonLocked, grantList);
                        user.setUser(canteenUser);
                    }
                    
                }
                //pokud se uživatel nepodaří vybrat, napříkad pokud má jen neaktivní objednávky
                if (user != null) {
                    return user;
                }
            }

        } catch (DataAccessException e) {
            // Query failures are logged and rethrown with the cause attached, so callers only ever
            // see UsernameNotFoundException.
            logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + username, e);
        }
        // Reached when no row matched the login with a non-empty password.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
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
}
