package com.jaltarex.gmail.provider;

import com.google.api.gax.rpc.NotFoundException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.gson.JsonObject;
import com.jaltarex.gmail.GmailConstants;
import com.jaltarex.gmail.service.GmailOutboundService;
import com.jaltarex.records.GmailMessageData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.SignInStandIn;
import stubs.StandIns;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The service account's key is read from the Secret Manager stand-in, and the client acts
 * as SENDER_EMAIL through the Google sign-in and Gmail stand-ins.
 */
class GmailProviderTest {

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    void buildsTheServiceAccountClientOnceAndSendsAsTheSender() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String clientEmail = "mailer@" + GmailConstants.PROJECT_ID + ".iam.gserviceaccount.com";
        StandIns.GOOGLE_SIGN_IN.registerServiceAccount(clientEmail, key.getPublic());
        JsonObject account = new JsonObject();
        account.addProperty("type", "service_account");
        account.addProperty("client_email", clientEmail);
        account.addProperty("client_id", "104");
        account.addProperty("private_key_id", "key-1");
        account.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        account.addProperty("token_uri", "https://oauth2.googleapis.com/token");
        StandIns.SECRET_MANAGER.put(GmailConstants.PROJECT_ID, GmailConstants.SECRETS, account.toString());
        int accesses = StandIns.SECRET_MANAGER.accesses.get();
        GmailProvider provider = new GmailProvider();

        Gmail gmail = provider.createGmailService();
        Message sent = new GmailOutboundService().sendEmail(gmail, new GmailMessageData("supplier@mail.example", "Quote", "Please quote."));

        SignInStandIn.Grant grant = StandIns.GOOGLE_SIGN_IN.grants.getLast();
        assertEquals(List.of(SignInStandIn.JWT_BEARER, GmailConstants.SENDER_EMAIL), List.of(grant.type(), grant.account()));
        Message stored = gmail.users().messages().get(GmailConstants.ME, sent.getId()).execute();
        assertEquals(GmailConstants.SENDER_EMAIL, stored.getPayload().getHeaders().stream()
                .filter(h -> h.getName().equals("From")).findFirst().orElseThrow().getValue());
        assertEquals(1, StandIns.GMAIL.mailbox(GmailConstants.SENDER_EMAIL).messages.size());
        assertSame(gmail, provider.createGmailService());
        assertEquals(accesses + 1, StandIns.SECRET_MANAGER.accesses.get());
    }

    @Test
    void failsWhenTheSecretIsMissing() {
        StandIns.SECRET_MANAGER.remove(GmailConstants.PROJECT_ID, GmailConstants.SECRETS);
        assertThrows(NotFoundException.class, () -> new GmailProvider().createGmailService());
    }
}
