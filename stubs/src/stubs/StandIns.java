/*
 * Stand-in for Google's and Microsoft's servers, which the tests and the example cannot reach:
 * one HTTPS server on 127.0.0.1:443 that routes by Host header to the sign-in, Gmail and Graph
 * stand-ins, and the Secret Manager stand-in on 127.0.0.2:443. The JVM reaches them through
 * stubs/hosts and trusts them through the key store that stubs/make-keystore.sh made.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

public final class StandIns {
    public static final SignInStandIn GOOGLE_SIGN_IN = new SignInStandIn("google");
    public static final SignInStandIn MICROSOFT_SIGN_IN = new SignInStandIn("microsoft");
    public static final GmailStandIn GMAIL = new GmailStandIn(GOOGLE_SIGN_IN);
    public static final GraphStandIn GRAPH = new GraphStandIn(MICROSOFT_SIGN_IN);
    public static final SecretManagerStandIn SECRET_MANAGER = new SecretManagerStandIn();

    private static final char[] PASSWORD = "notasecret".toCharArray();
    private static HttpServer server;

    private StandIns() {
    }

    /** Starts every stand-in once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandIns.class.getResourceAsStream("/com/google/api/client/googleapis/google.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Secret Manager's own sign-in uses the authorized_user file that the test run names.
        String credentials = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
        if (credentials != null) {
            JsonObject user = JsonParser.parseString(Files.readString(Path.of(credentials))).getAsJsonObject();
            GOOGLE_SIGN_IN.addRefreshToken(user.get("refresh_token").getAsString(),
                    user.get("client_id").getAsString(), "secret-manager-reader");
        }

        Map<String, Http.Handler> hosts = Map.of(
                "oauth2.googleapis.com", GOOGLE_SIGN_IN,
                "gmail.googleapis.com", GMAIL,
                "login.microsoftonline.com", MICROSOFT_SIGN_IN,
                "graph.microsoft.com", GRAPH);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Http.serve(exchange, hosts.getOrDefault(host, request -> {
                throw new Http.Failure(404, Http.object("error", "unknown host " + host));
            }));
        });
        https.start();
        SECRET_MANAGER.start(keyManagers);
        server = https;
    }

    /** Stops the stand-ins, so that a program's JVM can end. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            SECRET_MANAGER.stop();
            server = null;
        }
    }
}
