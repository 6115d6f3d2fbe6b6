/*
 * A mail message bound to one recipient address, which the per-message send uses as the To header.
 * toString also returns that address.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Map;

public class PrivateMailMessage extends MailMessage {

	private final String reciever;

	public PrivateMailMessage(String mailSubject,
			Map<String, Object> mailBody, String reciever) {
		super(mailSubject, mailBody);
		this.reciever = reciever;
	}

	public String getReciever() {
		return reciever;
	}

	@Override
	public String toString() {
		return reciever;
	}
}
