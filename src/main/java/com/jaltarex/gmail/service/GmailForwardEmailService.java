/*
 * Forwards an existing Gmail message as a new message from the authorized mailbox. forwardEmail
 * re-reads the message in full, takes its Subject and Message-ID headers, and finds its plain and
 * HTML bodies by walking the part tree, filling in whichever one is missing. Both bodies get a
 * short forwarded-message intro inside a multipart/alternative body, which is serialized,
 * base64url-encoded into the raw field and sent with the original thread id.
 */
package com.jaltarex.gmail.service;

import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import static com.jaltarex.gmail.GmailConstants.ME;

public class GmailForwardEmailService {

    public static void forwardEmail(Gmail service, Message originalMessage, String forwardToEmail) throws Exception {

        // The incoming message may hold only an id, as list results do, so the full format is
        // fetched to get the headers and the body data.
        Message fullMessage = service.users().messages().get(ME, originalMessage.getId())
                .setFormat("full")
                .execute();

        // 1. Setup MIME Session
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage forwardMime = new MimeMessage(session);

        // Empty defaults keep the later startsWith and isEmpty checks working when a header is
        // absent.
        String originalSubject = "";
        String originalMessageId = "";

        if (fullMessage.getPayload() != null && fullMessage.getPayload().getHeaders() != null) {
            // If a header repeats, its last occurrence wins.
            for (MessagePartHeader header : fullMessage.getPayload().getHeaders()) {
                if (header.getName().equalsIgnoreCase("Subject")) {
                    originalSubject = header.getValue();
                }
                if (header.getName().equalsIgnoreCase("Message-ID")) {
                    originalMessageId = header.getValue();
                }
            }
        }

        // 2. Set Headers
        forwardMime.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(forwardToEmail));

        // Standard forward prefix
        if (!originalSubject.toLowerCase().startsWith("fwd:")) {
            // The check ignores case, so "FWD: Quote" is kept while "Quote" becomes "Fwd: Quote";
            // a missing subject becomes "Fwd: ".
            originalSubject = "Fwd: " + originalSubject;
        }
        forwardMime.setSubject(originalSubject);

        // Add threading headers
        if (!originalMessageId.isEmpty()) {
            // Both headers name only the original Message-ID, which lets mail clients link the
            // forward to it.
            forwardMime.setHeader("In-Reply-To", originalMessageId);
            forwardMime.setHeader("References", originalMessageId);
        }

        // 3. Extract Body Parts
        String plainTextBody = getMessageBodyByMimeType(fullMessage.getPayload(), "text/plain");
        // Each lookup returns an empty string when no part of that type has data. If only plain
        // text is found, it is escaped and its newlines become br tags, so "a<b\nc" becomes a div
        // holding a&lt;b, a br tag and c; escaping first keeps the inserted tags intact. If only
        // HTML is found, a fixed notice stands in as the plain text.
        String htmlBody = getMessageBodyByMimeType(fullMessage.getPayload(), "text/html");

        // 4. Fallback Logic: Ensure both representations exist
        if (htmlBody.isEmpty() && !plainTextBody.isEmpty()) {
            // Convert plain text to simple HTML for text-only emails
            htmlBody = "<div>" + escapeHtml(plainTextBody).replace("\n", "<br>") + "</div>";
        } else if (plainTextBody.isEmpty() && !htmlBody.isEmpty()) {
            // Placeholder text for text-only mail clients
            plainTextBody = "[HTML Content - Please view in an HTML compatible mail client]";
        }

        // 5. Create Multipart Alternative
        // This allows the recipient's email client to choose the best format to display
        MimeMultipart alternativeMultipart = getMimeMultipart(originalSubject, plainTextBody, htmlBody);

        forwardMime.setContent(alternativeMultipart);

        // 6. Encode and Send
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Serializes the headers and the multipart body into the bytes that Gmail expects in its
        // raw field.
        forwardMime.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        // The raw field must be URL-safe base64.
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes);

        Message messageToSend = new Message();
        messageToSend.setRaw(encodedEmail);

        // Keep the forward in the same thread as the original
        messageToSend.setThreadId(fullMessage.getThreadId());

        // Sends as "me", the mailbox the client is authorized for, not the original sender.
        service.users().messages().send(ME, messageToSend).execute();
    }

    @NotNull
    private static MimeMultipart getMimeMultipart(String originalSubject, String plainTextBody, String htmlBody) throws MessagingException {
        // In multipart/alternative the later part is the preferred one, so plain text is added
        // first and HTML second.
        MimeMultipart alternativeMultipart = new MimeMultipart("alternative");

        // Part A: Plain Text
        MimeBodyPart textPart = new MimeBodyPart();
        // The subject here already carries the Fwd: prefix added by forwardEmail.
        String textIntro = "---------- Forwarded message ---------\n" +
                "Subject: " + originalSubject + "\n\n";
        textPart.setText(textIntro + plainTextBody, "utf-8");
        alternativeMultipart.addBodyPart(textPart);

        // Part B: HTML
        MimeBodyPart htmlPart = new MimeBodyPart();
        String htmlIntro = "<div style=\"font-family: Arial, sans-serif;\">" +
                "---------- Forwarded message ---------<br>" +
                "<b>Subject:</b> " + escapeHtml(originalSubject) + "<br><br>" +
                "</div>";
        // Only the subject is escaped; the HTML body is appended as received.
        htmlPart.setContent(htmlIntro + htmlBody, "text/html; charset=utf-8");
        alternativeMultipart.addBodyPart(htmlPart);
        return alternativeMultipart;
    }

    /**
     * Escapes the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        // Sized to the input; escaped characters make the builder grow past that.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Recursively finds and decodes the body data for a specific MIME type.
     */
    private static String getMessageBodyByMimeType(MessagePart part, String mimeType) {
        // Searches depth first and returns the first part of this type whose data decodes to a
        // non-empty string; a matching part with no inline data falls through to its children.
        if (part.getMimeType() != null && part.getMimeType().equalsIgnoreCase(mimeType)) {
            if (part.getBody() != null && part.getBody().getData() != null) {
                return new String(Base64.decodeBase64(part.getBody().getData()));
            }
        }

        // Recursive search into parts (for multipart/mixed or multipart/related emails)
        if (part.getParts() != null) {
            for (MessagePart subPart : part.getParts()) {
                String body = getMessageBodyByMimeType(subPart, mimeType);
                if (!body.isEmpty()) {
                    return body;
                }
            }
        }

        return "";
    }
}
