/*
 * Sends mail through Microsoft Graph in two steps: createOutlookMessage maps an OutlookMessageData
 * into a Message with subject, To and Cc recipients, body type and decoded attachments, then
 * sendEmail stores it as a draft in the given mail folder and calls send on that draft's id. The
 * draft has to exist first because the send request addresses it by id.
 */
package com.jaltarex.outlook.service;

import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.jaltarex.model.message.FilePayload;
import com.jaltarex.records.OutlookMessageData;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class OutlookOutboundService {

    public Message sendEmail(GraphServiceClient graphServiceClient, OutlookMessageData messageData) {
        Message messageToCreate = createOutlookMessage(messageData);
        // A null or empty category id leaves categories unset instead of sending an empty entry.
        if(messageData.categoryId() != null && !messageData.categoryId().isEmpty()) {
            messageToCreate.setCategories(Collections.singletonList(messageData.categoryId()));
        }

        Message createdDraft = graphServiceClient.me().mailFolders().byMailFolderId(messageData.mailFolderId()).messages().post(messageToCreate);
        // requireNonNull throws NullPointerException before any send if the created draft came
        // back without an id.
        graphServiceClient.me().messages().byMessageId(
                        Objects.requireNonNull(createdDraft.getId()))
                .send()
                .post();

        // The returned Message is the draft as the create call returned it, so it shows the state
        // before sending.
        return createdDraft;
    }

    /**
     * Translates the internal OutlookMessageData DTO into a Microsoft Graph Message object
     * for creating a draft.
     * @param messageData The internal DTO containing the details of the email to send.
     * @return A configured Message object.
     */
    private Message createOutlookMessage(OutlookMessageData messageData) {
        Message message = new Message();

        // --- Subject and Conversation ID Logic ---
        String subject = messageData.subject();
        // Reply handling applies only when a conversation id is given: "Quote" becomes "Re:
        // Quote", while "RE: Quote" stays as is because the check ignores case; a null subject
        // stays null.
        if (messageData.conversationId() != null && !messageData.conversationId().isEmpty()) {
            if (subject != null && !subject.toLowerCase().startsWith("re:")) {
                subject = "Re: " + subject;
            }
            // Set conversationId to link this message to an existing thread
            message.setConversationId(messageData.conversationId());
        }
        message.setSubject(subject);

        // --- Recipient Logic ---
        if (messageData.recipientEmail() != null && !messageData.recipientEmail().isEmpty()) {
            EmailAddress toAddress = new EmailAddress();
            toAddress.setAddress(messageData.recipientEmail());

            Recipient toRecipient = new Recipient();
            toRecipient.setEmailAddress(toAddress);
            message.setToRecipients(Collections.singletonList(toRecipient));
        }

        if (messageData.recipientCcEmail() != null && !messageData.recipientCcEmail().isEmpty()) {
            message.setCcRecipients(parseCcRecipients(messageData.recipientCcEmail()));
        }

        // --- Body Logic ---
        ItemBody body = new ItemBody();
        String textMessage = messageData.textMessage();
        // The check is exact and case-sensitive: text beginning "<!doctype html>" or just "<html>"
        // is sent as Text, and a null body also gets Text.
        if (textMessage != null && textMessage.trim().startsWith("<!DOCTYPE html>")) {
            body.setContentType(BodyType.Html);
        } else {
            body.setContentType(BodyType.Text);
        }
        body.setContent(textMessage);
        message.setBody(body);

        // --- Attachment Logic ---
        List<FilePayload> filePayloads = messageData.filePayloads();
        if (filePayloads != null && !filePayloads.isEmpty()) {
            List<Attachment> attachments = new ArrayList<>();
            for (FilePayload filePayload : filePayloads) {
                // Payloads with null or empty Base64 data are skipped, so the attachment list can
                // end up empty and is still set on the message.
                if (filePayload.getBase64Data() != null && !filePayload.getBase64Data().isEmpty()) {
                    FileAttachment attachment = new FileAttachment();
                    attachment.setOdataType("#microsoft.graph.fileAttachment");
                    attachment.setName(filePayload.getFileName());
                    attachment.setContentType(filePayload.getFileType());

                    // Invalid Base64 throws IllegalArgumentException here, which stops the whole
                    // message before any draft is created.
                    byte[] decodedBytes = Base64.getDecoder().decode(filePayload.getBase64Data());

                    // Set the content bytes. The SDK handles the Base64 encoding for the JSON payload from these raw bytes.
                    attachment.setContentBytes(decodedBytes);
                    attachments.add(attachment);
                }
            }
            message.setAttachments(attachments);
        }

        return message;
    }

    /**
     * Helper to parse a comma-separated string of email addresses into a list of Recipient objects.
     */
    private List<Recipient> parseCcRecipients(String ccEmails) {
        List<Recipient> ccList = new ArrayList<>();
        String[] addresses = ccEmails.split(",");
        for (String email : addresses) {
            String cleanEmail = email.trim();
            if (!cleanEmail.isEmpty()) {
                EmailAddress address = new EmailAddress();
                address.setAddress(cleanEmail);
                Recipient recipient = new Recipient();
                recipient.setEmailAddress(address);
                ccList.add(recipient);
            }
        }
        return ccList;
    }
}
