package com.jaltarex.gmail.helper;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.jaltarex.outlook.helper.OutlookMessageHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.jaltarex.gmail.GmailConstants.ME;

public class GmailMessageHandler {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; larger attachments are skipped, not fetched.
     */
    private static final long MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024; // 5MB

    /**
     * Builds a text with the sender and the decoded body parts of the given Gmail message.
     *
     * @param message The Gmail message object
     * @return The sender and the extracted email body text
     */
    public static String getMessageText(Message message) {
        String from = extractFrom(message);

        // A single-part message carries its body in the payload itself and has no child parts.
        String payloadText = Optional.ofNullable(message.getPayload().getParts()).orElse(List.of(message.getPayload())).stream()
                .map(GmailMessageHandler::getTextFromPart)
                .collect(Collectors.joining("\n"));

        return String.format("From: %s,\n Body: %s", from, payloadText);
    }

    /**
     * Inline data wins over children, then a text/plain child, then the first child with non-empty
     * text; returns "" when none is found.
     */
    private static String getTextFromPart(MessagePart part) {
        // Handle simple plain text / html body parts
        if (part.getBody() != null && part.getBody().getData() != null) {
            // Gmail returns body data base64url-encoded, which uses '-' and '_', so the URL
            // decoder is needed rather than the standard one.
            byte[] decode = Base64.getUrlDecoder().decode(part.getBody().getData());
            return new String(decode, StandardCharsets.UTF_8);
        }

        // Handle multipart/alternative logic
        if (part.getParts() != null) {
            // Priority 1: Look for plain text explicitly
            for (MessagePart subPart : part.getParts()) {
                if ("text/plain".equalsIgnoreCase(subPart.getMimeType())) {
                    return getTextFromPart(subPart);
                }
            }

            // Priority 2: Fallback to the first non-empty child part if no explicit plain text found
            for (MessagePart subPart : part.getParts()) {
                String content = getTextFromPart(subPart);
                if (!content.isEmpty()) {
                    return content;
                }
            }
        }
        return "";
    }

    /**
     * Extracts and returns the text from supported document-type attachments of a Gmail message.
     */
    public static String extractTextFromAttachments(Gmail gmailService, Message message) {
        String from = extractFrom(message);
        List<String> extractedTexts = new ArrayList<>();
        try {
            processPartsForAttachments(gmailService, ME, message.getId(), message.getPayload(), extractedTexts);
            // The result is wrapped in literal double quotes, and the separator after the sender
            // is backslash followed by n, not a newline.
            return String.format("\"From: %s,\\n Body: %s\"", from, String.join("\n", extractedTexts));
        } catch (IOException e) {
            // An IOException from any attachment fetch aborts the whole extraction, and texts
            // gathered so far are dropped.
            throw new RuntimeException(e);
        }
    }

    private static String extractFrom(Message message) {
        // The first From header wins, matched case-insensitively; "Unknown Sender" when none
        // exists.
        return message.getPayload().getHeaders().stream()
                .filter(header -> "From".equalsIgnoreCase(header.getName()))
                .map(MessagePartHeader::getValue)
                .findFirst()
                .orElse("Unknown Sender");
    }

    /**
     * Depth-first: a part is checked before its children, so texts are appended in the order the
     * parts appear in the message.
     */
    private static void processPartsForAttachments(
            Gmail gmailService,
            String userId,
            String messageId,
            MessagePart part,
            List<String> extractedTexts
    ) throws IOException {

        String filename = part.getFilename();

        // Check if this part is an attachment and strict limits (size check)
        if (filename != null && !filename.isEmpty()) {
            // Gmail API usually provides size in body()->size
            long size = (part.getBody().getSize() != null) ? part.getBody().getSize() : 0;

            // A missing size counts as 0, so such parts are skipped as well.
            if (size > 0 && size <= MAX_FILE_SIZE_BYTES) {
                String extension = getFileExtension(filename);

                // Fetch content (Either from data or Attachment ID)
                byte[] fileBytes = getAttachmentBytes(gmailService, userId, messageId, part);

                // Handoff to generic helper
                OutlookMessageHelper.extractTextFromDocument(
                        extractedTexts,
                        filename,
                        extension,
                        fileBytes
                );
            }
        }

        // Recursive traversal for nested parts
        if (part.getParts() != null) {
            for (MessagePart subPart : part.getParts()) {
                processPartsForAttachments(gmailService, userId, messageId, subPart, extractedTexts);
            }
        }
    }

    /**
     * Inline data is used when present; otherwise one extra API call fetches it by attachment id.
     * Returns null when neither exists, and the caller passes that null on.
     */
    private static byte[] getAttachmentBytes(Gmail service, String userId, String messageId, MessagePart part) throws IOException {
        String base64Data = part.getBody().getData();

        // If data is not immediately available, we must fetch it via ID
        if (base64Data == null && part.getBody().getAttachmentId() != null) {
            MessagePartBody attachmentData = service.users().messages().attachments()
                    .get(userId, messageId, part.getBody().getAttachmentId())
                    .execute();

            base64Data = attachmentData.getData();
        }

        if (base64Data != null) {
            return Base64.getUrlDecoder().decode(base64Data);
        }

        return null;
    }

    private static String getFileExtension(String filename) {
        // Only the text after the last dot counts: "report.final.pdf" gives "pdf", and "report."
        // gives "".
        int lastIndexOf = filename.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return ""; // empty extension
        }
        return filename.substring(lastIndexOf + 1);
    }
}
