/*
 * Declares operations only, with no behaviour of its own; the mailer loads a user with
 * getUserById(0, id) and then reads that user's reset token by the user's own id, not by the id it
 * loaded with.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.Message;

import java.util.List;

/**
 * Přístup k údajům strávníka: načtení, zprávy, preference, alergeny a tokeny pro obnovu hesla.
 */
public interface UserDao {

    CanteenUser getUserById(int userId, int stravniciId);

    CanteenUser getUserByUsersId(int stravniciId, boolean init);

    List<Message> getActiveMessages(CanteenUser user);

    List<Message> getBlockingMessages(CanteenUser user);

    int getUnreadedMessagesCount(CanteenUser user);

    void saveNotifications(CanteenUser user);

    void saveLocale(CanteenUser user, String locale);

    void confirmMessage(CanteenUser user, int messageId);

    void saveOrUpdatePreference(CanteenUser user, String key, String value);

    void saveAlergens(CanteenUser user);

    Integer getUserIdWithEmailByUserName(String username);

    /**
     * A null result means there is no valid token; ApplicationMailer then skips the user and
     * leaves the request pending.
     */
    String getPasswordResetToken(Integer userId);

    Integer getUserByToken(String token);

    void invalidateTokens(CanteenUser user);
}
