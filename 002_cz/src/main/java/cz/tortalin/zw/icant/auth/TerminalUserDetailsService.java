/*
 * Resolves the user for a terminal chip login from the code read off a card. When the global
 * setting asks for it, the code's two-character groups are first reversed. The code is then
 * matched against the last eight characters stored for chips. Each matching row is checked against
 * its validity dates, and a chip is treated as locked if either the chip state or the account lock
 * is set. The first valid row is returned; otherwise the last row read is returned disabled. No
 * row, or a database failure, ends in UsernameNotFoundException.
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

public class TerminalUserDetailsService extends JdbcDaoSupport implements UserDetailsService {

    private static final Log LOGGER = LogFactory.getLog(TerminalUserDetailsService.class);

    @Autowired
    private UserController userController;

    /**
     * Its flipCode flag decides whether the card code is reversed before lookup.
     */
    @Autowired
    private CanteenSetting globalSetting;

    @Autowired
    private UserDao userDao;

    @Override
    public UserDetails loadUserByUsername(String sChipNumber) throws UsernameNotFoundException, DataAccessException {
        // Holds the code after reversal, which becomes both the query value and the returned
        // username.
        String dChipNumber = "UNDEFINED_CHIP";
        try {
            //test delky kodu karty
            if (globalSetting.isFlipCode()) {
                if (sChipNumber.length() == 8) {
                    // Reverses the four two-character groups: "AABBCCDD" becomes "DDCCBBAA".
                    dChipNumber = sChipNumber.substring(6, 8) + sChipNumber.substring(4, 6) + sChipNumber.substring(2, 4) + sChipNumber.substring(0, 2);
                } else if (sChipNumber.length() == 10) {
                    // Uses only the last eight characters, reversed in groups, so the first two
                    // are dropped: "XXAABBCCDD" becomes "DDCCBBAA".
                    dChipNumber = sChipNumber.substring(8, 10) + sChipNumber.substring(6, 8) + sChipNumber.substring(4, 6) + sChipNumber.substring(2, 4);
                } else {
                    // Codes of any other length go to the query unchanged.
                    dChipNumber = sChipNumber;
                }
            } else {
                dChipNumber = sChipNumber;
            }
            // RIGHT(?,8) keeps only the last eight characters of the code, so "XXXXAABBCCDD"
            // matches a stored "AABBCCDD". There is no ORDER BY, so when several rows match, the
            // database decides which valid one comes first.
            SqlRowSet list = getJdbcTemplate().queryForRowSet(
                    "SELECT tstravnicistat.StravnikLoginName, tstravnicistat.StravnikPassword, tstravnici.stravnik_id, tstravnici.stravnici_id, tstravnici.platnostOd, tstravnici.PlatnostDo, tstravnicistat.accountLocked, tcipy.CipStav, tcipy.CipKod "
                    + "FROM tstravnicistat LEFT JOIN tstravnici "
                    + "ON (tstravnicistat.stravnik_Id=tstravnici.stravnik_Id) "
                    + "LEFT JOIN tcipy "
                    + "ON (tstravnici.cip_Id=tcipy.cip_Id) "
                    + "WHERE CipKod = RIGHT(?,8)",
                    new Object[]{dChipNumber});

            if (list != null) {
                CanteenUserDetails canteenUser = null;
                Date datum = Calendar.getInstance().getTime();
                while (list.next()) {
                    List<GrantedAuthority> authorities = new ArrayList<>();
                    // Loads the full user for the row. Its role is the only authority granted.
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"), list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    Date platnostOd = list.getDate("platnostOd");
                    Date platnostDo = list.getDate("platnostDo");
                    //posunuti platnosti tak aby byla aktivni po cely den
                    if (platnostDo != null) {
                        // Moves the end date to 23:59:59, so the last day of validity still counts
                        // in full.
                        Calendar cPlatnostDo = Calendar.getInstance();
                        cPlatnostDo.setTime(platnostDo);
                        cPlatnostDo.set(Calendar.HOUR_OF_DAY, 23);
                        cPlatnostDo.set(Calendar.MINUTE, 59);
                        cPlatnostDo.set(Calendar.SECOND, 59);
                        platnostDo = cPlatnostDo.getTime();
                    }

                    boolean accountNonLocked = false;
                    // The account is locked unless both the chip state and the account lock are 0.
                    // A blocked chip therefore stops login even for an unlocked account.
                    if ((list.getInt("CipStav") == 0) && (list.getInt("accountLocked") == 0)) {
                        accountNonLocked = true;
                    }

                    boolean enabled = false;
                    // Disabled when the start date is missing or still ahead, or when an end date
                    // exists and has already passed.
                    if (platnostOd == null || platnostOd.compareTo(datum) > 0 || ((platnostDo != null) && (platnostDo.compareTo(datum) < 0))) {
                        //uzivatel je neaktivni
                    } else {
                        enabled = true;
                        //prvni aktivni uzivatel vyhrava
                        canteenUser = new CanteenUserDetails(dChipNumber, "chipLogin", true, enabled, true, accountNonLocked, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    }
                    // Each invalid row replaces the previous one, so if none is valid the last row
                    // read is returned.
                    canteenUser = new CanteenUserDetails(dChipNumber, "chipLogin", true, enabled, true, accountNonLocked, authorities);
                    canteenUser.setUser(user);
                }
                if (canteenUser != null) {
                    return canteenUser;
                }
            }
        } catch (DataAccessException e) {
            logger.error(e);
            // This message uses the code as received, while the not-found message below uses the
            // code after reversal.
            throw new UsernameNotFoundException("Vyskytla se chyba při hledání uživatele: " + sChipNumber, e);
        }
        throw new UsernameNotFoundException("Nebyl nalezen uživatel s čipem: " + dChipNumber);
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public CanteenSetting getGlobalSetting() {
        return globalSetting;
    }

    public void setGlobalSetting(CanteenSetting globalSetting) {
        this.globalSetting = globalSetting;
    }

}
