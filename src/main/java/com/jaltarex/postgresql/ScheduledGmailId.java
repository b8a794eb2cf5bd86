/*
 * Composite primary key for scheduled emails: a recipient address paired with a conversation id.
 * It is used as the id class of ScheduledEmailData, so its two field names and types must stay
 * identical to that entity's two @Id fields.
 */
package com.jaltarex.postgresql;

import java.io.Serializable;
import java.util.Objects;

public class ScheduledGmailId implements Serializable {

    private String recipientEmail;
    private String conversationId;

    /**
     * Empty constructor needed by JPA/Hibernate
     */
    public ScheduledGmailId() {
    }

    public ScheduledGmailId(String recipientEmail, String conversationId) {
        this.recipientEmail = recipientEmail;
        this.conversationId = conversationId;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a subclass instance never equals this key. Two
        // keys whose fields are both null compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScheduledGmailId that = (ScheduledGmailId) o;
        return Objects.equals(recipientEmail, that.recipientEmail) &&
                Objects.equals(conversationId, that.conversationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(recipientEmail, conversationId);
    }
}
