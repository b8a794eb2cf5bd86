package com.jaltarex.example;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.jaltarex.gmail.GmailConstants;
import com.jaltarex.gmail.helper.GmailMessageHandler;
import com.jaltarex.gmail.provider.UserGmailProvider;
import com.jaltarex.gmail.service.GmailOutboundService;
import com.jaltarex.gmail.service.GmailReaderService;
import com.jaltarex.gmail.service.GmailSettingsService;
import com.jaltarex.gmail.users.oauth.GoogleOAuthService;
import com.jaltarex.model.message.FilePayload;
import com.jaltarex.outlook.helper.OutlookMessageHelper;
import com.jaltarex.outlook.provider.UserOutlookProvider;
import com.jaltarex.outlook.service.OutlookOutboundService;
import com.jaltarex.outlook.service.OutlookReaderService;
import com.jaltarex.postgresql.ProviderType;
import com.jaltarex.postgresql.entity.ProviderRefreshToken;
import com.jaltarex.postgresql.entity.User;
import com.jaltarex.records.GmailMessageData;
import com.jaltarex.records.OutlookMessageData;
import com.jaltarex.support.Documents;
import com.jaltarex.support.Incoming;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import stubs.StandIns;

import java.util.Base64;
import java.util.List;

/**
 * The library as a caller uses it, against the stand-ins in stubs/ and the PostgreSQL database
 * of the tests: connect a Google user and keep the token, send a quote request with a PDF through
 * Gmail and read the contact's answer, then the same through Outlook. The contact's answers are
 * delivered into the stand-ins' mailboxes here, standing for the contact.
 */
public class MailExample {
    private static final String BUYER = "buyer@crm.example";
    private static final String CONTACT = "supplier@mail.example";

    public static void main(String[] args) throws Exception {
        StandIns.start();
        FilePayload pdf = new FilePayload().withFileName("request.pdf").withFileType("application/pdf")
                .withBase64Data(Base64.getEncoder().encodeToString(Documents.quote("pdf")));

        GoogleOAuthService oauth = new GoogleOAuthService("users-client-secret", "https://crm.example/oauth/google/callback");
        System.out.println("1. Consent URL: " + oauth.getAuthorizationUrl("crm-user-1"));
        String code = StandIns.GOOGLE_SIGN_IN.issueCode(GmailConstants.PROCUREMENT_USERS_GMAIL_CLIENT_ID,
                "https://crm.example/oauth/google/callback", BUYER);
        ProviderRefreshToken token = new ProviderRefreshToken();
        token.setEmailId(BUYER);
        token.setProviderRefreshToken(oauth.getRefreshTokenFromCode(code));
        User user = new User();
        user.setEmailId(BUYER);
        user.setProviderType(ProviderType.GOOGLE);
        token.setUser(user);
        System.out.println("2. Refresh token from the code: " + token.getProviderRefreshToken());

        String storedToken;
        try (EntityManagerFactory factory = Persistence.createEntityManagerFactory("procurement");
             EntityManager em = factory.createEntityManager()) {
            em.getTransaction().begin();
            em.merge(token);
            em.getTransaction().commit();
            em.clear();
            ProviderRefreshToken stored = em.find(ProviderRefreshToken.class, token.getEmailId());
            storedToken = stored.getProviderRefreshToken();
            System.out.println("3. Stored in PostgreSQL under " + stored.getEmailId() + " (" + stored.getUser().getProviderType() + "): " + storedToken);
        }

        Gmail gmail = new UserGmailProvider("users-client-secret").buildGmailClient(storedToken);
        Label label = new GmailSettingsService().createLabel(gmail, "Supplier quotes");
        com.google.api.services.gmail.model.Message sent = new GmailOutboundService().sendEmail(gmail,
                new GmailMessageData(CONTACT, null, "Quote request", "Please quote the attached list.", label.getId(), null, null, List.of(pdf)));
        System.out.println("4. Gmail sent message " + sent.getId() + " in thread " + sent.getThreadId() + " with labels " + sent.getLabelIds());
        String messageId = gmail.users().messages().get(GmailConstants.ME, sent.getId()).execute().getPayload().getHeaders().stream()
                .filter(h -> h.getName().equals("Message-ID")).findFirst().orElseThrow().getValue();
        StandIns.GMAIL.deliver(BUYER, Incoming.gmail(CONTACT, BUYER, "Re: Quote request", "Our quote is attached.", messageId, "quote.docx"));
        for (com.google.api.services.gmail.model.Message answer : GmailReaderService.getAllUnreadMessagesFromThread(gmail, label.getId())) {
            System.out.println("5. Gmail answer: " + GmailMessageHandler.getMessageText(answer));
            System.out.println("6. Gmail attachment text: " + GmailMessageHandler.extractTextFromAttachments(gmail, answer));
        }

        GraphServiceClient graph = new UserOutlookProvider("azure-client-secret")
                .buildOutlookClient(StandIns.MICROSOFT_SIGN_IN.issueRefreshToken("YOUR_AZURE_CLIENT_ID", BUYER));
        Message draft = new OutlookOutboundService().sendEmail(graph,
                new OutlookMessageData(CONTACT, null, "Quote request", "Please quote the attached list.", "drafts", null, null, null, List.of(pdf)));
        System.out.println("7. Outlook sent draft " + draft.getId() + " in conversation " + draft.getConversationId());
        StandIns.GRAPH.deliver(BUYER, Incoming.outlook(CONTACT, "Re: Quote request", "Our quote is attached.", draft.getConversationId(), "quote.doc"));
        for (Message answer : OutlookReaderService.getAllUnreadMessagesFromThread(graph, BUYER, "inbox")) {
            System.out.println("8. Outlook answer: " + OutlookMessageHelper.getMessageText(answer));
            System.out.println("9. Outlook attachment text: " + OutlookMessageHelper.extractTextFromAttachments(graph, answer.getId(), answer));
        }
        StandIns.stop();
    }
}
