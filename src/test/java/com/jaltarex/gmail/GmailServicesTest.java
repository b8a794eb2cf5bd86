package com.jaltarex.gmail;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Filter;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.gson.JsonObject;
import com.jaltarex.gmail.helper.GmailMessageHandler;
import com.jaltarex.gmail.provider.UserGmailProvider;
import com.jaltarex.gmail.service.GmailForwardEmailService;
import com.jaltarex.gmail.service.GmailOutboundService;
import com.jaltarex.gmail.service.GmailReaderService;
import com.jaltarex.gmail.service.GmailSettingsService;
import com.jaltarex.gmail.users.oauth.GoogleOAuthService;
import com.jaltarex.model.message.FilePayload;
import com.jaltarex.records.GmailMessageData;
import com.jaltarex.support.Documents;
import com.jaltarex.support.Incoming;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.StandIns;

import jakarta.mail.internet.MimeMessage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Gmail services against the stand-ins: each test connects its own user the way a caller
 * does and checks what reached that user's stand-in mailbox.
 */
class GmailServicesTest {
    private static final String CLIENT_SECRET = "users-client-secret";
    private static final String REDIRECT_URI = "https://crm.example/oauth/google/callback";
    private static final String SUPPLIER = "supplier@mail.example";

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIns.start();
    }

    /** The user consents, the code gives a refresh token, the token a client. */
    private static Gmail connect(String account) throws Exception {
        String code = StandIns.GOOGLE_SIGN_IN.issueCode(GmailConstants.PROCUREMENT_USERS_GMAIL_CLIENT_ID, REDIRECT_URI, account);
        String refreshToken = new GoogleOAuthService(CLIENT_SECRET, REDIRECT_URI).getRefreshTokenFromCode(code);
        return new UserGmailProvider(CLIENT_SECRET).buildGmailClient(refreshToken);
    }

    private static Message get(Gmail gmail, String id) throws Exception {
        return gmail.users().messages().get(GmailConstants.ME, id).execute();
    }

    private static String header(MessagePart part, String name) {
        return part.getHeaders().stream().filter(h -> h.getName().equalsIgnoreCase(name)).findFirst().orElseThrow().getValue();
    }

    private static String text(MessagePart part) {
        return new String(Base64.getUrlDecoder().decode(part.getBody().getData()), StandardCharsets.UTF_8);
    }

    @Test
    void connectsAGoogleUserWithACodeThatIsGoodOnce() throws Exception {
        GoogleOAuthService oauth = new GoogleOAuthService(CLIENT_SECRET, REDIRECT_URI);
        String url = URLDecoder.decode(oauth.getAuthorizationUrl("crm-user-7"), StandardCharsets.UTF_8);
        assertTrue(url.contains("state=crm-user-7"), url);
        assertTrue(url.contains("redirect_uri=" + REDIRECT_URI), url);
        assertTrue(url.contains("access_type=offline"), url);
        assertTrue(url.contains("client_id=" + GmailConstants.PROCUREMENT_USERS_GMAIL_CLIENT_ID), url);
        assertTrue(url.contains("scope=https://www.googleapis.com/auth/gmail.modify https://www.googleapis.com/auth/gmail.settings.basic"), url);

        String code = StandIns.GOOGLE_SIGN_IN.issueCode(GmailConstants.PROCUREMENT_USERS_GMAIL_CLIENT_ID, REDIRECT_URI, "buyer-connect@mail.example");
        String refreshToken = oauth.getRefreshTokenFromCode(code);
        assertFalse(refreshToken.isEmpty());
        assertThrows(TokenResponseException.class, () -> oauth.getRefreshTokenFromCode(code));

        Gmail gmail = new UserGmailProvider(CLIENT_SECRET).buildGmailClient(refreshToken);
        new GmailSettingsService().createLabel(gmail, "Connected");
        assertEquals(1, StandIns.GMAIL.mailbox("buyer-connect@mail.example").labels.size());
    }

    @Test
    void sendsWithCcAndAttachmentThenRepliesInTheThread() throws Exception {
        Gmail gmail = connect("buyer-send@mail.example");
        GmailOutboundService outbound = new GmailOutboundService();
        FilePayload pdf = new FilePayload().withFileName("quote.pdf").withFileType("application/pdf")
                .withBase64Data(Base64.getEncoder().encodeToString(Documents.quote("pdf")));
        Message sent = outbound.sendEmail(gmail, new GmailMessageData(SUPPLIER, "a@mail.example, b@mail.example",
                "Quote", "Please quote 12 chairs.", null, null, null, List.of(pdf)));

        Message first = get(gmail, sent.getId());
        assertEquals(List.of("SENT"), first.getLabelIds());
        assertEquals(GmailConstants.SENDER_EMAIL, header(first.getPayload(), "From"));
        assertEquals(SUPPLIER, header(first.getPayload(), "To"));
        assertEquals("a@mail.example, b@mail.example", header(first.getPayload(), "Cc"));
        assertEquals("Please quote 12 chairs.", text(first.getPayload().getParts().get(0)));
        MessagePart attachment = first.getPayload().getParts().get(1);
        assertEquals("quote.pdf", attachment.getFilename());
        String data = gmail.users().messages().attachments()
                .get(GmailConstants.ME, sent.getId(), attachment.getBody().getAttachmentId()).execute().getData();
        assertArrayEquals(Documents.quote("pdf"), Base64.getUrlDecoder().decode(data));

        Label label = new GmailSettingsService().createLabel(gmail, "Quotes");
        String messageId = header(first.getPayload(), "Message-ID");
        Message reply = get(gmail, outbound.sendEmail(gmail, new GmailMessageData(SUPPLIER, null, "Quote",
                "<!DOCTYPE html><p>Any news?</p>", label.getId(), sent.getThreadId(), messageId, null)).getId());
        assertEquals("Re: Quote", header(reply.getPayload(), "Subject"));
        assertEquals(messageId, header(reply.getPayload(), "In-Reply-To"));
        assertEquals(messageId, header(reply.getPayload(), "References"));
        assertEquals(sent.getThreadId(), reply.getThreadId());
        assertEquals(List.of("SENT", label.getId()), reply.getLabelIds());
        assertEquals("text/html", reply.getPayload().getParts().get(0).getMimeType());

        Message again = get(gmail, outbound.sendEmail(gmail, new GmailMessageData(SUPPLIER, null, "RE: Quote",
                "Still waiting.", null, sent.getThreadId(), messageId, null)).getId());
        assertEquals("RE: Quote", header(again.getPayload(), "Subject"));
    }

    @Test
    void forwardsADeliveredMessageInItsThread() throws Exception {
        Gmail gmail = connect("buyer-forward@mail.example");
        JsonObject delivered = StandIns.GMAIL.deliver("buyer-forward@mail.example",
                Incoming.gmail(SUPPLIER, "buyer-forward@mail.example", "Offer", "Our offer: 100 EUR", null));

        GmailForwardEmailService.forwardEmail(gmail, new Message().setId(delivered.get("id").getAsString()), "boss@mail.example");

        String forwardId = List.copyOf(StandIns.GMAIL.mailbox("buyer-forward@mail.example").messages.keySet()).getLast();
        Message forward = get(gmail, forwardId);
        assertEquals("Fwd: Offer", header(forward.getPayload(), "Subject"));
        assertEquals("boss@mail.example", header(forward.getPayload(), "To"));
        assertEquals(delivered.get("threadId").getAsString(), forward.getThreadId());
        assertEquals("multipart/alternative", forward.getPayload().getMimeType());
        String plain = text(forward.getPayload().getParts().get(0));
        String html = text(forward.getPayload().getParts().get(1));
        assertTrue(plain.startsWith("---------- Forwarded message ---------\nSubject: Fwd: Offer"), plain);
        assertTrue(plain.endsWith("Our offer: 100 EUR"), plain);
        assertTrue(html.contains("<b>Subject:</b> Fwd: Offer") && html.endsWith("<div>Our offer: 100 EUR</div>"), html);
    }

    @Test
    void readsTheUnreadMessagesOfTheLabelledThreadAndMarksThemRead() throws Exception {
        Gmail gmail = connect("buyer-read@mail.example");
        GmailSettingsService settings = new GmailSettingsService();
        Label label = settings.createLabel(gmail, "Supplier A");
        Message sent = new GmailOutboundService().sendEmail(gmail,
                new GmailMessageData(SUPPLIER, null, "Quote", "Please quote.", label.getId(), null, null, null));
        String messageId = header(get(gmail, sent.getId()).getPayload(), "Message-ID");
        JsonObject answer = StandIns.GMAIL.deliver("buyer-read@mail.example",
                Incoming.gmail(SUPPLIER, "buyer-read@mail.example", "Re: Quote", "10 EUR each", messageId));

        List<Message> unread = GmailReaderService.getAllUnreadMessagesFromThread(gmail, label.getId());

        assertEquals(List.of(answer.get("id").getAsString()), unread.stream().map(Message::getId).toList());
        gmail.users().threads().get(GmailConstants.ME, sent.getThreadId()).execute().getMessages()
                .forEach(m -> assertFalse(m.getLabelIds().contains(GmailConstants.UNREAD)));
        Label empty = settings.createLabel(gmail, "Supplier B");
        Exception none = assertThrows(Exception.class, () -> GmailReaderService.getAllUnreadMessagesFromThread(gmail, empty.getId()));
        assertEquals("No thread found for label: " + empty.getId(), none.getMessage());
    }

    @Test
    void filtersAContactUnderALabelThenTrashesAndDeletesAll() throws Exception {
        Gmail gmail = connect("buyer-settings@mail.example");
        GmailSettingsService settings = new GmailSettingsService();
        Label label = settings.createLabel(gmail, "Contact C");
        Filter filter = settings.createFilterForSender(gmail, "contact-c@mail.example", label.getId());

        String id = StandIns.GMAIL.deliver("buyer-settings@mail.example",
                Incoming.gmail("contact-c@mail.example", "buyer-settings@mail.example", "Hello", "Hi", null)).get("id").getAsString();
        for (int more = 0; more < 100; more++) {
            StandIns.GMAIL.deliver("buyer-settings@mail.example", Incoming.gmail("contact-c@mail.example", "buyer-settings@mail.example", "Hello", "Hi", null));
        }
        String other = StandIns.GMAIL.deliver("buyer-settings@mail.example",
                Incoming.gmail("other@mail.example", "buyer-settings@mail.example", "Hello", "Hi", null)).get("id").getAsString();
        assertEquals(List.of("UNREAD", label.getId()), get(gmail, id).getLabelIds());
        assertEquals(List.of("INBOX", "UNREAD"), get(gmail, other).getLabelIds());

        settings.deleteMessagesByQuery(gmail, "from:contact-c@mail.example");
        assertTrue(get(gmail, id).getLabelIds().contains("TRASH"));
        assertEquals(0, gmail.users().threads().list(GmailConstants.ME).setQ("from:contact-c@mail.example").execute().getResultSizeEstimate());
        assertFalse(get(gmail, other).getLabelIds().contains("TRASH"));

        settings.deleteFilter(gmail, filter.getId());
        settings.deleteLabel(gmail, label.getId());
        assertTrue(StandIns.GMAIL.mailbox("buyer-settings@mail.example").filters.isEmpty());
        assertTrue(StandIns.GMAIL.mailbox("buyer-settings@mail.example").labels.isEmpty());
    }

    @Test
    void givesTheTextOfAMessageAndOfItsDocumentAttachments() throws Exception {
        Gmail gmail = connect("buyer-text@mail.example");
        String id = StandIns.GMAIL.deliver("buyer-text@mail.example", Incoming.gmail(SUPPLIER, "buyer-text@mail.example", "Documents",
                "Our documents are attached.", null, "quote.pdf", "quote.docx", "quote.doc", "notes.txt")).get("id").getAsString();
        Message message = get(gmail, id);

        assertTrue(GmailMessageHandler.getMessageText(message).startsWith("From: " + SUPPLIER + ",\n Body: Our documents are attached."));
        String attachments = GmailMessageHandler.extractTextFromAttachments(gmail, message);
        assertTrue(attachments.startsWith("\"From: " + SUPPLIER + ",\\n Body: "), attachments);
        assertTrue(attachments.contains(Documents.PDF_TEXT) && attachments.contains(Documents.DOCX_TEXT)
                && attachments.contains(Documents.DOC_TEXT), attachments);
        assertFalse(attachments.contains("Notes"), attachments);

        MimeMessage plain = Incoming.gmail(SUPPLIER, "buyer-text@mail.example", "Price", "12 EUR", null);
        plain.setText("12 EUR", "utf-8");
        plain.saveChanges();
        String plainId = StandIns.GMAIL.deliver("buyer-text@mail.example", plain).get("id").getAsString();
        assertEquals("From: " + SUPPLIER + ",\n Body: 12 EUR", GmailMessageHandler.getMessageText(get(gmail, plainId)));
    }
}
