/*
 * Turns Microsoft Graph messages into text of the form "From: sender,\n Body: text".
 * getMessageText uses the body preview already on the message. extractTextFromAttachments fetches
 * the message's attachments, filters them by size and extension, and passes each file's bytes to
 * extractTextFromDocument, which appends any non-blank text to a shared list. Both paths take the
 * sender from extractFrom, so a missing sender reads as "Unknown Sender".
 */
package com.jaltarex.outlook.helper;

import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.jaltarex.utils.TextExtractor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OutlookMessageHelper {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, compared against each attachment's reported size.
     */
    private static final long MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024; // 5 MB

    /**
     * Generates a short representation of a message (sender and body preview).
     */
    public static String getMessageText(Message message) {
        String from = extractFrom(message);
        String body = "";
        if (message.getBodyPreview() != null) {
            body = message.getBodyPreview();
        }
        return String.format("From: %s,\n Body: %s", from, body);
    }

    /**
     * Extracts the sender's email address from a Microsoft Graph Message.
     */
    private static String extractFrom(Message message) {
        if (message.getFrom() != null && message.getFrom().getEmailAddress() != null) {
            String address = message.getFrom().getEmailAddress().getAddress();
            // A null or empty address gets the same fallback as a missing sender.
            return (address != null && !address.isEmpty()) ? address : "Unknown Sender";
        }
        return "Unknown Sender";
    }

    /**
     * Extracts text from all supported attachments in a message.
     */
    public static String extractTextFromAttachments(GraphServiceClient graphServiceClient, String messageId, Message message) {
        String from = extractFrom(message);
        List<String> extractedTexts = new ArrayList<>();

        try {
            AttachmentCollectionResponse attachmentsResponse = graphServiceClient.me().messages()
                    .byMessageId(messageId).attachments().get();

            List<Attachment> attachments = attachmentsResponse.getValue();
            if (attachments != null) {
                for (Attachment item : attachments) {
                    if (item instanceof FileAttachment fileAttachment) {
                        String filename = fileAttachment.getName();
                        Integer size = fileAttachment.getSize();

                        // Attachments with no name, no size or a size of 0 are skipped, as is
                        // anything over 5,242,880 bytes; e.g. a 6 MB PDF never reaches the parser.
                        if (filename == null || size == null || size <= 0 || size > MAX_FILE_SIZE_BYTES) {
                            continue;
                        }

                        String extension = getFileExtension(filename);
                        byte[] fileBytes = fileAttachment.getContentBytes();

                        extractTextFromDocument(extractedTexts, filename, extension, fileBytes);
                    }
                }
            }

            // Texts from several attachments are joined by newlines; with none, the body is empty
            // but the sender line is still returned.
            return String.format("From: %s,\n Body: %s", from, String.join("\n", extractedTexts));
        } catch (Exception e) {
            // Only failures around the Graph call land here, wrapped unchecked; parser failures
            // are caught inside extractTextFromDocument.
            throw new RuntimeException("Failed to process Outlook attachments", e);
        }
    }

    public static void extractTextFromDocument(List<String> extractedTexts, String filename, String extension, byte[] fileBytes) {
        if (fileBytes == null || fileBytes.length == 0) return;

        try (InputStream is = new ByteArrayInputStream(fileBytes)) {
            String text = "";
            // Lower-casing makes "PDF" and "pdf" match; any other extension, including the empty
            // one, returns without adding anything.
            switch (extension.toLowerCase()) {
                case "pdf" -> text = TextExtractor.extractTextFromPdf(is);
                case "docx" -> text = TextExtractor.extractTextFromDocx(is);
                case "doc" -> text = TextExtractor.extractTextFromDoc(is);
                default -> {
                    return;
                }
            }

            if (!text.trim().isEmpty()) {
                extractedTexts.add(text);
            }
        } catch (Exception e) {
            // A failing attachment is only logged, so the loop goes on with the remaining
            // attachments.
            System.err.println("Failed to parse attachment: " + filename + ". Error: " + e.getMessage());
        }
    }

    /**
     * Utility to get the file extension from a filename.
     */
    private static String getFileExtension(String filename) {
        // Only the last dot counts: "q3.report.DOCX" gives "DOCX", while "README" and "file." both
        // give "".
        int lastIndexOf = filename.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return "";
        }
        return filename.substring(lastIndexOf + 1);
    }
}
