/*
 * JPA entity for an email queued to be sent later, keyed by the recipient and conversation pair
 * through ScheduledGmailId. It stores the provider name, CC list, subject, body, attachment text
 * and a send time. The send time column is indexed, which suits queries that pick rows by when
 * they are due. Each recipient and conversation pair maps to at most one row, so scheduling again
 * for the same pair targets the existing row.
 */
package com.jaltarex.postgresql.entity;

import com.jaltarex.postgresql.ScheduledGmailId;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

@Entity
@Table(
        name = "scheduled_email_data",
        schema = "procurement",
        indexes = {
                @Index(name = "scheduled_time_idx", columnList = "scheduled_time")
        }
)
@IdClass(ScheduledGmailId.class)
public class ScheduledEmailData {

    // This field and conversationId together form the key; their names must match
    // ScheduledGmailId's fields for @IdClass to map them.
    @Id
    @Column(name = "recipient_email")
    private String recipientEmail;

    @Id
    @Column(name = "conversation_id")
    private String conversationId;

    // Stored as free text rather than as ProviderType, so the column accepts any string, including
    // values that are not enum names.
    @Column(name = "provider")
    private String provider;

    @Column(name = "recipient_cc_emails", columnDefinition = "TEXT")
    private String recipientCcEmail;

    @Column(name = "subject")
    private String subject;

    @Column(name = "text_message", columnDefinition = "TEXT")
    private String textMessage;

    @Column(name = "attachment", columnDefinition = "TEXT")
    private String attachment;

    // OffsetDateTime keeps the offset with the instant, so times entered in different zones still
    // compare by the actual moment.
    @Column(name = "scheduled_time")
    private OffsetDateTime scheduledTime;

    public String getRecipientEmail() {
        return recipientEmail;
    }

    // Stored exactly as given, with no EmailTransformer normalization, unlike
    // ProviderRefreshToken's email id.
    public void setRecipientEmail(String recipientEmail) {
        this.recipientEmail = recipientEmail;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getRecipientCcEmail() {
        return recipientCcEmail;
    }

    public void setRecipientCcEmail(String recipientCcEmail) {
        this.recipientCcEmail = recipientCcEmail;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public OffsetDateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(OffsetDateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

}
