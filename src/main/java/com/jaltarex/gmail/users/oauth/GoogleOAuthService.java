package com.jaltarex.gmail.users.oauth;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.jaltarex.gmail.GmailConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Service responsible for the OAuth 2.0 authorization flow.
 * It is used to perform the interactive user login to get a refresh token.
 */
public class GoogleOAuthService {

    /**
     * The refresh token covers only the scopes listed here at consent time, so a token obtained
     * earlier lacks any scope added later until the user reconnects.
     */
    private static final List<String> SCOPES = Arrays.asList(
            "https://www.googleapis.com/auth/gmail.modify",
            "https://www.googleapis.com/auth/gmail.settings.basic"
    );

    private final GoogleAuthorizationCodeFlow flow;
    private final String redirectUri;

    /**
     * Constructor that takes the application's client secret and the redirect URI.
     */
    public GoogleOAuthService(String clientSecret, String redirectUri) {
        this.redirectUri = redirectUri;
        // Offline access is what makes Google issue a refresh token at all; the forced prompt asks
        // again even when access was already granted.
        this.flow = new GoogleAuthorizationCodeFlow.Builder(
                new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                GmailConstants.PROCUREMENT_USERS_GMAIL_CLIENT_ID,
                clientSecret, SCOPES)
                .setAccessType("offline")
                .setApprovalPrompt("force") // Force prompt to ensure a refresh token is received
                .build();
    }

    /**
     * Generates the authorization URL for the frontend to redirect to.
     * @param internalUserId The ID to use as the 'state' parameter.
     * @return The URL to redirect the user to for Google's consent screen.
     */
    public String getAuthorizationUrl(String internalUserId) {
        // Google echoes the state value back to the callback, which lets the callback tie the
        // returned code to this internal user.
        return flow.newAuthorizationUrl().setRedirectUri(redirectUri).setState(internalUserId).build();
    }

    /**
     * Exchanges an authorization code for a refresh token.
     * @param authorizationCode The code returned by Google to the callback URL.
     * @return The user's refresh token.
     * @throws IOException if the code exchange fails.
     */
    public String getRefreshTokenFromCode(String authorizationCode) throws IOException {
        // The redirect URI must equal the one used in getAuthorizationUrl, or the code exchange is
        // rejected.
        GoogleTokenResponse response = flow.newTokenRequest(authorizationCode)
                .setRedirectUri(redirectUri)
                .execute();
        String refreshToken = response.getRefreshToken();
        // Failing here means a null is never returned as a usable token.
        if (refreshToken == null) {
            throw new IllegalStateException(
                    "Google did not return a refresh token. " +
                            "Try revoking the app access from your Google account settings and reconnecting."
            );
        }
        return refreshToken;
    }

}
