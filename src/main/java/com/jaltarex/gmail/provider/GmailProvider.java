/*
 * Builds one Gmail client per provider instance and reuses it on later calls. The first call to
 * createGmailService creates the HTTP transport and reads the latest version of a service-account
 * JSON key from Secret Manager. It scopes that key and delegates it to the sender address, so API
 * calls that use "me" act on that mailbox.
 */
package com.jaltarex.gmail.provider;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.gmail.Gmail;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.jaltarex.gmail.GmailConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GmailProvider {

    private HttpTransport httpTransport;
    /**
     * Cached client; it stays null until the first createGmailService call, and after that the
     * same instance is returned.
     */
    private Gmail gmailService;

    public Gmail createGmailService() throws IOException {
        if (gmailService == null) {
            gmailService = new Gmail.Builder(httpTransport(), GmailConstants.JSON_FACTORY, getCredentials())
                    .setApplicationName(GmailConstants.APPLICATION_NAME)
                    .build();
        }
        return gmailService;
    }

    /**
     * Fetches the secret again on every call; through createGmailService it is reached only once,
     * because the client is cached.
     */
    HttpCredentialsAdapter getCredentials() throws IOException {
        String jsonContent = getSecret();

        try(ByteArrayInputStream is = new ByteArrayInputStream(jsonContent.getBytes(StandardCharsets.UTF_8))) {
            ServiceAccountCredentials credentials = ServiceAccountCredentials
                    .fromStream(is);

            // Requests the full mail scope and the basic settings scope, then sets the subject so
            // that each request is made as the sender mailbox.
            GoogleCredentials googleCredentials = credentials
                    .createScoped(new String[]{"https://mail.google.com/", "https://www.googleapis.com/auth/gmail.settings.basic"})
                    .createDelegated(GmailConstants.SENDER_EMAIL);
            return new HttpCredentialsAdapter(googleCredentials);
        }
    }

    private String getSecret() throws IOException {
        // The client is opened and closed for this single read.
        try (SecretManagerServiceClient client = SecretManagerServiceClient.create()) {
            SecretVersionName secretVersionName = SecretVersionName.of(GmailConstants.PROJECT_ID, GmailConstants.SECRETS, "latest");
            AccessSecretVersionResponse response = client.accessSecretVersion(secretVersionName);
            return response.getPayload().getData().toStringUtf8();
        }
    }

    /**
     * The transport is created once and reused; the checked errors from building a trusted
     * transport are rethrown unchecked.
     */
    private HttpTransport httpTransport() {
        if (httpTransport == null) {
            try {
                httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            } catch (Exception e) {
                throw new RuntimeException("Failed to initialize HTTP transport", e);
            }
        }
        return httpTransport;
    }
}
