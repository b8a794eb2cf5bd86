/*
 * Immutable bundle of the fields needed to compose or reply to an Outlook message, including
 * folder, category and conversation ids and attachments.
 */
package com.jaltarex.records;

import com.jaltarex.model.message.FilePayload;

import java.util.List;

public record OutlookMessageData(
        String recipientEmail,
        String recipientCcEmail,
        String subject,
        String textMessage,
        String mailFolderId,
        String categoryId,
        String conversationId,
        String lastMessageId,
        List<FilePayload> filePayloads
) {
}
