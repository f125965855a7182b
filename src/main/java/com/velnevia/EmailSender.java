/*
 * Builds one MIME message per call, with a UTF-8 text part followed by one part per attachment
 * path, and sends it with Transport.send. A new mail Session is made each time from the host and
 * port in the settings.
 */
package com.velnevia;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through the SMTP server of the settings (mail-host, mail-port) from mail-from.
 */
public class EmailSender {

    public void send(String subject, String body, List<String> recipients, List<String> cc,
            List<String> attachmentPaths) throws MessagingException, IOException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", AppConfig.allConfiguration.get("mail-host").toString());
        properties.put("mail.smtp.port", AppConfig.allConfiguration.get("mail-port").toString());
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(AppConfig.allConfiguration.get("mail-from").toString()));
        // The lists are joined with commas and parsed as one address list. Recipients must
        // therefore not be null, and a malformed entry makes parse throw before anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", recipients)));
        // A null or empty cc list leaves the message with no CC header.
        if (cc != null && !cc.isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", cc)));
        }
        message.setSubject(subject, "UTF-8");
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, "UTF-8");
        content.addBodyPart(text);
        // Attachments follow the text in list order; a null list sends the text alone.
        if (attachmentPaths != null) {
            for (String path : attachmentPaths) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(new File(path));
                content.addBodyPart(attachment);
            }
        }
        message.setContent(content);
        Transport.send(message);
    }
}
