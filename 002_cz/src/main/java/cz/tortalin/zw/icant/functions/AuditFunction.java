/*
 * Declares the audit contract: audit records an event for a user with a numeric type, and
 * AuditType fixes each category's integer id, which callers pass through getTypeId.
 */
package cz.tortalin.zw.icant.functions;

import org.springframework.transaction.annotation.Transactional;

public interface AuditFunction {

	public static enum AuditType {
		MAKE(1),
		DELETE (2),
		PLUS (3),
		MINUS (4),
		BURZA (5),
		LOGIN_TERMINAL (6),
		LOGIN_WEB (7),
		LOGIN_CONNECTED (8),
		SETTING (9),
		VYDEJNA (10),
		MESSAGING(11),
		PASSWORD_RECOVERY(12);

		Integer auditTypeId;

		AuditType(Integer auditTypeId) {
			this.auditTypeId = auditTypeId;
		}
		public Integer getTypeId() {
			return auditTypeId;
		}
	}

	@Transactional
	public void audit(int user, int type, String message);

}
