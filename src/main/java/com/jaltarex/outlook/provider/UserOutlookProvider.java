/*
 * Builds a Microsoft Graph client for one user from a stored refresh token. The TokenCredential
 * handed to the client is a lambda that, whenever a token is requested, creates an MSAL
 * confidential client with the held client secret, redeems the refresh token for the delegated
 * mail scopes and returns the access token with its expiry in UTC.
 */
package com.jaltarex.outlook.provider;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.RefreshTokenParameters;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.time.ZoneOffset;
import java.util.Set;

import reactor.core.publisher.Mono;

public class UserOutlookProvider {

    private static final String CLIENT_ID = "YOUR_AZURE_CLIENT_ID";
    private static final String AUTHORITY = "https://login.microsoftonline.com/common/";

    /**
     * Every refresh-token redemption asks for this whole set of delegated scopes together.
     */
    private static final Set<String> DELEGATED_SCOPES = Set.of(
            "offline_access",
            "https://graph.microsoft.com/Mail.Read",
            "https://graph.microsoft.com/Mail.ReadWrite",
            "https://graph.microsoft.com/Mail.Send",
            "https://graph.microsoft.com/MailboxSettings.ReadWrite"
    );

    private final String clientSecret;

    public UserOutlookProvider(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public GraphServiceClient buildOutlookClient(String storedRefreshToken) {
        TokenCredential credential = createTokenCredential(storedRefreshToken);
        return new GraphServiceClient(credential);
    }

    TokenCredential createTokenCredential(String storedRefreshToken) {
        // Mono.fromCallable defers the work until subscription, so building the client contacts no
        // authority; failures appear only when a Graph call asks for a token, and each such
        // request repeats the whole exchange.
        return requestContext -> Mono.fromCallable(() -> {
            ConfidentialClientApplication app = ConfidentialClientApplication.builder(
                    CLIENT_ID,
                            ClientCredentialFactory.createFromSecret(clientSecret))
                    .authority(AUTHORITY)
                    .build();

            RefreshTokenParameters parameters = RefreshTokenParameters
                    .builder(DELEGATED_SCOPES, storedRefreshToken)
                    .build();

            // get() blocks until MSAL finishes; a failed exchange throws here and becomes the
            // Mono's error.
            IAuthenticationResult result = app.acquireToken(parameters).get();

            return new AccessToken(
                    result.accessToken(),
                    result.expiresOnDate().toInstant().atOffset(ZoneOffset.UTC)
            );
        });
    }
}
