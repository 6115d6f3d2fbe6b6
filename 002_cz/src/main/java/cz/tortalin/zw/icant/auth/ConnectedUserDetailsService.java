/*
 * Loads a canteen account by evidence number instead of login name, and gives every details object
 * the same fixed password string. The query joins the account, its records and the linked chip
 * row, and keeps only records whose dates cover the current day. Each row is turned into a
 * CanteenUser through userDao and a CanteenUserDetails with one role authority, checked the same
 * way as the login-name service. The difference is that a chip state other than 0 also locks the
 * account. Query failures and evidence numbers with no valid record both end in
 * UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class ConnectedUserDetailsService extends JdbcDaoSupport implements UserDetailsService {

    private static final Log LOGGER = LogFactory.getLog(ConnectedUserDetailsService.class);

    @Autowired
    private UserController userController;
    @Autowired
    private CanteenSetting globalSetting;
    @Autowired
    private UserDao userDao;

    @Override
    public UserDetails loadUserByUsername(String evidenceNumber) throws UsernameNotFoundException, DataAccessException {
        //vyhledá se v DB Kantýna uživatel s takovým evidenčním číslem
        try {

            // The SQL already drops records not valid on the current date and treats a null or
            // 0000-00-00 end date as open-ended. A row reaching the loop usually passes the Java
            // date check as well, which then compares against the exact current time.
            SqlRowSet rs = getJdbcTemplate().queryForRowSet("SELECT tstravnicistat.StravnikLoginName, tstravnicistat.StravnikPassword, tstravnici.stravnik_id, tstravnici.stravnici_id, tstravnici.platnostOd, tstravnici.PlatnostDo, tstravnicistat.accountLocked, tcipy.CipStav, tcipy.CipKod FROM tstravnicistat LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id LEFT JOIN tcipy ON tstravnici.cip_Id=tcipy.cip_Id WHERE EvCis = ? AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null)", new Object[]{evidenceNumber});

            if (rs != null) {
                Date now = Calendar.getInstance().getTime();

                CanteenUserDetails user = null;
                while (rs.next()) {
                    List<GrantedAuthority> grantList = new ArrayList<GrantedAuthority>();
                    //doplní správné údaje o uživateli
                    CanteenUser canteenUser = userDao.getUserById(rs.getInt("stravnik_id"), rs.getInt("stravnici_id"));

                    //přidá podle role oprávnění  pro Spring Security
                    grantList.add(new SimpleGrantedAuthority(canteenUser.getRole()));
                    //kontroluje platnost stravníka
                    Date platnostOd = rs.getDate("platnostOd");
                    // The end date is moved to 23:59:59 of its day so the whole final day counts;
                    // otherwise a record ending today would fail the check below.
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
                    // Both the chip state and the account flag must be 0 for the account to count
                    // as unlocked. By JDBC rules getInt reads SQL NULL as 0, so a row with no
                    // linked chip passes the chip part.
                    if (rs.getInt("CipStav") == 0 && rs.getInt("accountLocked") == 0) {
                        accountNonLocked = true;
                    }
                    boolean enable = false;
                    // The first row valid now is returned. Otherwise the last row read is returned
                    // disabled, with the role of that row only.
                    if (platnostOd != null && platnostOd.compareTo(now) <= 0 && (platnostDo == null || platnostDo.compareTo(now) >= 0)) {
                        enable = true;
                        // The evidence number becomes the username, and the fixed connectedLogin
                        // string the password, on every row whether valid or not.
                        user = new CanteenUserDetails(evidenceNumber, "connectedLogin", true, enable, true, accountNonLocked, grantList);
                        user.setUser(canteenUser);
                        return user;
                    } else {
                        user = new CanteenUserDetails(evidenceNumber, "connectedLogin", true, enable, true, accountNonLocked, grantList);
                        user.setUser(canteenUser);
                    }
                }
                //pokud se uživatel nepodaří vybrat, napříkad pokud má jen neaktivní objednávky
                if (user != null) {
                    return user;
                }
            }

        } catch (DataAccessException e) {
            // Query failures are logged and rethrown with the cause attached, with the evidence
            // number named in the message.
            logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele s čipem: " + evidenceNumber, e);
        }
        // Reached when no record valid on the current date matched the evidence number.
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s čipem: " + evidenceNumber);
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
     * @return the globalSetting
     */
    public CanteenSetting getGlobalSetting() {
        return globalSetting;
    }

    /**
     * @param globalSetting the globalSetting to set
     */
    public void setGlobalSetting(CanteenSetting globalSetting) {
        this.globalSetting = globalSetting;
    }

}
