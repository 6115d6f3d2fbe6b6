/*
 * Changes a user's stored password after validation, records linked family accounts, and
 * re-encodes stored passwords that are not yet in bcrypt form, all through JDBC on tstravnicistat
 * and ic_family_accounts. A password change reads the stored hash, validates the request, writes a
 * freshly encoded hash and audits the change. Every outcome comes back as a localized message from
 * the localizationSource bundle and is never thrown. The conversion task acts only when the
 * canteen setting enables it and the injected encoder wraps a BCryptPasswordEncoder.
 */
package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.PasswordEncoderWrapper;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.mailing.ApplicationMailer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class BasePasswordService extends JdbcDaoSupport implements PasswordService {

    private static final Log logger = LogFactory.getLog(ApplicationMailer.class);

    /**
     * New passwords shorter than this are rejected, so a 7-character password fails and an
     * 8-character one passes.
     */
    private static final int MINIMAL_PASSWORD_LENGTH = 8;

    @Autowired
    private AuditFunction auditFunction;

    @Autowired
    @Qualifier("localizationSource")
    ResourceBundleMessageSource messages;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private CanteenSetting canteenSetting;

    @Override
    public String passwordSaveSetting(CanteenUser user) {
        // Without the verified flag, the current password typed by the user must match the stored
        // hash.
        return passwordSaveSetting(user, false);
    }

    @Override
    public String passwordSaveSetting(CanteenUser user, boolean verified) {
        // Checks run in a fixed order and the first failure decides the message: stored hash
        // missing, current password mismatch (skipped when verified), new and repeated passwords
        // differ, new password too short. Any exception, such as a missing row (queryForObject
        // throws on no result) or a null new password, is logged and ends in the generic failure
        // message.
        try {
            String sql = "select StravnikPassword from tstravnicistat WHERE Stravnik_Id = ?";

            String currentPass = getJdbcTemplate().queryForObject(sql, new Object[]{user.getId()}, String.class);
            if (currentPass == null) {
                return messages.getMessage("errorPasswordChangeFailed", new Object[0], user.getLocale());
            } else if (!verified && !passwordEncoder.matches(user.getPasswordcurrent(), currentPass)) {
                return messages.getMessage("errorMustBeSamePassword", new Object[0], user.getLocale());
            } else if (!user.getPassword().equals(user.getPasswordsecond())) {
                return messages.getMessage("errorMustBeBothSamePasswords", new Object[0], user.getLocale());
            } else if (user.getPassword().length() < MINIMAL_PASSWORD_LENGTH) {
                return messages.getMessage("errorMinLenghtPassword", new Object[0], user.getLocale());
            }

            sql = "update tstravnicistat SET zmenenyUdaje = 1, StravnikPassword = ? WHERE Stravnik_Id=?";
            // Encoding happens only after every check has passed, so a rejected request leaves the
            // stored hash untouched.
            String password = passwordEncoder.encode(user.getPassword());

            getJdbcTemplate().update(sql, new Object[]{password, user.getId()});
            String log = "***NASTAVENI*** Změněno heslo uzivatelem:" + user.getInfoForDebug();
            // The audit entry is written after the update. If auditing throws, the update has
            // already been issued, but the caller still gets the failure message.
            auditFunction.audit(user.getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
            return messages.getMessage("successPasswordChange", new Object[0], user.getLocale());
        } catch (Exception ex) {
            logger.error("Chyba při změně hesla. " + ex, ex);
        }
        return messages.getMessage("errorPasswordChangeFailed", new Object[0], user.getLocale());
    }

    @Override
    public void joinAccounts(Integer userId, Integer joinUserId) {
        // Stores the pair in the given order: userId goes into stravnik1_id and joinUserId into
        // stravnik2_id.
        getJdbcTemplate().update("INSERT INTO ic_family_accounts (stravnik1_id, stravnik2_id) values (?, ?)", userId, joinUserId);
    }

    @Override
    public void checkPasswordEncoding() {
        // All three conditions must hold. With any other encoder setup the method does nothing.
        if (canteenSetting.isCheckPasswordTask() && passwordEncoder instanceof PasswordEncoderWrapper && ((PasswordEncoderWrapper) passwordEncoder).getPasswordEncoder() instanceof BCryptPasswordEncoder) {
            // Selects at most 25 rows whose stored value is neither 60 characters long nor shaped
            // like a bcrypt hash ($2 plus one character, $, two digits, $, then 53 characters).
            // Each call therefore converts one batch, and repeated calls work through the rest.
            String sql = "select Stravnik_Id, StravnikPassword from tstravnicistat where LENGTH(StravnikPassword) <> 60 and StravnikPassword NOT REGEXP '\\$2.\\$[0-9]{2}\\$.{53}' limit 25";
            SqlRowSet list = getJdbcTemplate().queryForRowSet(sql);
            while (list.next()) {
                String originalPassword = list.getString("StravnikPassword");
                // The stored value itself is hashed, so a plain password still matches after
                // conversion. A SHA-256 value (checked as a hash before) becomes its own password.
                String encodedPassword = passwordEncoder.encode(originalPassword);
                Integer stravnikId = list.getInt("Stravnik_Id");
                getJdbcTemplate().update("update tstravnicistat set StravnikPassword = ? where stravnik_id = ?", encodedPassword, stravnikId);
                logger.info("Heslo uživatele stravnik_id: " + stravnikId + " bylo převedeno do formátu BCrypt.");
            }
        }
    }
}
