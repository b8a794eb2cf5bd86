/*
 * Stand-in for an OAuth 2.0 sign-in service: Google's token endpoint, or Microsoft's identity
 * platform with the instance discovery that MSAL asks for first. It issues authorization codes
 * (good once), refresh tokens (good only with the client id they were issued to) and access
 * tokens, and answers errors as the real endpoints shape them. It is not the real service.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SignInStandIn implements Http.Handler {
    public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    /** One token grant that was answered: its type, the client, the account and the access token given. */
    public record Grant(String type, String clientId, String account, String accessToken) {
    }

    private record Issued(String clientId, String account, String redirectUri) {
    }

    public final List<Grant> grants = new CopyOnWriteArrayList<>();
    private final String issuer;
    private final Map<String, Issued> codes = new ConcurrentHashMap<>();
    private final Map<String, Issued> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> serviceAccounts = new ConcurrentHashMap<>();

    SignInStandIn(String issuer) {
        this.issuer = issuer;
    }

    /** The code that the consent screen hands to redirectUri when the account lets clientId in. */
    public String issueCode(String clientId, String redirectUri, String account) {
        String code = issuer + "-code-" + UUID.randomUUID();
        codes.put(code, new Issued(clientId, account, redirectUri));
        return code;
    }

    public String issueRefreshToken(String clientId, String account) {
        String token = issuer + "-refresh-" + UUID.randomUUID();
        addRefreshToken(token, clientId, account);
        return token;
    }

    void addRefreshToken(String token, String clientId, String account) {
        refreshTokens.put(token, new Issued(clientId, account, null));
    }

    /** Lets a service account sign JWT-bearer grants with the private key of this public key. */
    public void registerServiceAccount(String clientEmail, PublicKey key) {
        serviceAccounts.put(clientEmail, key);
    }

    /** The account an access token was issued for, or null for a token not issued here. */
    String accountOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    @Override
    public Http.Reply handle(Http.Request request) throws Exception {
        if (request.method().equals("GET") && request.path().endsWith("/discovery/instance")) {
            String host = "login.microsoftonline.com";
            return Http.Reply.json(200, Http.object(
                    "tenant_discovery_endpoint", "https://" + host + "/common/v2.0/.well-known/openid-configuration",
                    "api-version", "1.1",
                    "metadata", List.of(Map.of("preferred_network", host, "preferred_cache", host, "aliases", List.of(host)))));
        }
        if (request.method().equals("POST") && (request.path().equals("/token") || request.path().endsWith("/oauth2/v2.0/token"))) {
            return token(request.form());
        }
        throw new Http.Failure(404, Http.object("error", "not_found", "error_description", request.path()));
    }

    /**
     * The client_secret field is never read, while Google's and Microsoft's token endpoints refuse
     * a confidential client whose secret is missing or wrong.
     */
    private Http.Reply token(Map<String, String> form) throws Exception {
        String type = String.valueOf(form.get("grant_type"));
        Issued issued = switch (type) {
            case "authorization_code" -> {
                Issued code = codes.remove(String.valueOf(form.get("code")));
                yield code != null && Objects.equals(code.redirectUri(), form.get("redirect_uri")) ? code : null;
            }
            case "refresh_token" -> refreshTokens.get(String.valueOf(form.get("refresh_token")));
            case JWT_BEARER -> serviceAccountGrant(String.valueOf(form.get("assertion")));
            default -> throw error("unsupported_grant_type", type);
        };
        // A JWT names its client as its issuer; the other grants name it in client_id.
        if (issued == null || !type.equals(JWT_BEARER) && !issued.clientId().equals(form.get("client_id"))) {
            throw error("invalid_grant", "The code, token or assertion is unknown, used, or not for this client.");
        }
        String clientId = issued.clientId();
        String accessToken = issuer + "-access-" + UUID.randomUUID();
        accessTokens.put(accessToken, issued.account());
        grants.add(new Grant(type, clientId, issued.account(), accessToken));
        JsonObject answer = Http.object("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600);
        if (type.equals("authorization_code")) {
            answer.addProperty("refresh_token", issueRefreshToken(clientId, issued.account()));
        }
        return Http.Reply.json(200, answer);
    }

    /** A signed JWT whose issuer is a registered service account, acting as its subject if it names one. */
    private Issued serviceAccountGrant(String assertion) throws Exception {
        String[] parts = assertion.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        Base64.Decoder base64 = Base64.getUrlDecoder();
        // Only iss, sub and the signature are checked; the aud, exp and iat claims are ignored,
        // whereas Google's token endpoint refuses an assertion that is expired or meant for
        // another audience.
        JsonObject claims = JsonParser.parseString(new String(base64.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        String clientEmail = claims.get("iss").getAsString();
        PublicKey key = serviceAccounts.get(clientEmail);
        if (key == null) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(base64.decode(parts[2]))) {
            return null;
        }
        return new Issued(clientEmail, claims.has("sub") ? claims.get("sub").getAsString() : clientEmail, null);
    }

    private static Http.Failure error(String error, String description) {
        return new Http.Failure(400, Http.object("error", error, "error_description", description));
    }
}
