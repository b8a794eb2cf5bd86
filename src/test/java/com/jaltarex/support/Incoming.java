/*
 * Builds incoming mail in two shapes: a MimeMessage for GmailStandIn.deliver and a Graph-style
 * JsonObject for GraphStandIn.deliver. Both take attachment names whose extension picks the
 * content type from TYPES. Their bytes come from bytes(): a .txt name gets a fixed text, and any
 * other name is read from Documents as the quote file with that extension. Gmail files travel as
 * MIME parts and Outlook files as base64 contentBytes.
 */
package com.jaltarex.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Base64;
import java.util.Map;
import java.util.Properties;

/**
 * Mail that a contact sends, for the stand-ins' deliver calls. Attachments are the files of
 * {@link Documents} ("quote.pdf") or a text file ("notes.txt").
 */
public final class Incoming {
    /**
     * Only these extensions work; any other name fails earlier in bytes(), because Documents has
     * no quote file for it.
     */
    private static final Map<String, String> TYPES = Map.of(
            "pdf", "application/pdf",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "doc", "application/msword",
            "txt", "text/plain");

    private Incoming() {
    }

    /** A Gmail message: multipart/mixed with the text and the files; inReplyTo may be null. */
    public static MimeMessage gmail(String from, String to, String subject, String text, String inReplyTo, String... files)
            throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress(from));
        mail.setRecipients(MimeMessage.RecipientType.TO, to);
        mail.setSubject(subject);
        // Both headers carry the parent id because GmailStandIn.deliver searches them for a stored
        // Message-ID to put the reply in that thread.
        if (inReplyTo != null) {
            mail.setHeader("In-Reply-To", inReplyTo);
            mail.setHeader("References", inReplyTo);
        }
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        // The body is added first, so it is part 0 of the multipart and the files follow in the
        // order given.
        body.setText(text, "utf-8");
        multipart.addBodyPart(body);
        for (String file : files) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes(file), TYPES.get(extension(file)))));
            attachment.setFileName(file);
            multipart.addBodyPart(attachment);
        }
        mail.setContent(multipart);
        // saveChanges fills in the Message-ID and the MIME headers from the content. A test can
        // then read the id with getMessageID and pass it as inReplyTo of a reply.
        mail.saveChanges();
        return mail;
    }

    /** A Graph message with a text body and file attachments; conversationId may be null. */
    public static JsonObject outlook(String from, String subject, String text, String conversationId, String... files) {
        JsonObject mail = new JsonObject();
        JsonObject address = new JsonObject();
        address.addProperty("address", from);
        JsonObject sender = new JsonObject();
        sender.add("emailAddress", address);
        mail.add("from", sender);
        mail.addProperty("subject", subject);
        JsonObject body = new JsonObject();
        body.addProperty("contentType", "text");
        body.addProperty("content", text);
        mail.add("body", body);
        // Without a conversationId, GraphStandIn.store gives the message a new conversation of its
        // own.
        if (conversationId != null) {
            mail.addProperty("conversationId", conversationId);
        }
        JsonArray attachments = new JsonArray();
        for (String file : files) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
            attachment.addProperty("name", file);
            attachment.addProperty("contentType", TYPES.get(extension(file)));
            // GraphStandIn.store decodes these standard base64 bytes to set each attachment's
            // size.
            attachment.addProperty("contentBytes", Base64.getEncoder().encodeToString(bytes(file)));
            attachments.add(attachment);
        }
        // Always present, empty when no files are given; GraphStandIn.store removes it from the
        // message, keeps it apart and sets hasAttachments from it.
        mail.add("attachments", attachments);
        return mail;
    }

    private static byte[] bytes(String file) {
        // e.g. "notes.txt" gives the bytes of the fixed notes text, while "quote.docx" reads the
        // docx file through Documents.
        return file.endsWith(".txt") ? "Notes that are not extracted".getBytes() : Documents.quote(extension(file));
    }

    private static String extension(String file) {
        // The text after the last dot, e.g. "quote.pdf" gives "pdf". A name with no dot gives the
        // whole name, since lastIndexOf returns -1.
        return file.substring(file.lastIndexOf('.') + 1);
    }
}
