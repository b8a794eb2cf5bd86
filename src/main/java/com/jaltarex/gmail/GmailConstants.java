/*
 * Shared settings for the Gmail code: the Gson JSON factory, the project and secret names used to
 * look up credentials, the delegated sender address, the user-id alias "me" for the authorized
 * mailbox, and the UNREAD system label id.
 */
package com.jaltarex.gmail;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

public class GmailConstants {
    public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    public static final String APPLICATION_NAME = "Procurement Gmail API";

    public static final String SENDER_EMAIL = "sender@mail.example";
    public static final String SECRETS = "gmail-credentials";
    public static final String ME = "me";
    public static final String UNREAD = "UNREAD";

    public static final String PROCUREMENT_USERS_GMAIL_CLIENT_ID = "YOUR_CLIENT_ID";
}
