/*
 * Manages mailbox settings: a filter that labels mail from or to a contact and removes it from the
 * inbox, label creation and deletion, filter deletion, and trashing each thread that matches a
 * search query. createFilterForSender takes a label id, such as the id on the Label that
 * createLabel returns.
 */
package com.jaltarex.gmail.service;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Filter;
import com.google.api.services.gmail.model.FilterAction;
import com.google.api.services.gmail.model.FilterCriteria;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.jaltarex.gmail.GmailConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GmailSettingsService {

    public Filter createFilterForSender(Gmail service, String contactEmail, String labelId) throws IOException {
        // Gmail's query syntax for "sent from OR sent to"
        String query = String.format("from:%1$s OR to:%1$s", contactEmail);

        Filter filter = new Filter()
                .setCriteria(new FilterCriteria()
                        .setQuery(query))
                .setAction(new FilterAction()
                        .setAddLabelIds(Collections.singletonList(labelId))
                        .setRemoveLabelIds(Collections.singletonList("INBOX")));

        return service.users().settings().filters().create(GmailConstants.ME, filter).execute();
    }

    public Label createLabel(Gmail service, String labelName)  {
        Label label = new Label()
                .setName(labelName)
                .setLabelListVisibility("labelShow")
                .setMessageListVisibility("show");

        try {
            // Failures surface unchecked and carry the label name, unlike the other methods here,
            // which declare IOException.
            return service.users().labels().create(GmailConstants.ME, label).execute();
        } catch (IOException e) {
            throw new RuntimeException("Failed to create label: " + labelName, e);
        }
    }

    public void deleteMessagesByQuery(Gmail service, String query) throws IOException {
        // 1. Fetch threads, every result page, before any is trashed
        List<com.google.api.services.gmail.model.Thread> threads = new ArrayList<>();
        // A null token asks for the first page; the loop ends when a response has no next page
        // token.
        String pageToken = null;
        do {
            ListThreadsResponse response = service.users().threads().list(GmailConstants.ME).setQ(query).setPageToken(pageToken).execute();
            if (response.getThreads() != null) {
                threads.addAll(response.getThreads());
            }
            pageToken = response.getNextPageToken();
        } while (pageToken != null);

        for (com.google.api.services.gmail.model.Thread thread : threads) {
            // Threads are moved to Trash one request at a time rather than deleted permanently.
            service.users().threads().trash(GmailConstants.ME, thread.getId()).execute();
        }
    }

    public void deleteLabel(Gmail service, String labelId) throws IOException {
        service.users().labels().delete(GmailConstants.ME, labelId).execute();
    }

    public void deleteFilter(Gmail service, String filterId) throws IOException {
        service.users().settings().filters().delete(GmailConstants.ME, filterId).execute();
    }

}
