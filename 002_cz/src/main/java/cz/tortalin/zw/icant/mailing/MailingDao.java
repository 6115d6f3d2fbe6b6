/*
 * Database operations the mailing jobs need: finding the recipients of each mailing as addresses
 * or as user ids, queuing password recovery mails, and marking template mail requests as sent.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Date;
import java.util.List;

public interface MailingDao {

    String getUserMailById(Integer userId);

    List<Integer> getUsersForHistoryReport();

	void requestPasswordRecoveryForUser(int stravnik_id, String token,
			Date expires);

    List<String> getUsersNoOrdersForNextWeek();

    List<String> getUsersKreditLessThanAmount();

	List<Integer> getUsersForPasswordSend();
	
	List<Integer> getUsersForPasswordRecoverySend();

	boolean markMailAsSent(int stravnik_id, int template_id);
}
