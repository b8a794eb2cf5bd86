/*
 * Builds and sends a new email from the sender address, as described by a GmailMessageData record.
 * createEmail assembles the MIME message with To, optional Cc, the subject, reply headers, one
 * body part and any attachments. createMessageWithEmail serializes it into a base64url raw
 * Message, and sendEmail then adds the thread id and a label before sending through the authorized
 * mailbox.
 */
package com.jaltarex.gmail.service;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.jaltarex.gmail.GmailConstants;
import com.jaltarex.model.message.FilePayload;
import com.jaltarex.records.GmailMessageData;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class GmailOutboundService {

    public Message sendEmail(Gmail service, GmailMessageData messageData) throws IOException, MessagingException {
        MimeMessage mimeMessage = createEmail(messageData);
        Message message = createMessageWithEmail(mimeMessage);

        // A thread id attaches the message to an existing thread; createEmail adds the Re: prefix
        // under the same condition.
        if (messageData.threadId() != null && !messageData.threadId().isEmpty()) {
            message.setThreadId(messageData.threadId());
        }

        String labelId = messageData.labelId();

        // When present, the message gets exactly this one label id at send time.
        if (labelId != null && !labelId.isEmpty()) {
            // Add the labelId to the 'labelIds' list of the message
            message.setLabelIds(Collections.singletonList(labelId));
        }

        // Returns the Message that the API reports for the sent mail.
        return service.users().messages().send(GmailConstants.ME, message).execute();
    }

    MimeMessage createEmail(GmailMessageData messageData) throws MessagingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);

        // 1. SET FROM
        email.setFrom(new InternetAddress(GmailConstants.SENDER_EMAIL));

        // 2. SET RECIPIENT
        email.addRecipient(jakarta.mail.Message.RecipientType.TO, new InternetAddress(messageData.recipientEmail()));
        // The Cc value may hold several addresses separated by commas.
        if (messageData.recipientCcEmail() != null && !messageData.recipientCcEmail().isEmpty()) {
            setRecipientCc(email, messageData.recipientCcEmail());
        }

        // 3. SET SUBJECT (Prepend "Re: " if it's a reply)
        String subject = messageData.subject();
        // Re: is added only to replies that have a subject: "Quote" becomes "Re: Quote", while
        // "RE: Quote" stays as it is, because the check ignores case.
        if (messageData.threadId() != null && !messageData.threadId().isEmpty()
                && subject != null && !subject.toLowerCase().startsWith("re:")) {
            subject = "Re: " + subject;
        }
        email.setSubject(subject);

        // 4. SET THREADING HEADERS
        if (messageData.lastMessageId() != null && !messageData.lastMessageId().isEmpty()) {
            // Both headers carry only the lastMessageId value, not a longer chain.
            email.setHeader("In-Reply-To", messageData.lastMessageId());
            email.setHeader("References", messageData.lastMessageId());
        }

        // 5. ADD MESSAGE BODY
        Multipart multipart = new MimeMultipart();
        MimeBodyPart textBodyPart = new MimeBodyPart();
        String textMessage = messageData.textMessage();

        // Send raw HTML content as HTML if passed as text
        if (textMessage != null && textMessage.startsWith("<!DOCTYPE html>")) {
            // Only text that begins with exactly this doctype, with the same letter case and no
            // leading whitespace, is sent as UTF-8 HTML; anything else goes out as plain text.
            textBodyPart.setContent(textMessage, "text/html; charset=utf-8");
        } else {
            textBodyPart.setText(textMessage);
        }
        multipart.addBodyPart(textBodyPart);

        // 6. ADD ATTACHMENTS
        List<FilePayload> payloads = messageData.filePayloads();
        if (payloads != null && !payloads.isEmpty()) {
            for (FilePayload payload : payloads) {
                // Payloads without data are skipped silently, so a message can go out with fewer
                // attachments than were listed.
                if (payload.getBase64Data() != null && !payload.getBase64Data().isEmpty()) {
                    // Attachment data must use the standard base64 alphabet; the decoder throws
                    // IllegalArgumentException on URL-safe or malformed input.
                    byte[] decodedBytes = Base64.getDecoder().decode(payload.getBase64Data());
                    // The payload's file type becomes the attachment's content type.
                    ByteArrayDataSource dataSource = new ByteArrayDataSource(decodedBytes, payload.getFileType());

                    MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                    attachmentBodyPart.setDataHandler(new DataHandler(dataSource));
                    attachmentBodyPart.setFileName(payload.getFileName());
                    multipart.addBodyPart(attachmentBodyPart);
                }
            }
        }

        email.setContent(multipart);
        return email;
    }

    private void setRecipientCc(MimeMessage email, String recipientCcEmails) throws MessagingException {
        // Parsing throws AddressException on a malformed address list.
        InternetAddress[] ccAddresses = InternetAddress.parse(recipientCcEmails); // Parse comma-separated string
        email.setRecipients(
                jakarta.mail.Message.RecipientType.CC,
                ccAddresses);
    }

    Message createMessageWithEmail(MimeMessage emailContent) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        emailContent.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        // Gmail reads the raw field as URL-safe base64, which this encoder writes without padding.
        String encodedEmail = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes);
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }
}
