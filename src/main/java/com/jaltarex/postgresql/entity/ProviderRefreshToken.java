/*
 * JPA entity holding one provider refresh token per email id, linked one-to-one to a User row. The
 * id is normalized on write through EmailTransformer, so lookups by raw address must apply the
 * same transform first.
 */
package com.jaltarex.postgresql.entity;

import com.jaltarex.transformer.EmailTransformer;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "provider_refresh_token", schema = "procurement")
public class ProviderRefreshToken {
    @Id
    @Column(name = "email_id")
    private String emailId;

    @Column(name = "provider_refresh_token", columnDefinition = "TEXT")
    private String providerRefreshToken;

    /**
     * The join column is the same email_id column as the primary key, so the linked User is
     * matched on the normalized id. Eager fetch loads the User with every token. Cascade ALL
     * carries persist, merge and remove from the token to the User.
     */
    @OneToOne(targetEntity = User.class, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(
            name = "email_id",
            nullable = false
    )
    private User user;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = EmailTransformer.transform(emailId);
    }

    public String getProviderRefreshToken() {
        return providerRefreshToken;
    }

    public void setProviderRefreshToken(String refreshToken) {
        this.providerRefreshToken = refreshToken;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
