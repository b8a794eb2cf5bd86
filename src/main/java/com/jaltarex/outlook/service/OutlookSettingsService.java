package com.jaltarex.outlook.service;

import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.models.MessageRule;
import com.microsoft.graph.models.MessageRuleActions;
import com.microsoft.graph.models.MessageRulePredicates;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.Collections;
import java.util.List;

public class OutlookSettingsService {

    /**
     * Creates a message filter in the user's mailbox to move messages from a specific sender.
     */
    public MessageRule createFilterForSender(GraphServiceClient graphClient, String from, String destinationFolderId) {
        MessageRule rule = new MessageRule();
        rule.setDisplayName("Filter for " + from);
        // Sequence 1 places this rule first. Together with stopProcessingRules, later rules never
        // see matching mail, and every rule created here gets sequence 1.
        rule.setSequence(1);
        rule.setIsEnabled(true);

        MessageRulePredicates conditions = new MessageRulePredicates();
        // Matching is by substring: a from value of "example.com" also catches senders at
        // "sub.example.com".
        conditions.setSenderContains(Collections.singletonList(from));
        rule.setConditions(conditions);

        MessageRuleActions actions = new MessageRuleActions();
        actions.setMoveToFolder(destinationFolderId);
        actions.setStopProcessingRules(true); // This prevents further rules from processing the same mail
        rule.setActions(actions);

        // Message rules are created under the well-known inbox folder, so they act only on mail
        // arriving there.
        return graphClient.me().mailFolders().byMailFolderId("inbox").messageRules().post(rule);
    }

    /**
     * Creates a new mail folder in the user's mailbox.
     */
    public MailFolder createFolder(GraphServiceClient graphClient, String folderName) {
        MailFolder folder = new MailFolder();
        folder.setDisplayName(folderName);
        folder.setIsHidden(false);

        try {
            // Creates a top-level folder; any Graph failure is rethrown with the folder name.
            return graphClient.me().mailFolders().post(folder);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create Outlook folder: " + folderName, e);
        }
    }

    /**
     * Deletes messages matching a specific filter query from the user's mailbox.
     */
    public void deleteMessagesByQuery(GraphServiceClient graphClient, String filterQuery) {
        try {
            MessageCollectionResponse messagesResponse = graphClient.me().messages().get(requestConfig -> {
                // The query is passed as given as the OData filter, and only ids are fetched since
                // nothing else is needed to delete.
                requestConfig.queryParameters.filter = filterQuery;
                requestConfig.queryParameters.select = new String[]{"id"};
            });
            List<Message> messages = messagesResponse.getValue();
            if (messages == null || messages.isEmpty()) {
                return; // No messages found, nothing to do.
            }
            // Every further page is fetched before any delete, since a delete shifts the pages after it.
            while (messagesResponse.getOdataNextLink() != null) {
                messagesResponse = graphClient.me().messages().withUrl(messagesResponse.getOdataNextLink()).get();
                messages.addAll(messagesResponse.getValue());
            }

            // Delete each message found.
            for (Message msg : messages) {
                // One request per message; a failure midway leaves earlier deletions in place and
                // rethrows with the query.
                graphClient.me().messages().byMessageId(msg.getId()).delete();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete messages using query: " + filterQuery, e);
        }
    }

    /**
     * Deletes a mail folder.
     */
    public void deleteFolder(GraphServiceClient graphClient, String folderId) {
        // Unlike createFolder, Graph exceptions propagate here unwrapped.
        graphClient.me().mailFolders().byMailFolderId(folderId).delete();
    }

    /**
     * Deletes a message rule.
     */
    public void deleteFilter(GraphServiceClient graphClient, String ruleId) {
        // Rule ids are looked up under inbox, the same folder createFilterForSender posts to.
        graphClient.me().mailFolders().byMailFolderId("inbox").messageRules().byMessageRuleId(ruleId).delete();
    }
}
