/*
 * Writes audit events to rtr_statistics through the inherited JdbcTemplate, which needs a
 * DataSource set first.
 */
package cz.tortalin.zw.icant.functions;

import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

public class BaseAuditFunction extends JdbcDaoSupport  implements AuditFunction {

	@Override
	@Transactional
	public void audit(int user, int type, String message) {
		// A unique-key clash increments the existing row's count instead of inserting.
		getJdbcTemplate().update(
				"INSERT INTO rtr_statistics (count, stravnik_id, date, type, message) values (1, ?, NOW(), ?, ?)" +
				"ON DUPLICATE KEY " + 
				"UPDATE count = count + 1", 
				new Object[] {
					user, type, message
				});		
	}
}
