/*
 * Renders Velocity templates into UTF-8 HTML mails and sends them through a JavaMailSender in
 * batches of batchSize. Both HTML methods fill a fixed array, send it whole when it is full, reset
 * the index, and finally pass the partial remainder to sendLastMails. One method merges a separate
 * template and model for each message; the other merges one template once and varies only the
 * recipient. Plain-text sending goes straight to the sender. The sender and the Velocity engine
 * come through setters and have to be set before any send.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class EmailNotificationServiceImpl implements EmailNotificationService {

	private JavaMailSender mailSender;

	private VelocityEngine velocityEngine;

	private final String MAIL_ENCODING = "UTF-8";

	@Value("${mail.address.from}")
	private String mailFrom;

	@Value("${mail.address.replyTo}")
	private String replyTo;

	/**
	 * Number of messages per send call. Example with 64 and 130 recipients: full arrays go out
	 * when the 65th and the 129th recipients arrive, and sendLastMails sends the last 2. A value
	 * of 0 leaves no slot to fill.
	 */
	@Value("${mail.batchSize:64}")
	private int batchSize;

	@Autowired
	private SimpleMailMessage  preConfiguredMessage;

	@Override
	public void sendHtmlNotification(List<PrivateMailMessage> recieverMessages) {
		MimeMessage[] messages = new MimeMessage[batchSize];
		int messageIndex = 0;
		for (PrivateMailMessage recieverMessage : recieverMessages) {
			if (batchSize == messageIndex) {
				getMailSender().send(messages);
				messageIndex = 0;
				// Drops references to the sent messages. Each slot is written again before the
				// next full send.
				Arrays.fill(messages, null);
			}
			messages[messageIndex] = mailSender.createMimeMessage();
			// The merge runs outside the try, so an exception from it ends the call, and messages
			// still in the array are not sent.
			String mailText = mergeVelocityTemplate(
					recieverMessage.getTemplate(),
					recieverMessage.getMailBody());
			MimeMessagePreparator preparator = prepareTemplateMessage(
					recieverMessage.getReciever(), mailText, recieverMessage);
			// Preparation errors are only logged and do not stop the loop. The slot does not count
			// toward the batch; the next message reuses it.
			try {
				preparator.prepare(messages[messageIndex]);
			} catch (Exception ex) {
				Logger.getLogger(EmailNotificationServiceImpl.class.getName())
						.log(Level.SEVERE, null, ex);
				continue;
			}
			messageIndex++;
		}
		sendLastMails(messages, messageIndex);

	}

	@Override
	public void sendHtmlNotification(List<String> recievers, MailMessage mailMessage) {
		// Merged once, so every recipient receives the same body and only the To header differs.
		String mailText = mergeVelocityTemplate(mailMessage.getTemplate(),
				mailMessage.getMailBody());
		MimeMessage[] messages = new MimeMessage[batchSize];
		int messageIndex = 0;
		for (String reciever : recievers) {
			if (batchSize == messageIndex) {
				getMailSender().send(messages);
				messageIndex = 0;
				Arrays.fill(messages, null);
			}
			messages[messageIndex] = mailSender.createMimeMessage();
			MimeMessagePreparator preparator = prepareTemplateMessage(reciever,
					mailText, mailMessage);
			try {
				preparator.prepare(messages[messageIndex]);
			} catch (Exception ex) {
				Logger.getLogger(EmailNotificationServiceImpl.class.getName())
						.log(Level.SEVERE, null, ex);
				continue;
			}
			messageIndex++;
		}
		sendLastMails(messages, messageIndex);
	}

	/**
	 * Copies only the first messageIndex entries, because later slots are null or hold a message
	 * whose preparation failed. With an index of 0, nothing is sent.
	 */
	private void sendLastMails(MimeMessage[] messages, int messageIndex) {
		if (messageIndex > 0) {
			MimeMessage[] lastMessages = new MimeMessage[messageIndex];
			for (int i = 0; i < messageIndex; i++) {
				lastMessages[i] = messages[i];
			}
			getMailSender().send(lastMessages);
		}
	}

	/**
	 * The body map is exposed to the template as $messageData. The configured engine resolves the
	 * template name and reads it as UTF-8.
	 */
	private String mergeVelocityTemplate(String velocityTemplate, Map<String, Object> mailBody) {
		Map<String, Object> model = new HashMap<>();
		model.put("messageData", mailBody);
		return VelocityEngineUtils.mergeTemplateIntoString(
				getVelocityEngine(), velocityTemplate, MAIL_ENCODING, model);
	}

	/**
	 * Builds the callback that fills a MimeMessage, capturing the final parameters so the
	 * preparator can run later. Passing true to setText marks the body as HTML.
	 */
	private MimeMessagePreparator prepareTemplateMessage(final String mailTo,
			final String velocityMegedTemplate, final MailMessage mailMessage) {
		return new MimeMessagePreparator() {
			@Override
			public void prepare(MimeMessage mimeMessage) throws Exception {
				MimeMessageHelper message = new MimeMessageHelper(mimeMessage,
						MAIL_ENCODING);
				message.setTo(mailTo);
				message.setFrom(getMailFrom());
				message.setReplyTo(getReplyTo());
				message.setSubject(mailMessage.getMailSubject());
				message.setSentDate(new Date());
				message.setText(velocityMegedTemplate, true);
			}
		};
	}

	public void sendSimpleNotification(String to, String subject, String body) {
		SimpleMailMessage message = new SimpleMailMessage();
		message.setTo(to);
		message.setSubject(subject);
		message.setText(body);
		mailSender.send(message);
	}

	/**
	 * Copies the injected message so its preset fields are reused without changing the shared
	 * bean; only the text is replaced.
	 */
	public void sendPreConfiguredNotification(String message) {
		SimpleMailMessage mailMessage = new SimpleMailMessage(preConfiguredMessage);
		mailMessage.setText(message);
		mailSender.send(mailMessage);
	}

	public JavaMailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}

	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
}
