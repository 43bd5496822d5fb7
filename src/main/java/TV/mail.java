package TV;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class mail {

	/**
	 * Sends one plain-text mail through the SMTP server of the settings mail_host and mail_port
	 * to the comma-separated mail_to. A failure is logged, not thrown.
	 */
	public static void send(String subject, String text) {
		try {
			Properties properties = new Properties();
			properties.put("mail.smtp.host", prop.get("mail_host", "settings"));
			properties.put("mail.smtp.port", prop.get("mail_port", "settings"));
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(prop.get("mail_from", "settings")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(prop.get("mail_to", "settings")));
			message.setSubject(subject);
			message.setText(text);
			Transport.send(message);
			log.write(".	Mail sent: " + subject);
		} catch (Exception e) {
			log.write("!	Sending mail failed!");
			System.out.println("!	Sending mail failed!");
			e.printStackTrace(log.writeStack());
		}
	}
}
