/*
 * Builds one MIME message and sends it over SMTP with SSL enabled. sendMail sets the sender with a
 * UTF-8 display name, the TO recipients, optional CC recipients and a UTF-8 subject. The content
 * is a multipart: a text body first, then one part per file path. It then connects with the host
 * and login held since construction, sends to every recipient and closes the transport.
 */
package org.caldemex.email.util;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail over SMTP-over-SSL with JavaMail, logging in with user/pass.
 */
public class EmailManager {

    /**
     * These values are set once in the constructor and read only by transport.connect, so every
     * sendMail call uses the same server and login.
     */
    private String host;
    private String user;
    private String pass;

    public EmailManager(String host, String user, String pass) {
        this.host = host;
        this.user = user;
        this.pass = pass;
    }

    /**
     * cc may be null; each path in files is attached under its file name.
     */
    public void sendMail(String from, String nick, String[] to, String[] cc,
                         String subject, String content, List<String> files, int port)
            throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.ssl.enable", "true");
        // Host and port are not set as session properties; they are passed to connect below
        // instead.
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from, nick, "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to)));
        if (cc != null) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", cc)));
        }
        message.setSubject(subject, "UTF-8");

        Multipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(content, "UTF-8");
        multipart.addBodyPart(body);
        // The files list must not be null; an empty list leaves only the text body part.
        for (String file : files) {
            FileDataSource source = new FileDataSource(file);
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(source));
            // The attachment name is the last path component, so /tmp/x/report.txt gives
            // report.txt. The file is read only when the message is written out during sending, so
            // a missing path fails there and not here.
            attachment.setFileName(source.getName());
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);

        Transport transport = session.getTransport("smtp");
        // close runs even when connect or sendMessage throws.
        try {
            transport.connect(host, port, user, pass);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
