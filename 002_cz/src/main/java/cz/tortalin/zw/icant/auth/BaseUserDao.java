/*
 * Reads and writes canteen user data over JDBC through the inherited JdbcTemplate. It builds a
 * CanteenUser from joined account tables and can enrich it with last login, preferences, unread
 * message count and alergens. It also lists and confirms messages, saves notification settings,
 * locale, preferences and alergens, and looks up password-reset tokens. Loading keys on
 * stravnici_id, while the per-user queries pass user.getId() as stravnik_id. The message and token
 * readers log database errors and return an empty list, 0 or null; the write methods let
 * exceptions propagate.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.Message;
import cz.tortalin.zw.icant.functions.ApplicationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class BaseUserDao extends JdbcDaoSupport implements UserDao{

    /**
     * Supplies the token given to each loaded CanteenUser.
     */
    @Autowired
    private ApplicationUtils applicationUtils;
    private static final Log LOGGER = LogFactory.getLog(BaseUserDao.class);
    
    /**
     * Looks the user up by stravniciId alone, with full initialization; userId appears only in the
     * message of the rethrown UsernameNotFoundException.
     */
    @Override
    public CanteenUser getUserById(int userId, int stravniciId)
    {
        try {
            return getUserByUsersId(stravniciId, true);
        } catch (UsernameNotFoundException ex) {
            throw new UsernameNotFoundException("Nebyl nalezen uživatel s id: " + userId);
        }
    }

    @Override
    public CanteenUser getUserByUsersId(int stravniciId, boolean init) {
        // Loads the account row whose tstravnici.stravnici_id matches, joined with its tvydejny
        // and tkategorie rows. The LEFT JOINs keep the row when those are missing, and their
        // columns then read as 0, false or null through the getters below.
        SqlRowSet list = getJdbcTemplate().queryForRowSet("SELECT *, " +
                        "tstravnici.ZpusobPlatbyMenu_Id, tstravnici.hromadny, tstravnici.evCis, tstravnici.limitKr, tkategorie.velikostPorce, " +
                        "tstravnici.Kategorie_ID, tstravnici.SimulaceKr, vydejnaTxt,  StravnikGSM, `StravnikEMail`, DefVlastChodu_id, FixVyd FROM tstravnicistat " +
                        "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id " +
                        "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id WHERE tstravnici.stravnici_id=?", new Object[]{stravniciId});
        // Only the first matching row is read; no row ends in UsernameNotFoundException.
        if (list != null && list.next()) {
            // The constructor receives Stravnik_Id rather than the stravnici_id lookup key, plus a
            // fresh token from applicationUtils.
            CanteenUser user = new CanteenUser(list.getInt("Stravnik_Id"), applicationUtils.generateToken());
            user.setFirstName(list.getString("StravnikJmeno"));
            user.setLastName(list.getString("StravnikPrijmeni"));
            user.setVydejna(list.getInt("defaultVydejna"));
            user.setKategorie(list.getInt("Kategorie_ID"));
            user.setKontrolovatKredit(list.getBoolean("SimulaceKr"));
            user.setLogin(list.getString("StravnikLoginName"));
            user.setPassword(list.getString("StravnikPassword"));
            user.setEmail(list.getString("StravnikEMail"));
            user.setMobil(list.getString("StravnikGSM"));
            user.setMaxKredit(list.getDouble("limitKr"));
            user.setHromadny(list.getBoolean("hromadny"));
            // Load time in epoch milliseconds.
            user.setTimeStamp(Calendar.getInstance().getTime().getTime());
            user.setVydejnaName(list.getString("VydejnaTxt"));
            user.setSaveVydejna(list.getBoolean("saveVydejna"));
            user.setVlastnostChodu(list.getInt("DefVlastChodu_id"));
            user.setFixVydejna(list.getBoolean("FixVyd"));
            user.setVelikostPorce(list.getInt("velikostPorce"));
            user.setSpecialniPravidlo(list.getInt("specialniPravidlo"));
            user.setEvidenceNumber(list.getString("evCis"));
            user.setVariableSymbol(list.getString("StravnikVarSymbol"));
            user.setInkasoMin(list.getBigDecimal("inkMin"));
            user.setInkasoMax(list.getBigDecimal("inkMax"));
            // Inkaso is true only when ZpusobPlatbyMenu_Id equals 11; a NULL id reads as 0 and
            // gives false.
            user.setInkaso(list.getInt("ZpusobPlatbyMenu_Id") == 11);
            user.setLocale(new Locale(list.getString("locale")));
            user.setHomePage(list.getString("homePage"));
            user.setKreditSend(list.getBigDecimal("kreditSend"));
            user.setRole(list.getString("role"));
            // Starts empty so initUser can fill it; when init is false it stays empty.
            user.setPreferences(new HashMap<>());
            //inicializujeme uživatele v kontextu db
            if (init) {
                // Without init the user lacks last login, stored preferences, unread count and
                // alergens.
                initUser(user);
            }
            LOGGER.info("Načten uživatel: " + user.getLastName() + " " + user.getFirstName() + " UsrId: " + user.getId() + " StravniciId: " + stravniciId);
            return user;
        } else {
            throw new UsernameNotFoundException("Nebyl nalezen uživatel s sravnici_id: " + stravniciId);
        }
    }
    
    /**
     * Metoda pro doplnění informací o uživateli
     */
    private CanteenUser initUser(CanteenUser user)
    {
        // Newest rtr_statistics row of type 7 for this user. Because of LIMIT 1, last() lands on
        // that row, or returns false when there is none.
        SqlRowSet audit = getJdbcTemplate().queryForRowSet("select * from rtr_statistics where stravnik_id = ? and type = 7 order by date desc limit 1", new Object[]{user.getId()});
        // Defaults to now. For a first login, the requiresConfirmation = 0 branch of the unread
        // count then needs showFrom both at or after this moment and at or before NOW(), so
        // practically only unconfirmed messages count.
        Date lastLogin = Calendar.getInstance().getTime();
        if (audit != null && audit.last()) {
            // The text shows the stored date followed by the row's message column, labelled as the
            // IP.
            user.setLastLogin(audit.getString("date") + " IP: " + audit.getString("message"));
            lastLogin.setTime(audit.getTimestamp("date").getTime());
        } else {
            user.setLastLogin("přihlášen poprvé");
        }
        // Each stored key/value goes into preferences; a key repeated in several rows keeps the
        // last one read.
        SqlRowSet userpreferences = getJdbcTemplate().queryForRowSet("select * from ic_userpreferences where stravnik_id = ?", new Object[]{user.getId()});
        while(userpreferences.next())
        {
            user.getPreferences().put(userpreferences.getString("settingKey"), userpreferences.getString("settingValue"));
        }
        // Must be set before getUnreadedMessagesCount, which binds it as the showFrom bound for
        // messages that need no confirmation.
        user.setLastLoginTime(lastLogin);
        user.setUnreadedMessages(getUnreadedMessagesCount(user));
        user.setAlergens(getAlergens(user));

        return user;
    }

    @Override
    public List<Message> getActiveMessages(CanteenUser user)
    {
        List<Message> messages = new ArrayList<>();
        try {
            // Selects messages for this user or for everyone (stravnik_id NULL) inside their show
            // window. The confirmation join is limited to this user, so the date column holds this
            // user's confirmation date or NULL. GROUP BY message_id leaves one row per message.
            SqlRowSet list = getJdbcTemplate().queryForRowSet("select * from ic_messages "
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON ic_messages.message_id = ic_message_confirmation.message_id AND ic_message_confirmation.stravnik_id = ? "
                    + "WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) AND showFrom <= NOW() AND (showTill >= NOW() OR showTill IS NULL) GROUP BY ic_messages.message_id",
                    new Object[]{user.getId(), user.getId()});
            while (list.next()) {
                Message message = new Message(list.getInt("message_id"), list.getString("message"), list.getInt("messageType"), list.getString("messageTxt"), list.getDate("showFrom"), list.getDate("showTill"));
                message.setConfirmed(list.getDate("date"));
                message.setRequiresConfirmation(list.getBoolean("requiresConfirmation"));
                messages.add(message);
            }
        } catch (Exception ex) {
            // Any failure is logged and the messages read so far are returned instead of an
            // exception.
            LOGGER.error("Nebylo možné načíst zprávy uživatele", ex);
        }
        return messages;
    }

    @Override
    public List<Message> getBlockingMessages(CanteenUser user)
    {
        List<Message> messages = new ArrayList<>();
        try {
            // Same window and audience as getActiveMessages, narrowed to messages with
            // requiresConfirmation above 1 that this user has not confirmed; confirmMessage is
            // what removes one from this list.
            SqlRowSet list = getJdbcTemplate().queryForRowSet("select * from ic_messages "
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON ic_messages.message_id = ic_message_confirmation.message_id AND ic_message_confirmation.stravnik_id = ? "
                    + "WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) "
                        + "AND (requiresConfirmation > 1 AND (SELECT count(*) FROM ic_message_confirmation WHERE ic_message_confirmation.stravnik_id = ? AND ic_messages.message_id = ic_message_confirmation.message_id) = 0)"
                        + " AND showFrom <= NOW() AND (showTill >= NOW() OR showTill IS NULL) GROUP BY ic_messages.message_id",
                    new Object[]{user.getId(), user.getId(), user.getId()});
            while (list.next()) {
                Message message = new Message(list.getInt("message_id"), list.getString("message"), list.getInt("messageType"), list.getString("messageTxt"), list.getDate("showFrom"), list.getDate("showTill"));
                message.setConfirmed(list.getDate("date"));
                message.setRequiresConfirmation(list.getBoolean("requiresConfirmation"));
                messages.add(message);
            }
        } catch (Exception ex) {
            LOGGER.error("Nebylo možné načíst zprávy uživatele", ex);
        }
        return messages;
    }

    @Override
    public int getUnreadedMessagesCount(CanteenUser user)
    {
        try {
            // Counts distinct messages for this user or everyone, inside their show window, that
            // either need no confirmation and were shown since getLastLoginTime(), or require
            // confirmation and lack this user's confirmation. For example, two unconfirmed
            // required messages plus one plain message with showFrom after the last login give 3.
            SqlRowSet list = getJdbcTemplate().queryForRowSet("select COUNT(DISTINCT ic_messages.message_id) as messagesCount from ic_messages "
                    + "LEFT JOIN ic_message_type ON ic_messages.messageType = ic_message_type.messageType "
                    + "LEFT JOIN ic_message_confirmation ON ic_messages.message_id = ic_message_confirmation.message_id "
                    + "WHERE (ic_messages.stravnik_Id = ? OR ic_messages.stravnik_id IS NULL) AND ((requiresConfirmation = 0 AND showFrom >= ?) OR (requiresConfirmation > 0 AND (SELECT count(*) FROM ic_message_confirmation WHERE ic_message_confirmation.stravnik_id = ? AND ic_messages.message_id = ic_message_confirmation.message_id) = 0)) AND showFrom <= NOW() AND (showTill >= NOW() OR showTill IS NULL)",
                    new Object[]{user.getId(), user.getLastLoginTime(), user.getId()});
            // A COUNT query returns one row; 0 is returned when that row is missing or the query
            // fails.
            if (list != null && list.last()) {
                return list.getInt("messagesCount");
            }
        } catch (Exception ex) {
            LOGGER.error("Nebylo možné načíst zprávy uživatele", ex);
        }
        return 0;
    }

    /**
     * Builds 25 flags indexed by alergeny.cislo, true where the user has a talergstr row. cislo
     * must lie in 0..24, or set throws IndexOutOfBoundsException, which this method does not
     * catch.
     */
    private List<Boolean> getAlergens(CanteenUser user) {
        SqlRowSet list = getJdbcTemplate().queryForRowSet("SELECT *, alergeny.cislo FROM talergstr JOIN alergeny ON talergstr.alergeny_id = alergeny.id WHERE stravnik_id=?",
                new Object[]{user.getId()});
        List<Boolean> alergens = new ArrayList<>();
        for (int i = 0; i< 25; i++) {
            alergens.add(false);
        }
        while (list.next()) {
            alergens.set(list.getInt("cislo"), true);
        }
        return alergens;
    }

    /**
     * Writes email and kreditSend, then stores each notification flag as a "true"/"false"
     * preference under its key.
     */
    @Override
    public void saveNotifications(CanteenUser user) {
        getJdbcTemplate().update("UPDATE tstravnici set StravnikEmail = ? WHERE stravnik_id= ?", new Object[]{user.getEmail(), user.getId()});
        getJdbcTemplate().update("UPDATE tstravnicistat set kreditSend = ? WHERE stravnik_id= ?", new Object[]{user.getKreditSend(), user.getId()});
        for (Map.Entry<String, Boolean> entry : user.getNotifications().entrySet()) {
            saveOrUpdatePreference(user, entry.getKey(), entry.getValue().toString());
        }
    }

    @Override
    public void saveLocale(CanteenUser user, String locale) {
        getJdbcTemplate().update("UPDATE tstravnicistat set locale = ? WHERE stravnik_id=?", new Object[]{locale, user.getId()});
    }

    /**
     * Stamps the confirmation with NOW(). This row is what excludes the message from
     * getBlockingMessages and from the unconfirmed branch of the unread count.
     */
    @Override
    public void confirmMessage(CanteenUser user, int messageId) {
        getJdbcTemplate().update("INSERT INTO ic_message_confirmation (stravnik_id, message_id, date) values (?, ?, NOW())", new Object[]{user.getId(), messageId});
    }

    @Override
    public void saveOrUpdatePreference(CanteenUser user, String key, String value)
    {
        // Update-or-insert keyed by stravnik_id and settingKey: an existing row gets the new
        // value, otherwise a row is added.
        if (getJdbcTemplate().queryForObject("SELECT count(*) from ic_userpreferences WHERE stravnik_id=? AND settingKey = ?", Integer.class, new Object[]{user.getId(), key}) > 0) {
            getJdbcTemplate().update("UPDATE ic_userpreferences set settingValue=? WHERE stravnik_id=? AND settingKey = ?", value, user.getId(), key);
        } else {
            getJdbcTemplate().update("INSERT INTO ic_userpreferences (stravnik_id, settingValue, settingKey) values (?, ?, ?)", user.getId(), value, key);
        }
    }

    @Override
    public void saveAlergens(CanteenUser user) {
        // The position in the alergens list is used as alergeny_id. Each entry costs one count
        // query, plus an INSERT when newly true or a DELETE when newly false; unchanged entries
        // write nothing.
        int i = 0;
        for (Boolean b : user.getAlergens()) {
            if (getJdbcTemplate().queryForObject("SELECT count(*) from talergstr WHERE stravnik_id=? AND alergeny_id = ?", Integer.class, new Object[]{user.getId(), i}) > 0) {
                if (!b) {
                    getJdbcTemplate().update("DELETE FROM talergstr WHERE stravnik_id=? AND alergeny_id = ?", new Object[]{user.getId(), i});
                }
            } else {
                if (b) {
                    getJdbcTemplate().update("INSERT INTO talergstr (stravnik_id, alergeny_id) values (?, ?)", new Object[]{user.getId(), i});
                }
            }
            i++;
        }
        //uložit, zdali se mají alergeny zobrazovat nebo ne
        saveOrUpdatePreference(user, "showAlergen", "" + user.getShowAlergens());
    }

    @Override
    public Integer getUserIdWithEmailByUserName(String username) {
        try {
            // Finds the Stravnik_Id for a login name whose record is valid today and whose
            // StravnikEmail matches the pattern. Valid today means platnostOd has been reached and
            // platnostDo is NULL, the zero date, or not yet passed.
            String sql = "SELECT tstravnici.Stravnik_Id FROM tstravnicistat " +
                    "JOIN tstravnici ON tstravnicistat.stravnik_Id = tstravnici.stravnik_Id " +
                    "WHERE StravnikLoginName = ? AND tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) " +
                    "AND StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._-]*@[a-zA-Z0-9][a-zA-Z0-9._-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$'";
            return getJdbcTemplate().queryForObject(sql, Integer.class, new Object[]{username});
        } catch (IncorrectResultSizeDataAccessException exception) {
            LOGGER.error("Uživatel nemá platný e-mail", exception);
            return null;
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání e-mailu", exception);
            return null;
        }
    }

    @Override
    public String getPasswordResetToken(Integer userId)
    {
        try {
            // Newest unexpired request with result 0 for this user; null when there is none.
            String sql = "SELECT token FROM ic_passwordreset_request WHERE stravnik_id = ? AND validUntil >= NOW() AND result = 0 ORDER BY dateCreated DESC LIMIT 1";
            return getJdbcTemplate().queryForObject(sql, String.class, new Object[]{userId});
        } catch (IncorrectResultSizeDataAccessException exception) {
            LOGGER.error("Nenalezen platný token pro změnu hesla", exception);
            return null;
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání tokenu", exception);
            return null;
        }
    }

    @Override
    public Integer getUserByToken(String token)
    {
        try {
            // Returns stravnici_id, the key getUserByUsersId takes, for an unexpired, unused token
            // whose account is valid today; LIMIT 1 keeps duplicates from raising an error.
            String sql = "SELECT stravnici_id FROM ic_passwordreset_request " +
                    "JOIN tstravnici ON ic_passwordreset_request.stravnik_id = tstravnici.Stravnik_Id " +
                    "WHERE tstravnici.platnostOd <= CURDATE() AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00' OR tstravnici.platnostDo IS null) AND token = ? AND validUntil >= NOW() AND result = 0 ORDER BY dateCreated DESC LIMIT 1";
            return getJdbcTemplate().queryForObject(sql, Integer.class, new Object[]{token});
        } catch (IncorrectResultSizeDataAccessException exception) {
            LOGGER.error("Nenalezen platný token pro změnu hesla", exception);
            return null;
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání tokenu", exception);
            return null;
        }
    }

    @Override
    public void invalidateTokens(CanteenUser user)
    {
        // Sets result = 1 on every request of this user, so neither token lookup above finds them
        // any more.
        getJdbcTemplate().update("UPDATE ic_passwordreset_request set result = 1 WHERE stravnik_id=?", new Object[]{user.getId()});
    }
}
