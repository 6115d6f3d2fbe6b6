/*
 * Holds one mail's subject, its template model and the Velocity template name. The notification
 * service merges the template with the body map, exposed as messageData, and uses the subject as
 * the Subject header. The accessors use the names mailSubject and mailBody for the subject and
 * body fields.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Map;

public class MailMessage {

	private String subject;

	private Map<String, Object> body;

	private String template;

	/**
	 * Leaves template null until setTemplate is called.
	 */
	public MailMessage(String mailSubject, Map<String, Object> mailBody) {
		this.subject = mailSubject;
		this.body = mailBody;
	}

	public MailMessage(String subject, Map<String, Object> body, String template) {
		super();
		this.subject = subject;
		this.body = body;
		this.template = template;
	}

	public String getMailSubject() {
		return subject;
	}

	public void setMailSubject(String mailSubject) {
		this.subject = mailSubject;
	}

	public Map<String, Object> getMailBody() {
		return body;
	}

	public void setMailBody(Map<String, Object> mailBody) {
		this.body = mailBody;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
