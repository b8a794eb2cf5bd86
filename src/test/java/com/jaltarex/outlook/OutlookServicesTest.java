package com.jaltarex.outlook;

import com.google.gson.JsonObject;
import com.jaltarex.model.message.FilePayload;
import com.jaltarex.outlook.helper.OutlookMessageHelper;
import com.jaltarex.outlook.provider.UserOutlookProvider;
import com.jaltarex.outlook.service.OutlookOutboundService;
import com.jaltarex.outlook.service.OutlookReaderService;
import com.jaltarex.outlook.service.OutlookSettingsService;
import com.jaltarex.records.OutlookMessageData;
import com.jaltarex.support.Documents;
import com.jaltarex.support.Incoming;
import com.microsoft.aad.msal4j.MsalServiceException;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageRule;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.GraphStandIn;
import stubs.SignInStandIn;
import stubs.StandIns;

import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Outlook services against the stand-ins: each test builds its client from a refresh token
 * that the Microsoft sign-in stand-in issued, and checks what reached that user's stand-in
 * mailbox.
 */
class OutlookServicesTest {
    private static final String AZURE_CLIENT_ID = "YOUR_AZURE_CLIENT_ID";
    private static final String SUPPLIER = "supplier@mail.example";
    private final OutlookSettingsService settings = new OutlookSettingsService();

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIns.start();
    }

    private static GraphServiceClient connect(String account) {
        String refreshToken = StandIns.MICROSOFT_SIGN_IN.issueRefreshToken(AZURE_CLIENT_ID, account);
        return new UserOutlookProvider("azure-client-secret").buildOutlookClient(refreshToken);
    }

    private static GraphStandIn.Mailbox mailbox(String account) {
        return StandIns.GRAPH.mailbox(account);
    }

    private static String id(JsonObject message) {
        return message.get("id").getAsString();
    }

    @Test
    void buildsAClientThatSignsInWithTheStoredRefreshToken() {
        String refreshToken = StandIns.MICROSOFT_SIGN_IN.issueRefreshToken(AZURE_CLIENT_ID, "buyer-connect@mail.example");
        UserOutlookProvider provider = new UserOutlookProvider("azure-client-secret");

        MailFolder folder = settings.createFolder(provider.buildOutlookClient(refreshToken), "Suppliers");

        assertTrue(mailbox("buyer-connect@mail.example").folders.containsKey(folder.getId()));
        SignInStandIn.Grant grant = StandIns.MICROSOFT_SIGN_IN.grants.getLast();
        assertEquals(List.of("refresh_token", AZURE_CLIENT_ID, "buyer-connect@mail.example"), List.of(grant.type(), grant.clientId(), grant.account()));
        GraphServiceClient unknown = provider.buildOutlookClient("refresh-token-never-issued");
        Throwable failure = assertThrows(RuntimeException.class, () -> settings.createFolder(unknown, "Other"));
        while (!(failure instanceof MsalServiceException) && failure.getCause() != null) {
            failure = failure.getCause();
        }
        assertEquals("invalid_grant", ((MsalServiceException) failure).errorCode());
    }

    @Test
    void sendsADraftFromAFolderWithCategoryCcAndAttachmentThenReplies() {
        GraphServiceClient graph = connect("buyer-send@mail.example");
        OutlookOutboundService outbound = new OutlookOutboundService();
        MailFolder folder = settings.createFolder(graph, "Outgoing");
        FilePayload pdf = new FilePayload().withFileName("quote.pdf").withFileType("application/pdf")
                .withBase64Data(Base64.getEncoder().encodeToString(Documents.quote("pdf")));

        Message draft = outbound.sendEmail(graph, new OutlookMessageData(SUPPLIER, "a@mail.example, b@mail.example",
                "Quote", "Please quote.", folder.getId(), "Procurement", null, null, List.of(pdf)));

        assertEquals(folder.getId(), draft.getParentFolderId());
        JsonObject sent = mailbox("buyer-send@mail.example").messages.get(draft.getId());
        assertEquals("sentitems", sent.get("parentFolderId").getAsString());
        assertEquals("[{\"emailAddress\":{\"address\":\"supplier@mail.example\"}}]", sent.get("toRecipients").toString());
        assertEquals("[{\"emailAddress\":{\"address\":\"a@mail.example\"}},{\"emailAddress\":{\"address\":\"b@mail.example\"}}]",
                sent.get("ccRecipients").toString());
        assertEquals("[\"Procurement\"]", sent.get("categories").toString());
        assertEquals("text", sent.getAsJsonObject("body").get("contentType").getAsString());
        FileAttachment attachment = (FileAttachment) graph.me().messages().byMessageId(draft.getId()).attachments().get().getValue().getFirst();
        assertEquals("quote.pdf", attachment.getName());
        assertArrayEquals(Documents.quote("pdf"), attachment.getContentBytes());

        Message reply = outbound.sendEmail(graph, new OutlookMessageData(SUPPLIER, null, "Quote", "<!DOCTYPE html><p>Any news?</p>",
                "drafts", null, draft.getConversationId(), null, null));
        JsonObject replied = mailbox("buyer-send@mail.example").messages.get(reply.getId());
        assertEquals("Re: Quote", replied.get("subject").getAsString());
        assertEquals(draft.getConversationId(), replied.get("conversationId").getAsString());
        assertEquals("html", replied.getAsJsonObject("body").get("contentType").getAsString());
        Message again = outbound.sendEmail(graph, new OutlookMessageData(SUPPLIER, null, "RE: Quote", "Still waiting.",
                "drafts", null, draft.getConversationId(), null, null));
        assertEquals("RE: Quote", again.getSubject());
    }

    @Test
    void readsTheUnreadMessagesOfTheFolderConversationAndMarksThemRead() throws Exception {
        GraphServiceClient graph = connect("buyer-read@mail.example");
        JsonObject first = StandIns.GRAPH.deliver("buyer-read@mail.example", Incoming.outlook(SUPPLIER, "Quote", "10 EUR", null));
        String conversation = first.get("conversationId").getAsString();
        JsonObject other = StandIns.GRAPH.deliver("buyer-read@mail.example", Incoming.outlook("other@mail.example", "Hello", "Hi", null));
        JsonObject second = StandIns.GRAPH.deliver("buyer-read@mail.example", Incoming.outlook(SUPPLIER, "Re: Quote", "9 EUR", conversation));

        List<Message> unread = OutlookReaderService.getAllUnreadMessagesFromThread(graph, "buyer-read@mail.example", "inbox");

        assertEquals(Set.of(id(first), id(second)), unread.stream().map(Message::getId).collect(Collectors.toSet()));
        assertTrue(first.get("isRead").getAsBoolean() && second.get("isRead").getAsBoolean());
        assertFalse(other.get("isRead").getAsBoolean());
        MailFolder empty = settings.createFolder(graph, "Empty");
        Exception none = assertThrows(Exception.class,
                () -> OutlookReaderService.getAllUnreadMessagesFromThread(graph, "buyer-read@mail.example", empty.getId()));
        assertEquals("No conversations found in folder: " + empty.getId(), none.getMessage());
    }

    @Test
    void movesASendersMailByRuleThenDeletesByFilterAndRemovesRuleAndFolder() {
        GraphServiceClient graph = connect("buyer-settings@mail.example");
        MailFolder folder = settings.createFolder(graph, "Contact D");
        MessageRule rule = settings.createFilterForSender(graph, "contact-d@mail.example", folder.getId());

        JsonObject moved = StandIns.GRAPH.deliver("buyer-settings@mail.example", Incoming.outlook("contact-d@mail.example", "Offer", "Hi", null));
        for (int more = 0; more < 10; more++) {
            StandIns.GRAPH.deliver("buyer-settings@mail.example", Incoming.outlook("contact-d@mail.example", "Offer", "Hi", null));
        }
        JsonObject stays = StandIns.GRAPH.deliver("buyer-settings@mail.example", Incoming.outlook("other@mail.example", "Offer", "Hi", null));
        assertEquals(folder.getId(), moved.get("parentFolderId").getAsString());
        assertEquals("inbox", stays.get("parentFolderId").getAsString());

        settings.deleteMessagesByQuery(graph, "from/emailAddress/address eq 'contact-d@mail.example' and isRead eq false");
        assertEquals(Set.of(id(stays)), mailbox("buyer-settings@mail.example").messages.keySet());

        settings.deleteFilter(graph, rule.getId());
        settings.deleteFolder(graph, folder.getId());
        assertTrue(mailbox("buyer-settings@mail.example").rules.isEmpty());
        assertFalse(mailbox("buyer-settings@mail.example").folders.containsKey(folder.getId()));
    }

    @Test
    void givesTheTextOfAMessageAndOfItsDocumentAttachments() {
        GraphServiceClient graph = connect("buyer-text@mail.example");
        StandIns.GRAPH.deliver("buyer-text@mail.example", Incoming.outlook(SUPPLIER, "Documents", "Our documents are attached.", null,
                "quote.pdf", "quote.docx", "quote.doc", "notes.txt"));
        Message message = graph.me().mailFolders().byMailFolderId("inbox").messages().get().getValue().getFirst();

        assertEquals("From: " + SUPPLIER + ",\n Body: Our documents are attached.", OutlookMessageHelper.getMessageText(message));
        String text = OutlookMessageHelper.extractTextFromAttachments(graph, message.getId(), message);
        assertTrue(text.startsWith("From: " + SUPPLIER + ",\n Body: "), text);
        assertTrue(text.contains(Documents.PDF_TEXT) && text.contains(Documents.DOCX_TEXT) && text.contains(Documents.DOC_TEXT), text);
        assertFalse(text.contains("Notes"), text);
    }
}
