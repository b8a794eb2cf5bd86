/*
 * Stand-in for Microsoft Graph mail (graph.microsoft.com/v1.0, /me and /users/{id}): in-memory
 * mailboxes, one for each account that the Microsoft sign-in stand-in issued the bearer token
 * for, with folders, drafts that are sent to Sent Items, OData $filter/$select/$top/$skip on
 * message lists with their next page links, attachments and inbox rules. Incoming mail is put in
 * by deliver(), and the rules act on it. It is not the real service.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class GraphStandIn implements Http.Handler {
    private static final Map<String, String> WELL_KNOWN_FOLDERS = Map.of(
            "inbox", "Inbox", "sentitems", "Sent Items", "drafts", "Drafts", "deleteditems", "Deleted Items");
    private static final String[] ROUTES = {"POST mailFolders", "DELETE mailFolders/*", "POST mailFolders/*/messages",
            "GET mailFolders/*/messages", "POST mailFolders/*/messageRules", "DELETE mailFolders/*/messageRules/*",
            "GET messages", "PATCH messages/*", "DELETE messages/*", "POST messages/*/send", "GET messages/*/attachments"};
    private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w/]+) eq (?:'((?:[^']|'')*)'|(true|false))\\s*");

    /** One account's folders, messages and inbox rules, as Graph shapes them. */
    public static final class Mailbox {
        public final Map<String, JsonObject> folders = new LinkedHashMap<>();
        public final Map<String, JsonObject> messages = new LinkedHashMap<>();
        public final Map<String, JsonObject> rules = new LinkedHashMap<>();
        final Map<String, JsonArray> attachments = new HashMap<>();

        Mailbox() {
            WELL_KNOWN_FOLDERS.forEach((id, name) -> folders.put(id, Http.object("id", id, "displayName", name)));
        }
    }

    private final SignInStandIn signIn;
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    GraphStandIn(SignInStandIn signIn) {
        this.signIn = signIn;
    }

    public Mailbox mailbox(String account) {
        return mailboxes.computeIfAbsent(account.toLowerCase(), a -> new Mailbox());
    }

    /**
     * Incoming mail in Graph's message shape (from, subject, body, attachments, and a
     * conversationId to join a conversation): unread in the inbox, then the enabled rules act on
     * it in sequence order.
     */
    public synchronized JsonObject deliver(String account, JsonObject mail) {
        Mailbox box = mailbox(account);
        JsonObject message = store(box, mail.deepCopy(), "inbox");
        message.addProperty("isRead", false);
        message.addProperty("isDraft", false);
        String sender = at(message, "from/emailAddress/address").toLowerCase();
        List<JsonObject> rules = box.rules.values().stream()
                .sorted(Comparator.comparingInt(rule -> rule.get("sequence").getAsInt())).toList();
        for (JsonObject rule : rules) {
            // Only senderContains conditions and the moveToFolder and stopProcessingRules actions
            // are applied here; the other conditions and actions that Graph inbox rules support
            // are stored but have no effect.
            JsonArray senders = rule.getAsJsonObject("conditions").getAsJsonArray("senderContains");
            if (!rule.get("isEnabled").getAsBoolean() || senders == null
                    || senders.asList().stream().noneMatch(s -> sender.contains(s.getAsString().toLowerCase()))) {
                continue;
            }
            JsonObject actions = rule.getAsJsonObject("actions");
            if (actions.has("moveToFolder")) {
                message.addProperty("parentFolderId", folderId(box, actions.get("moveToFolder").getAsString()));
            }
            if (actions.has("stopProcessingRules") && actions.get("stopProcessingRules").getAsBoolean()) {
                break;
            }
        }
        return message;
    }

    @Override
    public synchronized Http.Reply handle(Http.Request request) {
        String account = signIn.accountOf(request.bearer());
        if (account == null) {
            throw failure(401, "InvalidAuthenticationToken", "Access token is empty or not valid.");
        }
        Matcher user = Pattern.compile("/v1\\.0/(?:me|users/([^/]+))/(.+)").matcher(request.path());
        if (!user.matches()) {
            throw failure(400, "BadRequest", "Unsupported path " + request.path());
        }
        // Only /me or /users/ followed by the signed-in address is served; any other user id,
        // including the account's object id that Graph also accepts, gets 403 here.
        if (user.group(1) != null && !user.group(1).equalsIgnoreCase(account)) {
            throw failure(403, "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
        }
        Mailbox box = mailbox(account);
        for (String route : ROUTES) {
            List<String> id = Http.fit(route, request.method() + " " + user.group(2));
            if (id == null) {
                continue;
            }
            return switch (route) {
                case "POST mailFolders" -> Http.Reply.json(201, createFolder(box, request.json()));
                case "DELETE mailFolders/*" -> {
                    String folderId = folderId(box, id.getFirst());
                    box.folders.remove(folderId);
                    box.messages.values().removeIf(m -> m.get("parentFolderId").getAsString().equals(folderId));
                    yield Http.Reply.empty(204);
                }
                case "POST mailFolders/*/messages" -> {
                    JsonObject draft = store(box, request.json(), folderId(box, id.getFirst()));
                    draft.addProperty("isDraft", true);
                    draft.addProperty("isRead", true);
                    yield Http.Reply.json(201, draft);
                }
                case "GET mailFolders/*/messages" -> Http.Reply.json(200, list(box, folderId(box, id.getFirst()), request));
                case "POST mailFolders/*/messageRules" -> {
                    if (!folderId(box, id.getFirst()).equals("inbox")) {
                        throw failure(400, "ErrorInvalidRequest", "Rules can only be created on the inbox.");
                    }
                    JsonObject rule = request.json();
                    rule.addProperty("id", "rule-" + ids.incrementAndGet());
                    box.rules.put(rule.get("id").getAsString(), rule);
                    yield Http.Reply.json(201, rule);
                }
                case "DELETE mailFolders/*/messageRules/*" -> {
                    found(box.rules.remove(id.get(1)));
                    yield Http.Reply.empty(204);
                }
                case "GET messages" -> Http.Reply.json(200, list(box, null, request));
                case "PATCH messages/*" -> {
                    JsonObject message = found(box.messages.get(id.getFirst()));
                    request.json().entrySet().forEach(field -> message.add(field.getKey(), field.getValue()));
                    yield Http.Reply.json(200, message);
                }
                case "DELETE messages/*" -> {
                    found(box.messages.remove(id.getFirst()));
                    box.attachments.remove(id.getFirst());
                    yield Http.Reply.empty(204);
                }
                case "POST messages/*/send" -> {
                    JsonObject message = found(box.messages.get(id.getFirst()));
                    if (!message.get("isDraft").getAsBoolean()) {
                        throw failure(400, "ErrorInvalidRequest", "Only a draft can be sent.");
                    }
                    message.addProperty("isDraft", false);
                    message.addProperty("parentFolderId", "sentitems");
                    message.add("from", Http.object("emailAddress", Map.of("address", account)));
                    message.addProperty("sentDateTime", Instant.now().toString());
                    yield Http.Reply.empty(202);
                }
                default -> {
                    found(box.messages.get(id.getFirst()));
                    yield Http.Reply.json(200, Http.object("value", box.attachments.getOrDefault(id.getFirst(), new JsonArray())));
                }
            };
        }
        throw failure(400, "BadRequest", "Unsupported path " + request.path());
    }

    private JsonObject createFolder(Mailbox box, JsonObject folder) {
        String name = folder.get("displayName").getAsString();
        if (box.folders.values().stream().anyMatch(f -> f.get("displayName").getAsString().equalsIgnoreCase(name))) {
            throw failure(409, "ErrorFolderExists", "A folder with the specified name already exists.");
        }
        folder.addProperty("id", "folder-" + ids.incrementAndGet());
        box.folders.put(folder.get("id").getAsString(), folder);
        return folder;
    }

    /** Keeps a new message in a folder; its file attachments are kept apart, as Graph lists them. */
    private JsonObject store(Mailbox box, JsonObject message, String folderId) {
        String id = "message-" + ids.incrementAndGet();
        message.addProperty("id", id);
        message.addProperty("parentFolderId", folderId);
        if (!message.has("conversationId")) {
            message.addProperty("conversationId", "conversation-" + ids.incrementAndGet());
        }
        String content = at(message, "body/content");
        String text = at(message, "body/contentType").equalsIgnoreCase("html") ? content.replaceAll("<[^>]*>", " ") : content;
        text = text.replaceAll("\\s+", " ").strip();
        message.addProperty("bodyPreview", text.substring(0, Math.min(255, text.length())));
        JsonElement attachments = message.remove("attachments");
        message.addProperty("hasAttachments", attachments != null && !attachments.getAsJsonArray().isEmpty());
        if (attachments != null) {
            for (JsonElement attachment : attachments.getAsJsonArray()) {
                JsonObject file = attachment.getAsJsonObject();
                file.addProperty("id", "attachment-" + ids.incrementAndGet());
                file.addProperty("size", Base64.getDecoder().decode(file.get("contentBytes").getAsString()).length);
            }
            box.attachments.put(id, attachments.getAsJsonArray());
        }
        box.messages.put(id, message);
        return message;
    }

    /**
     * A message list, newest first: $filter clauses joined by "and", then a page of $top (10)
     * after $skip with a next page link, then $select.
     */
    private static JsonObject list(Mailbox box, String folderId, Http.Request request) {
        String filter = request.param("$filter");
        String select = request.param("$select");
        // $orderby, $search and $count are never read, so lists always come newest-stored first,
        // while Graph honours those options.
        int top = request.param("$top") == null ? 10 : Integer.parseInt(request.param("$top"));
        int skip = request.param("$skip") == null ? 0 : Integer.parseInt(request.param("$skip"));
        List<JsonObject> found = box.messages.values().stream().toList().reversed().stream()
                .filter(m -> folderId == null || m.get("parentFolderId").getAsString().equals(folderId))
                .filter(m -> filter == null || matches(filter, m))
                .toList();
        JsonArray value = new JsonArray();
        found.stream().skip(skip).limit(top)
                .forEach(m -> {
                    JsonObject selected = select == null ? m : Http.object("id", m.get("id"));
                    if (select != null) {
                        for (String field : select.split(",")) {
                            if (m.has(field)) {
                                selected.add(field, m.get(field));
                            }
                        }
                    }
                    value.add(selected);
                });
        JsonObject answer = Http.object("value", value);
        if (skip + top < found.size()) {
            Map<String, List<String>> next = new LinkedHashMap<>(request.query());
            next.put("$skip", List.of(String.valueOf(skip + top)));
            answer.addProperty("@odata.nextLink", "https://graph.microsoft.com" + request.path() + "?" + next.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue().getFirst(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")));
        }
        return answer;
    }

    /** An OData filter of "field eq 'text'" or "field eq true|false" clauses joined by "and". */
    private static boolean matches(String filter, JsonObject message) {
        // Only eq comparisons joined by "and" are understood; or, ne, ge, contains() and other
        // filters that Graph supports fail here with 400 BadRequest.
        for (String clause : filter.split("(?i) and ")) {
            Matcher matcher = CLAUSE.matcher(clause);
            if (!matcher.matches()) {
                throw failure(400, "BadRequest", "Invalid filter clause: " + clause);
            }
            String expected = matcher.group(2) != null ? matcher.group(2).replace("''", "'") : matcher.group(3);
            if (!at(message, matcher.group(1)).equals(expected)) {
                return false;
            }
        }
        return true;
    }

    /** The text at a path such as "from/emailAddress/address", or "" where there is none. */
    private static String at(JsonObject object, String path) {
        JsonElement value = object;
        for (String name : path.split("/")) {
            if (!value.isJsonObject() || !value.getAsJsonObject().has(name)) {
                return "";
            }
            value = value.getAsJsonObject().get(name);
        }
        return value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static String folderId(Mailbox box, String idOrWellKnownName) {
        String id = WELL_KNOWN_FOLDERS.containsKey(idOrWellKnownName.toLowerCase()) ? idOrWellKnownName.toLowerCase() : idOrWellKnownName;
        found(box.folders.get(id));
        return id;
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw failure(404, "ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return value;
    }

    private static Http.Failure failure(int status, String code, String message) {
        return new Http.Failure(status, Http.object("error", Http.object("code", code, "message", message)));
    }
}
