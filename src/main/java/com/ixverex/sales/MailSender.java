/*
 * Assembles a MIME email from public fields and sends it over SMTP with SSL on a background
 * thread. buildMessage must run first: it registers the mail content handlers, creates the session
 * with an authenticator, and stores the finished message in a field. send() then starts a SendTask
 * that transmits that stored message and shows the result as a toast on the UI thread. Errors come
 * back as strings rather than exceptions, and null means success.
 */
package com.ixverex.sales;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/** Builds an email message and sends it in the background. */
public class MailSender {

    // Must be set before calling buildMessage().
    public String fromAddress;
    public String subject;
    public String username;
    public String password;
    public String bodyHtml;
    public String attachmentText;
    public String attachmentName;
    public String smtpHost;

    // Can be null.
    public String[] ccRecipients = null;
    public String[] toRecipients = null;

    private Context context;
    private Session session;
    private MimeMessage message;

    private final String smtpPort = "465";
    private final String socketPort = "465";

    /** Creates an email message.  Returns null for success, non-null for error. */
    public String buildMessage(Context context) {
        this.context = context;

        // Registers handlers for the text, multipart and rfc822 types in the process-wide default
        // command map, which JavaMail uses when it writes html and multipart content; the change
        // also applies to any later message.
        MailcapCommandMap mailMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mailMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mailMap);

        Properties props = new Properties();
        // Debug output would include the SMTP login exchange.
        props.put("mail.debug", "false");
        // Port 465 with SSLSocketFactory and fallback set to false opens the connection as SSL
        // from the start and does not retry it as plain text.
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", smtpPort);
        props.put("mail.smtp.socketFactory.port", socketPort);
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");

        // The authenticator reads username and password only when the session asks for them during
        // Transport.send, so those fields must still hold the right values at send time.
        session = Session.getInstance(props, new CredentialsAuthenticator());
        session.setDebug(false);

        message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(fromAddress));

            message.setSubject(subject, "utf-8");

            message.setSentDate(new Date());

            // Each address string is parsed by InternetAddress, which throws an AddressException
            // (a MessagingException) on a malformed address, so buildMessage returns that error
            // text; a null array leaves that header unset.
            if (ccRecipients != null) {
                InternetAddress[] inetAddresses = new InternetAddress[ccRecipients.length];
                for (int i = 0; i < inetAddresses.length; i++)
                    inetAddresses[i] = new InternetAddress(ccRecipients[i]);
                message.setRecipients(Message.RecipientType.CC, inetAddresses);
            }

            if (toRecipients != null) {
                InternetAddress[] inetAddresses = new InternetAddress[toRecipients.length];
                for (int i = 0; i < inetAddresses.length; i++)
                    inetAddresses[i] = new InternetAddress(toRecipients[i]);
                message.setRecipients(Message.RecipientType.TO, inetAddresses);
            }

            // With no attachment the body is a single html part; otherwise the message is a
            // multipart with the html body first and the attachment second.
            if (attachmentText == null) {
                message.setText(bodyHtml, "utf-8", "html");
            } else {
                // Make a multipart message.
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(bodyHtml, "utf-8", "html");

                MimeBodyPart attachPart = new MimeBodyPart();
                try {
                    // The attachment text is stored as bytes with the type "application/x-any",
                    // and attachmentName becomes its file name.
                    ByteArrayDataSource source = new ByteArrayDataSource(attachmentText, "application/x-any");
                    attachPart.setDataHandler(new DataHandler(source));
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                attachPart.setFileName(attachmentName);

                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                multipart.addBodyPart(attachPart);
                message.setContent(multipart);
            }

        } catch (MessagingException e) {
            // Any MessagingException ends the build and returns its text, and the message field is
            // then left partly built.
            return e.getMessage();
        }
        return null;
    }

    /**
     * The returned task is already executing; it sends whatever the message field holds, so
     * buildMessage must have returned null first.
     */
    public SendTask send() {
        SendTask sendTask = new SendTask();
        sendTask.execute();
        return sendTask;
    }

    /**
     * doInBackground runs off the UI thread and returns null or an error text; onPostExecute then
     * receives that value on the UI thread.
     */
    public class SendTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                Transport.send(message);
                return null;
            } catch (AuthenticationFailedException e) {
                return context.getString(R.string.auth_fail);
            } catch (MessagingException e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage == null)
                AppUtils.showShortToast(context, R.string.email_sent);
            else
                AppUtils.showLongToast(context, errorMessage);
        }
    }

    private class CredentialsAuthenticator  extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

}
