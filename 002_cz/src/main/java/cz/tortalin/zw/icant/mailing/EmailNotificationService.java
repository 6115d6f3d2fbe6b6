/*
 * Sends HTML mails, either prepared per recipient or as one shared message to many addresses.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.List;

public interface EmailNotificationService {

	void sendHtmlNotification(List<PrivateMailMessage> messages);

	void sendHtmlNotification(List<String> recipients, MailMessage template);
}
