/*
 * Selects mail recipients for each mailing from the canteen user tables and records password mail
 * requests, all through Spring's JdbcTemplate. Every recipient query repeats one filter: the
 * e-mail must match mailMatch, and the user's validity must cover the date, with a NULL or zero
 * end date counted as open-ended. The history, credit and no-order mailings also need a preference
 * row keyed by the template name with value 'true'. The password mailings instead read pending
 * rows of ic_sendmail_request, which requestPasswordRecoveryForUser adds and markMailAsSent
 * closes. The credit mailing keeps its own state in lastKredit.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.TablesDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class BaseMailingDao extends JdbcDaoSupport implements MailingDao {

    // Matches only users with a syntactically valid e-mail address
    private static final String mailMatch = "StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._-]*@[a-zA-Z0-9][a-zA-Z0-9._-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$'";

	/**
	 * Supplies the donation flag passed as the second argument of GetKonto in the credit
	 * statements.
	 */
	@Autowired
    private CanteenSetting globalSetting;
	/**
	 * Consulted by the credit mailing, which returns nothing while isStatusBlocked(0,0) is true.
	 */
	@Autowired
	private TablesDao tablesDao;

    /**
     * Looks the user up by tstravnici.stravnici_id, not stravnik_id. Grouping collapses duplicate
     * joined rows to one address, but queryForObject still throws when no active user with a valid
     * address matches or when several rows remain.
     */
    @Override
    public String getUserMailById(Integer userId) {
        String sql = "select StravnikEmail \n"
                + "from tstravnicistat \n"
                + "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id WHERE " + mailMatch + " AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00'))" 
                + " AND tstravnici.stravnici_id = ? GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
        return getJdbcTemplate().queryForObject(sql, String.class, userId);
    }

    /**
     * Returns stravnici_id values of active users who opted in. Because settingKey and
     * settingValue are filtered in WHERE, users with no preference row are dropped even though the
     * join is a LEFT JOIN. MailingTemplate.toString supplies the key, here historyReport.
     */
    @Override
    public List<Integer> getUsersForHistoryReport() {
        String sql = "select tstravnici.stravnici_id \n"
                + "from tstravnicistat \n"
                + "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE " + mailMatch + " AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " 
                + "AND settingKey='" + MailingTemplate.HISTORY_REPORT + "' AND settingValue='true' "
                + "GROUP BY tstravnicistat.stravnik_id";
        return getJdbcTemplate().queryForList(sql, Integer.class);
    }

    /**
     * Returns the addresses that should get a low-credit mail on this run, at most one mail per
     * drop below the threshold. Three statements run in order: clear lastKredit where kreditSend
     * is no longer above GetKonto, select users above the threshold whose lastKredit is NULL, then
     * stamp lastKredit for them. The select must come before the stamp, because stamping first
     * would leave nobody with a NULL lastKredit. Example: with kreditSend 100 and GetKonto 80, the
     * user is mailed once and stamped. Later runs skip the user until GetKonto reaches 100 or
     * more, which clears the stamp so the next drop mails again.
     */
    @Override
    public List<String> getUsersKreditLessThanAmount() {
    	// A blocked status skips all three statements, so lastKredit stays unchanged.
    	if (getTablesDao().isStatusBlocked(0,0)) return new ArrayList<String>();
        String sqlUpdate = "update tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id SET lastKredit = null WHERE " + mailMatch + " AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
        		+ "AND settingKey='" + MailingTemplate.KREDIT_SEND + "' AND settingValue='true' "
        		+ "AND tstravnicistat.kreditSend <= GetKonto(tstravnicistat.stravnik_id, ?)";
        getJdbcTemplate().update(sqlUpdate, globalSetting.isUseDonation());
    	        
        String sql = "select StravnikEmail \n"
                + "from tstravnicistat \n"
                + "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE " + mailMatch + " AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
                + "AND settingKey='" + MailingTemplate.KREDIT_SEND + "' AND settingValue='true' "
                + "AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?) "
                + "AND tstravnicistat.lastKredit IS NULL "
                + "GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
        List<String> result = getJdbcTemplate().queryForList(sql, String.class, globalSetting.isUseDonation());
        
        // Also refreshes stamps older than one month for users still above the threshold. Their
        // lastKredit stays non-NULL, so they are not selected again.
        sqlUpdate = "update tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id SET lastKredit = NOW() WHERE " + mailMatch + " AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
        		+ "AND settingKey='" + MailingTemplate.KREDIT_SEND + "' AND settingValue='true' "
        		+ "AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?)"
        		+ "AND (tstravnicistat.lastKredit IS NULL OR tstravnicistat.lastKredit < DATE_SUB(NOW(), INTERVAL 1 MONTH))";
        getJdbcTemplate().update(sqlUpdate, globalSetting.isUseDonation());
                
        return result;
    }	
    
    @Override
    public List<Integer> getUsersForPasswordSend() {
    	return getUsersForTemplateMailSend(MailingTemplate.PASSWORD_SEND.getTemplateId());
    }
    
    @Override
    public List<Integer> getUsersForPasswordRecoverySend() {
    	return getUsersForTemplateMailSend(MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
    }
    
    /**
     * Shared by both password mailings. It returns the stravnici_id of active users with at least
     * one pending request for the template: not sent, result 0 and a request time already past.
     * GROUP BY returns each user once, even with several pending requests.
     */
    private List<Integer> getUsersForTemplateMailSend(Integer templateId) {
    	String sql = "select tstravnici.stravnici_id \n"
                + "from tstravnicistat \n"
                + "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id LEFT JOIN ic_sendmail_request ON tstravnicistat.stravnik_id = ic_sendmail_request.stravnik_id WHERE " + mailMatch + " AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " 
                + "AND dateSent is NULL AND result = 0 AND template_id = ? AND dateRequestSend < NOW() GROUP BY tstravnicistat.stravnik_id";
        return getJdbcTemplate().queryForList(sql, Integer.class, templateId);
    }
    
    @Override
    public boolean markMailAsSent(int stravnik_id, int template_id) {
    	// Updates every unsent row for this user and template, so all duplicate requests are closed
    	// together and earlier sent ones keep their date. Returns true when at least one row matched.
    	int res = getJdbcTemplate().update("UPDATE ic_sendmail_request SET result = 1, dateSent = NOW() WHERE stravnik_id = ? AND template_id = ? AND dateSent IS NULL", stravnik_id, template_id);
    	return res > 0;
    }

	/**
	 * Stores the reset token with its expiry, then queues a recovery mail request dated now.
	 * getUsersForPasswordRecoverySend picks the request up once NOW() has moved past that time.
	 */
	@Override
	public void requestPasswordRecoveryForUser(int stravnik_id, String token,
			Date expires) {
		getJdbcTemplate().update("INSERT INTO ic_passwordreset_request (stravnik_id, dateCreated, validUntil, token) values (?, NOW(), ?, ?)", stravnik_id, expires, token);
		insertMailRequestForTemplate(stravnik_id, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
	}

	private void insertMailRequestForTemplate(Integer userId, Integer templateId) {
		getJdbcTemplate().update("INSERT INTO ic_sendmail_request (stravnik_id, template_id, dateCreated, dateRequestSend) values (?, ?, NOW(), NOW())", userId, templateId);
	}

	/**
	 * Returns the addresses of opted-in users who still have an orderable meal from next Monday on
	 * and no order on that meal's date.
	 */
	@Override
    public List<String> getUsersNoOrdersForNextWeek() {
		Calendar calendar = Calendar.getInstance();
		// Moves one week ahead, then to Monday of that week at 00:00:00. Milliseconds keep their
		// current value.
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date date = calendar.getTime();
        // The meal must be approved and its course shown. It must be priced for the user's
        // category on the date, covered by an rtr_sablony row valid on the date for category 0,
        // NULL or the user's, and not listed in tzasji for the user.
        String sql = "select StravnikEmail\n"
                + "from tstravnicistat \n"
                + "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id \n"
                + "LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id WHERE " + mailMatch + " AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00'))\n"
                + "AND settingKey='" + MailingTemplate.NO_ORDERS + "' AND settingValue='true' "
                + "AND EXISTS (\n"
        		+ "  SELECT jidlo.id from jidlo \n"
        		+ "  JOIN tchody ON jidlo.cid=tchody.chod_id \n"
        		+ "  JOIN rtr_sablony ON jidlo.cid = rtr_sablony.variant \n"
        		+ "  JOIN tcenik ON jidlo.cid = tcenik.chod_id\n"
        		+ "  where jidlo.schvaleno = 1 AND tchody.zobrazitchod = 1 AND jidlo.datum >= ? \n"
        		+ "  AND tcenik.kategorie_id = tstravnici.kategorie_id AND (tcenik.platnostcenyod <= ?)\n"
                + "                                                    AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL))\n"
                + "  AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = tstravnici.kategorie_id))\n"
                + "  AND NOT EXISTS (SELECT 1 FROM tzasji WHERE tzasji.stravnik_id = tstravnicistat.stravnik_id AND tzasji.chod_id = jidlo.cid)\n"
                + "  AND NOT EXISTS (SELECT objednavka_id FROM tobjednavky where stravnik_id = tstravnicistat.stravnik_id AND tobjednavky.datum = jidlo.datum)\n"
                + ")\n" 
                + "\n"
                + "GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
        // The same Monday fills all seven placeholders, in order: user validity twice, meal date,
        // price validity twice and template validity twice.
        return getJdbcTemplate().queryForList(sql, String.class, date, date, date, date, date, date, date);
    }
    
    private List<String> getUsersWithEmail() {
    	String sql = "select StravnikEmail from\n"
                + " tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id =\n"
                + " tstravnici.stravnik_id WHERE " + mailMatch + " AND\n"
                + " tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >=\n"
                + " CURDATE()) OR (tstravnici.platnostdo IS NULL) OR\n"
                + " (tstravnici.platnostdo = '0000-00-00'))";
    	return getJdbcTemplate().queryForList(sql, String.class);
    }

	public TablesDao getTablesDao() {
		return tablesDao;
	}

	public void setTablesDao(TablesDao tablesDao) {
		this.tablesDao = tablesDao;
	}
}
