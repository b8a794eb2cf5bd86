/*
 * Builds Gmail clients that act for an individual user from a stored OAuth refresh token, using
 * the fixed client id and the client secret given at construction.
 */
package com.jaltarex.gmail.provider;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.UserCredentials;
import com.jaltarex.gmail.GmailConstants;

public class UserGmailProvider {

    private final String clientSecret;

    public UserGmailProvider(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public Gmail buildGmailClient(String storedRefreshToken) {

        UserCredentials credentials =
                UserCredentials.newBuilder()
                        .setClientId(GmailConstants.PROCUREMENT_USERS_GMAIL_CLIENT_ID)
                        .setClientSecret(clientSecret)
                        .setRefreshToken(storedRefreshToken)
                        .build();

        // A new transport and client are made on each call and nothing is cached; the credentials
        // adapter gets access tokens from the refresh token as requests need them.
        return new Gmail.Builder(
                new NetHttpTransport(),
                GsonFactory.getDefaultInstance(),
                new HttpCredentialsAdapter(credentials)
        ).setApplicationName(GmailConstants.APPLICATION_NAME).build();
    }
}
