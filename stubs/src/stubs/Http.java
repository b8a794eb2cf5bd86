/*
 * Stand-in plumbing: the request and answer types that the HTTP stand-ins in this folder share.
 * It carries no service logic of its own.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Http {
    static final Gson GSON = new Gson();

    private Http() {
    }

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    record Request(String method, String path, Map<String, List<String>> query, Headers headers, byte[] body) {
        String param(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.getFirst();
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            decode(new String(body, StandardCharsets.UTF_8)).forEach((name, values) -> form.put(name, values.getFirst()));
            return form;
        }

        String bearer() {
            String authorization = headers.getFirst("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        }
    }

    record Reply(int status, byte[] body) {
        static Reply json(int status, JsonElement json) {
            return new Reply(status, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status) {
            return new Reply(status, null);
        }
    }

    /** Thrown by a stand-in to answer with an error status and body. */
    static final class Failure extends RuntimeException {
        final Reply reply;

        Failure(int status, JsonElement body) {
            super(body.toString());
            this.reply = Reply.json(status, body);
        }
    }

    /** A JSON object of name and value pairs. */
    static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    /** The values standing for '*' where "METHOD path" fits the route, e.g. "GET threads/*"; else null. */
    static List<String> fit(String route, String request) {
        String[] expected = route.split("/"), actual = request.split("/");
        if (expected.length != actual.length) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            if (expected[i].equals("*")) {
                values.add(actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return values;
    }

    static Map<String, List<String>> decode(String encoded) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return values;
    }

    static void serve(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = (gzip ? new GZIPInputStream(in) : in).readAllBytes();
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    decode(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), body);
            reply = handler.handle(request);
        } catch (Failure failure) {
            reply = failure.reply;
        } catch (Exception e) {
            // A handler's unexpected exception becomes a 500 whose error object carries only code
            // and message, while Google's JSON APIs also put a status name such as INTERNAL in
            // that object.
            reply = Reply.json(500, object("error", object("code", 500, "message", String.valueOf(e))));
        }
        if (reply.body() == null) {
            exchange.sendResponseHeaders(reply.status(), -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
        exchange.close();
    }
}
