/*
 * Stand-in for the Gmail API (gmail.googleapis.com/gmail/v1/users/me): in-memory mailboxes, one
 * for each account that the Google sign-in stand-in issued the bearer token for. Sent mail is
 * parsed with jakarta.mail into Gmail's payload tree; incoming mail is put in by deliver(), and
 * the mailbox's filters act on it. It is not the real service.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.mail.Header;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class GmailStandIn implements Http.Handler {
    private static final int THREADS_PER_PAGE = 100;
    private static final Set<String> SYSTEM_LABELS = Set.of("INBOX", "SENT", "UNREAD", "TRASH", "SPAM", "DRAFT", "STARRED", "IMPORTANT");
    private static final String[] ROUTES = {"POST messages/send", "GET messages/*", "GET messages/*/attachments/*",
            "GET threads", "GET threads/*", "POST threads/*/modify", "POST threads/*/trash",
            "POST labels", "DELETE labels/*", "POST settings/filters", "DELETE settings/filters/*"};
    private static final Session SESSION = Session.getInstance(new Properties());

    /** One account's mail, labels and filters, as the Gmail API shapes them. */
    public static final class Mailbox {
        public final Map<String, JsonObject> messages = new LinkedHashMap<>();
        public final Map<String, JsonObject> labels = new LinkedHashMap<>();
        public final Map<String, JsonObject> filters = new LinkedHashMap<>();
        final Map<String, String> attachments = new HashMap<>();
    }

    private final SignInStandIn signIn;
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(0x19a00000000L);

    GmailStandIn(SignInStandIn signIn) {
        this.signIn = signIn;
    }

    public Mailbox mailbox(String account) {
        return mailboxes.computeIfAbsent(account.toLowerCase(), a -> new Mailbox());
    }

    /**
     * Incoming mail: INBOX and UNREAD, in the thread of the message that its In-Reply-To or
     * References names, then each matching filter adds and removes its labels.
     */
    public synchronized JsonObject deliver(String account, MimeMessage mail) throws Exception {
        Mailbox box = mailbox(account);
        String references = mail.getHeader("In-Reply-To", " ") + " " + mail.getHeader("References", " ");
        String threadId = box.messages.values().stream()
                .filter(m -> !header(m, "Message-ID").isEmpty() && references.contains(header(m, "Message-ID")))
                .map(m -> m.get("threadId").getAsString()).findFirst().orElse(null);
        JsonObject message = store(box, mail, threadId, List.of("INBOX", "UNREAD"));
        for (JsonObject filter : box.filters.values()) {
            // Only criteria.query is read; a filter saved with the from, to or subject criteria
            // fields that Gmail supports is kept but never acts on delivered mail here.
            JsonElement query = filter.getAsJsonObject("criteria").get("query");
            if (query != null && matches(query.getAsString(), message)) {
                relabel(message, filter.getAsJsonObject("action"));
            }
        }
        return message;
    }

    @Override
    public synchronized Http.Reply handle(Http.Request request) throws Exception {
        String account = signIn.accountOf(request.bearer());
        if (account == null) {
            throw failure(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
        }
        String prefix = "/gmail/v1/users/me/";
        // Only the "me" alias is routed; Gmail also accepts the signed-in account's e-mail address
        // as the user id, which gets 404 here.
        if (!request.path().startsWith(prefix)) {
            throw failure(404, "NOT_FOUND", "Unknown path " + request.path());
        }
        Mailbox box = mailbox(account);
        for (String route : ROUTES) {
            List<String> id = Http.fit(route, request.method() + " " + request.path().substring(prefix.length()));
            if (id == null) {
                continue;
            }
            return switch (route) {
                case "POST messages/send" -> Http.Reply.json(200, send(box, request.json()));
                // Any format parameter is ignored and the full message with its payload is always
                // returned, where Gmail also offers the minimal, metadata and raw forms.
                case "GET messages/*" -> Http.Reply.json(200, found(box.messages.get(id.getFirst())));
                case "GET messages/*/attachments/*" -> {
                    found(box.messages.get(id.get(0)));
                    String data = found(box.attachments.get(id.get(1)));
                    yield Http.Reply.json(200, Http.object("attachmentId", id.get(1),
                            "size", Base64.getUrlDecoder().decode(data).length, "data", data));
                }
                case "GET threads" -> Http.Reply.json(200, listThreads(box, request));
                case "GET threads/*" -> Http.Reply.json(200, thread(box, id.getFirst()));
                case "POST threads/*/modify" -> {
                    JsonObject thread = thread(box, id.getFirst());
                    JsonObject change = request.json();
                    checkLabels(box, change.get("addLabelIds"));
                    thread.getAsJsonArray("messages").forEach(m -> relabel(m.getAsJsonObject(), change));
                    yield Http.Reply.json(200, thread);
                }
                case "POST threads/*/trash" -> {
                    JsonObject thread = thread(box, id.getFirst());
                    thread.getAsJsonArray("messages").forEach(m -> relabel(m.getAsJsonObject(),
                            Http.object("addLabelIds", List.of("TRASH"), "removeLabelIds", List.of("INBOX"))));
                    yield Http.Reply.json(200, thread);
                }
                case "POST labels" -> Http.Reply.json(200, createLabel(box, request.json()));
                case "DELETE labels/*" -> {
                    found(box.labels.remove(id.getFirst()));
                    box.messages.values().forEach(m -> relabel(m, Http.object("removeLabelIds", id)));
                    yield Http.Reply.empty(204);
                }
                case "POST settings/filters" -> {
                    JsonObject filter = request.json();
                    checkLabels(box, filter.getAsJsonObject("action").get("addLabelIds"));
                    filter.addProperty("id", "filter" + ids.incrementAndGet());
                    box.filters.put(filter.get("id").getAsString(), filter);
                    yield Http.Reply.json(200, filter);
                }
                default -> {
                    found(box.filters.remove(id.getFirst()));
                    yield Http.Reply.empty(204);
                }
            };
        }
        throw failure(404, "NOT_FOUND", "Unknown path " + request.path());
    }

    /** messages.send: the raw MIME, in the given thread or a new one, labelled SENT and the given labels. */
    private JsonObject send(Mailbox box, JsonObject body) throws Exception {
        byte[] raw = Base64.getUrlDecoder().decode(body.get("raw").getAsString());
        String threadId = body.has("threadId") ? body.get("threadId").getAsString() : null;
        if (threadId != null) {
            thread(box, threadId);
        }
        checkLabels(box, body.get("labelIds"));
        List<String> labels = new ArrayList<>(List.of("SENT"));
        if (body.has("labelIds")) {
            body.getAsJsonArray("labelIds").forEach(label -> labels.add(label.getAsString()));
        }
        // The reply is the whole stored message with its payload, while Gmail's messages.send
        // answers with only id, threadId and labelIds.
        return store(box, new MimeMessage(SESSION, new ByteArrayInputStream(raw)), threadId, labels);
    }

    private JsonObject store(Mailbox box, MimeMessage mail, String threadId, List<String> labels) throws Exception {
        String id = Long.toHexString(ids.incrementAndGet());
        JsonObject message = Http.object("id", id, "threadId", threadId == null ? id : threadId,
                "labelIds", labels, "internalDate", String.valueOf(System.currentTimeMillis()));
        message.add("payload", payload(box, mail, ""));
        box.messages.put(id, message);
        return message;
    }

    /** One MIME part as Gmail's MessagePart: text inline as base64url, files by attachment id. */
    private JsonObject payload(Mailbox box, Part part, String partId) throws Exception {
        String filename = part.getFileName() == null ? "" : part.getFileName();
        JsonObject json = Http.object("partId", partId, "mimeType", new ContentType(part.getContentType()).getBaseType().toLowerCase(),
                "filename", filename);
        JsonArray headers = new JsonArray();
        for (Enumeration<Header> all = part.getAllHeaders(); all.hasMoreElements(); ) {
            Header header = all.nextElement();
            headers.add(Http.object("name", header.getName(), "value", MimeUtility.decodeText(MimeUtility.unfold(header.getValue()))));
        }
        json.add("headers", headers);
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            JsonArray parts = new JsonArray();
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.add(payload(box, multipart.getBodyPart(i), partId.isEmpty() ? "" + i : partId + "." + i));
            }
            json.add("body", Http.object("size", 0));
            json.add("parts", parts);
        } else {
            byte[] bytes = part.getInputStream().readAllBytes();
            String data = Base64.getUrlEncoder().encodeToString(bytes);
            JsonObject body = Http.object("size", bytes.length);
            if (filename.isEmpty()) {
                body.addProperty("data", data);
            } else {
                String attachmentId = "ANGjdJ" + ids.incrementAndGet();
                box.attachments.put(attachmentId, data);
                body.addProperty("attachmentId", attachmentId);
            }
            json.add("body", body);
        }
        return json;
    }

    /** threads.list: newest thread first, 100 a page; trashed mail only when TRASH is asked for. */
    private JsonObject listThreads(Mailbox box, Http.Request request) {
        List<String> labelIds = request.query().getOrDefault("labelIds", List.of());
        String query = request.param("q");
        Set<String> threadIds = new LinkedHashSet<>();
        for (JsonObject message : box.messages.values().stream().toList().reversed()) {
            List<String> labels = labels(message);
            if ((!labels.contains("TRASH") || labelIds.contains("TRASH")) && labels.containsAll(labelIds)
                    && (query == null || matches(query, message))) {
                threadIds.add(message.get("threadId").getAsString());
            }
        }
        String pageToken = request.param("pageToken");
        // The page token is the decimal offset of the next page, where Gmail gives an opaque
        // token, and maxResults is never read, so a page is always up to 100 threads even when
        // Gmail would honour a smaller or larger maxResults.
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        List<String> page = threadIds.stream().skip(from).limit(THREADS_PER_PAGE).toList();
        // Here the estimate is always the exact number of matching threads.
        JsonObject answer = Http.object("resultSizeEstimate", threadIds.size());
        if (!page.isEmpty()) {
            answer.add("threads", Http.GSON.toJsonTree(page.stream().map(id -> Map.of("id", id)).toList()));
        }
        if (from + THREADS_PER_PAGE < threadIds.size()) {
            answer.addProperty("nextPageToken", String.valueOf(from + THREADS_PER_PAGE));
        }
        return answer;
    }

    private JsonObject thread(Mailbox box, String threadId) {
        List<JsonObject> messages = box.messages.values().stream()
                .filter(m -> m.get("threadId").getAsString().equals(threadId)).toList();
        found(messages.isEmpty() ? null : messages);
        JsonObject thread = Http.object("id", threadId);
        JsonArray array = new JsonArray();
        messages.forEach(array::add);
        thread.add("messages", array);
        return thread;
    }

    private JsonObject createLabel(Mailbox box, JsonObject label) {
        String name = label.get("name").getAsString();
        if (SYSTEM_LABELS.contains(name.toUpperCase())
                || box.labels.values().stream().anyMatch(l -> l.get("name").getAsString().equalsIgnoreCase(name))) {
            throw failure(409, "ALREADY_EXISTS", "Label name exists or conflicts");
        }
        label.addProperty("id", "Label_" + ids.incrementAndGet());
        label.addProperty("type", "user");
        box.labels.put(label.get("id").getAsString(), label);
        return label;
    }

    /** A query of from: and to: terms joined by OR; to: looks at To and Cc. */
    private static boolean matches(String query, JsonObject message) {
        for (String term : query.split(" OR ")) {
            String[] keyAndValue = term.trim().split(":", 2);
            List<String> headers = switch (keyAndValue[0]) {
                case "from" -> List.of("From");
                case "to" -> List.of("To", "Cc");
                // Any term other than from: and to: is rejected with 400 INVALID_ARGUMENT, where
                // Gmail accepts its whole search syntax, such as subject:, label: or is:unread.
                default -> throw failure(400, "INVALID_ARGUMENT", "Unsupported query term: " + term);
            };
            String value = keyAndValue[1].toLowerCase();
            if (headers.stream().anyMatch(h -> header(message, h).toLowerCase().contains(value))) {
                return true;
            }
        }
        return false;
    }

    private static String header(JsonObject message, String name) {
        for (JsonElement header : message.getAsJsonObject("payload").getAsJsonArray("headers")) {
            if (header.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                return header.getAsJsonObject().get("value").getAsString();
            }
        }
        return "";
    }

    private static List<String> labels(JsonObject message) {
        List<String> labels = new ArrayList<>();
        message.getAsJsonArray("labelIds").forEach(label -> labels.add(label.getAsString()));
        return labels;
    }

    private static void relabel(JsonObject message, JsonObject change) {
        Set<String> labels = new LinkedHashSet<>(labels(message));
        if (change.has("addLabelIds")) {
            change.getAsJsonArray("addLabelIds").forEach(label -> labels.add(label.getAsString()));
        }
        if (change.has("removeLabelIds")) {
            change.getAsJsonArray("removeLabelIds").forEach(label -> labels.remove(label.getAsString()));
        }
        message.add("labelIds", Http.GSON.toJsonTree(labels));
    }

    private static void checkLabels(Mailbox box, JsonElement labelIds) {
        if (labelIds != null) {
            for (JsonElement label : labelIds.getAsJsonArray()) {
                if (!SYSTEM_LABELS.contains(label.getAsString()) && !box.labels.containsKey(label.getAsString())) {
                    throw failure(400, "INVALID_ARGUMENT", "Invalid label: " + label.getAsString());
                }
            }
        }
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw failure(404, "NOT_FOUND", "Requested entity was not found.");
        }
        return value;
    }

    private static Http.Failure failure(int code, String status, String message) {
        return new Http.Failure(code, Http.object("error", Http.object("code", code, "message", message, "status", status)));
    }
}
