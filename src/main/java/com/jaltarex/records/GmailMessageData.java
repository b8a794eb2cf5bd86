/*
 * Immutable bundle of the fields needed to compose or reply to a Gmail message, including thread
 * and label ids and file attachments.
 */
package com.jaltarex.records;

import com.jaltarex.model.message.FilePayload;

import java.util.List;

public record GmailMessageData(
        String recipientEmail,
        String recipientCcEmail,
        String subject,
        String textMessage,
        String labelId,
        String threadId,
        String lastMessageId,
        List<FilePayload> filePayloads
) {
    /**
     * For a plain new message: CC, label, thread, last message id and attachments are all null.
     */
    public GmailMessageData(String recipientEmail, String subject, String textMessage) {
        this(recipientEmail, null, subject, textMessage, null, null, null, null);
    }
}
