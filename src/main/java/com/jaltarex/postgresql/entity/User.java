package com.jaltarex.postgresql.entity;

import com.jaltarex.postgresql.ProviderType;
import com.jaltarex.transformer.EmailTransformer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A CRM user, keyed by the same normalized email id as their ProviderRefreshToken.
 */
@Entity
@Table(name = "users", schema = "procurement")
public class User {
    @Id
    @Column(name = "email_id")
    private String emailId;

    // Stored by name, so reordering the enum constants does not change stored rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "provider_type")
    private ProviderType providerType;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        // Normalized like ProviderRefreshToken.setEmailId, so both rows share one key.
        this.emailId = EmailTransformer.transform(emailId);
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public void setProviderType(ProviderType providerType) {
        this.providerType = providerType;
    }
}
