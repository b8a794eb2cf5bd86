/*
 * Returns the unread messages of the first thread that carries a given label. getThreadId lists
 * the threads with that label and picks the first one, and that thread is then fetched. Each
 * message still holding UNREAD is kept, its local label list is replaced with just the given
 * label, and UNREAD is removed from the whole thread on the server.
 */
package com.jaltarex.gmail.service;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyThreadRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.jaltarex.gmail.GmailConstants.ME;
import static com.jaltarex.gmail.GmailConstants.UNREAD;

public class GmailReaderService {

    public static List<Message> getAllUnreadMessagesFromThread(Gmail service, String labelId) throws Exception {
        // 1. Find the thread ID
        String threadId = getThreadId(service, labelId);

        // 2. Get the thread
        com.google.api.services.gmail.model.Thread thread = service.users().threads().get(ME, threadId).execute();

        List<Message> messages = thread.getMessages();
        // A thread with no messages yields an empty list.
        if (messages == null) {
            return Collections.emptyList();
        }

        // 3. Filter unread and mark as read
        return messages.stream()
                .filter(m -> m.getLabelIds().contains(UNREAD))
                .peek(m -> {
                    // Replace the local label list with the given label
                    m.setLabelIds(List.of(labelId));
                    try {
                        // Runs once per unread message, each time for the whole thread. The lambda
                        // cannot throw IOException, so it is wrapped unchecked, and it stops the
                        // stream.
                        markAsRead(service, threadId);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    private static String getThreadId(Gmail service, String labelId) throws Exception {
        // Only the first page of results is read, and only its first thread is used.
        ListThreadsResponse response = service.users().threads().list(ME).setLabelIds(List.of(labelId)).execute();
        if (response.getThreads() != null && !response.getThreads().isEmpty()) {
            return response.getThreads().getFirst().getId();
        }
        throw new Exception("No thread found for label: " + labelId);
    }

    private static void markAsRead(Gmail service, String threadId) throws IOException {
        // Remove the UNREAD label from the whole thread
        service.users().threads()
                .modify(ME, threadId, new ModifyThreadRequest().setRemoveLabelIds(List.of(UNREAD)))
                .execute();
    }
}
