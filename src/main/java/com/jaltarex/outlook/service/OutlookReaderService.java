package com.jaltarex.outlook.service;

import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.Collections;
import java.util.List;

public class OutlookReaderService {

    /**
     * Gets all unread messages from the conversation of the first message found in the specified folder.
     * The process is to get the conversationId of a message in the given folder, then fetch all
     * unread messages with that same conversationId and mark them as read.
     *
     * @param graphClient The authenticated GraphServiceClient.
     * @param userId      The user's email address or object ID.
     * @param folderId    The ID of the mail folder holding the target conversation.
     * @return A List of unread Message objects in that thread.
     * @throws Exception if the messages cannot be retrieved.
     */
    public static List<Message> getAllUnreadMessagesFromThread(GraphServiceClient graphClient, String userId, String folderId) throws Exception {
        // 1. First, get the conversationId of a message in the provided folder.
        String conversationId = getConversationId(graphClient, userId, folderId);

        // 2. Now, use that conversationId to filter for all UNREAD messages in that thread.
        MessageCollectionResponse messages = graphClient.users().byUserId(userId).messages().get(requestConfiguration -> {
            // The filter spans all of the user's messages, not just folderId, so unread messages
            // of the thread in other folders are returned too.
            requestConfiguration.queryParameters.filter = "conversationId eq '" + conversationId + "' and isRead eq false";
            // Only these fields are fetched, so callers get bodyPreview and no full body.
            requestConfiguration.queryParameters.select = new String[]{"id", "from", "subject", "bodyPreview", "isRead", "conversationId"};
        });

        // No unread messages gives an empty, immutable list rather than an error.
        if (messages == null || messages.getValue() == null || messages.getValue().isEmpty()) {
            return Collections.emptyList();
        }

        // Only the first response page is processed; messages beyond it are neither returned nor
        // marked read.
        List<Message> unreadMessages = messages.getValue();
        // Mark all fetched messages as read
        for (Message msg : unreadMessages) {
            // One request per message. If a patch fails, earlier ones stay read and the exception
            // propagates. The returned objects still show isRead false as fetched.
            markAsRead(graphClient, userId, msg.getId());
        }
        return unreadMessages;
    }

    /**
     * Helper method to retrieve the conversationId of the first message in a given folder.
     */
    private static String getConversationId(GraphServiceClient graphClient, String userId, String folderId) throws Exception {
        MessageCollectionResponse messageResponse = graphClient.users().byUserId(userId).mailFolders().byMailFolderId(folderId).messages().get(
                requestConfiguration -> {
                    // No ordering is requested, so the service's default order decides which
                    // message supplies the conversation id.
                    requestConfiguration.queryParameters.top = 1;
                    requestConfiguration.queryParameters.select = new String[]{"conversationId"};
                });

        if (messageResponse != null && messageResponse.getValue() != null && !messageResponse.getValue().isEmpty()) {
            return messageResponse.getValue().getFirst().getConversationId();
        } else {
            // An empty folder is an error here, unlike an empty unread result.
            throw new Exception("No conversations found in folder: " + folderId);
        }
    }

    /**
     * Helper method to mark a specific message as read.
     */
    private static void markAsRead(GraphServiceClient graphClient, String userId, String messageId) {
        Message patchMessage = new Message();
        patchMessage.setIsRead(true);
        graphClient.users().byUserId(userId).messages().byMessageId(messageId).patch(patchMessage);
    }
}
