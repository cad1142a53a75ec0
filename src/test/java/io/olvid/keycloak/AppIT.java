/*
 * Integration tests that drive a running Keycloak through KeycloakServer helpers. Each test
 * creates users with attributes, fetches their bearer tokens and calls app endpoints. It then
 * checks the JSON answers, the payloads of the returned JWS strings, the attributes stored on
 * users through the admin API, and the request log of the stub server. All tests share one server
 * and its realms, so users and revocations made by one test remain visible to later ones. Each
 * test therefore uses its own usernames and identities.
 */
package io.olvid.keycloak;

import static io.olvid.keycloak.KeycloakServer.JSON;
import static io.olvid.keycloak.KeycloakServer.app;
import static io.olvid.keycloak.KeycloakServer.createUser;
import static io.olvid.keycloak.KeycloakServer.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The app endpoints, called with a user's bearer token as the app calls them, in the olvid realms
 * "app" (RSA key, the stub's keycloakApiKey) and "ec" (EC key, a wrong keycloakApiKey).
 */
class AppIT {
    /**
     * Every test needs the server started before it runs. ConsoleIT makes the same call in its own
     * setup.
     */
    @BeforeAll
    static void start() throws Exception {
        KeycloakServer.start();
    }

    /**
     * Makes a valid Base64 identity from a seed, so the same seed always gives the same value and
     * different seeds give different values. For example, "mia" encodes the 15 bytes of "identity
     * of mia".
     */
    static String identity(String seed) {
        return Base64.getEncoder().encodeToString(("identity of " + seed).getBytes());
    }

    /**
     * Reads the middle segment of a compact JWS (header.payload.signature), base64url-decodes it
     * and parses it as JSON. The signature is not checked here; that is left to the verify
     * endpoint.
     */
    static JsonNode payload(String jws) throws Exception {
        return JSON.readTree(Base64.getUrlDecoder().decode(jws.split("\\.")[1]));
    }

    /**
     * Reads the whole log on every call. Lines written during earlier tests stay in it, so the
     * contains checks match no matter the order in which tests ran.
     */
    static String stubLog() throws Exception {
        return Files.readString(KeycloakServer.stubLog);
    }

    /**
     * path returns a missing node whose asInt is 0 when there is no "error" field. A success
     * response therefore fails any expected nonzero code, and the message shows the full response.
     */
    static void assertError(int code, JsonNode response) {
        assertEquals(code, response.path("error").asInt(), response.toString());
    }

    /**
     * Revokes through console query 11 as the master admin. ConsoleIT shows the two types: 0 keeps
     * the account but strips its identity, and 1 deletes the account.
     */
    static JsonNode revoke(String realm, String userId, int type) throws Exception {
        return KeycloakServer.master.console(Map.of("q", 11, "realmId", realm, "id", userId, "revocationType", type));
    }

    @Test
    void meGivesSignedDetailsAndTheStubsApiKeyAndPushTopic() throws Exception {
        createUser("app", "mia", "Mia", "Me", Map.of("olvid-identity", identity("mia"), "olvid-position", "CEO"));
        String token = token("app", "mia");
        JsonNode me = app("app", "me", token, Map.of());
        // The signed payload carries the user's details under hyphenated keys, mapped from the
        // olvid- attributes given at creation.
        JsonNode details = payload(me.get("signature").asText());
        assertEquals("Mia", details.get("first-name").asText());
        assertEquals("CEO", details.get("position").asText());
        assertEquals(identity("mia"), details.get("identity").asText());
        // The verify endpoint is called with no bearer token, so it accepts any caller and judges
        // only the signature it is sent.
        assertEquals("success", app("app", "verify", null, Map.of("signature", me.get("signature").asText())).path("status").asText());
        String apiKey = me.get("api-key").asText();
        String pushTopic = me.get("push-topics").get(0).asText();
        // The stub logs the JSON it answered with. These checks tie the returned api key and push
        // topic to values the stub actually handed out.
        assertTrue(stubLog().contains("{\"apiKey\":\"" + apiKey + "\"}"));
        assertTrue(stubLog().contains("{\"pushTopic\":\"" + pushTopic + "\"}"));
        assertTrue(me.get("server").asText().startsWith("http://127.0.0.1:"));
        assertTrue(me.get("revocation-allowed").asBoolean());
        assertEquals(147, me.get("min-build-versions").get("android").asInt());
        assertEquals(471, me.get("min-build-versions").get("ios").asInt());
        // The server's clock must be within one minute of the test's clock, which leaves room for
        // request time.
        assertTrue(Math.abs(me.get("current-timestamp").asLong() - System.currentTimeMillis()) < 60_000);

        // A second call, this time with a timestamp, must return the same api key, push topic and
        // nonce as the first. These values are kept per user across calls.
        JsonNode again = app("app", "me", token, Map.of("timestamp", System.currentTimeMillis()));
        assertEquals(apiKey, again.get("api-key").asText());
        assertEquals(pushTopic, again.get("push-topics").get(0).asText());
        assertEquals(me.get("nonce").asText(), again.get("nonce").asText());
    }

    @Test
    void meListsSignedRevocationsFromTheRequestsTimestampLessSixtyDays() throws Exception {
        // Rex holds an identity when revoked, so the revocation records it, and rex can be found
        // by it below.
        String id = createUser("app", "rex", "Rex", "Revoked", Map.of("olvid-identity", identity("rex")));
        revoke("app", id, 0);
        // Meg has no identity of her own but still receives the realm's signed revocations.
        createUser("app", "meg", "Meg", "Me", Map.of());
        String token = token("app", "meg");
        JsonNode signed = app("app", "me", token, Map.of()).get("signed-revocations");
        String signature = null;
        // The realm may hold revocations from other tests, so each entry is decoded and matched on
        // rex's identity.
        for (JsonNode r : signed) {
            if (payload(r.asText()).get("identity").asText().equals(identity("rex"))) {
                signature = r.asText();
            }
        }
        assertNotNull(signature, signed.toString());
        JsonNode revocation = payload(signature);
        assertEquals(0, revocation.get("type").asInt());
        long timestamp = revocation.get("timestamp").asLong();
        // Sixty days in milliseconds: 60 × 24 × 3600 × 1000 = 5,184,000,000. This is beyond int
        // range, hence the 60L that makes the product long.
        long sixtyDays = 60L * 24 * 3600 * 1000;
        // The window is inclusive. A request timestamp exactly sixty days after the revocation
        // still lists it, and one millisecond later it is gone. A revocation is listed when its
        // timestamp is at least the request timestamp minus sixty days.
        assertTrue(app("app", "me", token, Map.of("timestamp", timestamp + sixtyDays)).get("signed-revocations").toString().contains(signature));
        assertFalse(app("app", "me", token, Map.of("timestamp", timestamp + sixtyDays + 1)).get("signed-revocations").toString().contains(signature));
    }

    @Test
    void appEndpointsAnswerBadRealmTypeOutsideOlvidRealms() throws Exception {
        String token = token("plain", "pat");
        // Error 5 is returned for every app endpoint in the realm plain, including verify and
        // revocationTest, which need no token.
        assertError(5, app("plain", "me", token, Map.of()));
        assertError(5, app("plain", "putKey", token, Map.of("identity", identity("pat"))));
        assertError(5, app("plain", "search", token, Map.of("filter", "")));
        assertError(5, app("plain", "verify", null, Map.of("signature", "x")));
        assertError(5, app("plain", "revocationTest", null, Map.of("nonce", "x")));
    }

    @Test
    void meWithAWrongKeycloakApiKeyAnswersWithoutApiKey() throws Exception {
        createUser("ec", "eve", "Eve", "Ec", Map.of());
        JsonNode me = app("ec", "me", token("ec", "eve"), Map.of());
        assertFalse(me.has("api-key"), me.toString());
        assertEquals(0, me.get("push-topics").size());
        assertTrue(stubLog().contains("q=1 apiKeyToRevoke=null pushTopic=null -> {\"error\":3}"));
    }

    @Test
    void putKeyStoresTheIdentityAndRefusesAnotherWithoutOverride() throws Exception {
        String id = createUser("app", "pia", "Pia", "Put", Map.of());
        String token = token("app", "pia");
        // Storing the same identity twice succeeds both times. A different identity gets error 4
        // unless override is true. Text that is not Base64, or a missing identity, gets error 3.
        // After the override, the stored attribute holds the new identity.
        assertEquals("success", app("app", "putKey", token, Map.of("identity", identity("pia"))).path("status").asText());
        assertEquals("success", app("app", "putKey", token, Map.of("identity", identity("pia"))).path("status").asText());
        assertError(4, app("app", "putKey", token, Map.of("identity", identity("pia2"))));
        assertError(3, app("app", "putKey", token, Map.of("identity", "not base64!")));
        assertError(3, app("app", "putKey", token, Map.of()));
        assertEquals("success", app("app", "putKey", token, Map.of("identity", identity("pia2"), "override", true)).path("status").asText());
        assertEquals(identity("pia2"), KeycloakServer.user("app", id).get("attributes").get("olvid-identity").get(0).asText());
    }

    @Test
    void putKeyRefusesARevokedIdentity() throws Exception {
        // Type 1 removes rod, but his identity stays revoked. Another user trying to store it gets
        // error 6.
        String id = createUser("app", "rod", "Rod", "Revoked", Map.of("olvid-identity", identity("rod")));
        revoke("app", id, 1);
        createUser("app", "ray", "Ray", "Reuse", Map.of());
        assertError(6, app("app", "putKey", token("app", "ray"), Map.of("identity", identity("rod"))));
    }

    @Test
    void getKeyGivesTheUsersSignedDetails() throws Exception {
        String id = createUser("app", "gus", "Gus", "Get", Map.of("olvid-identity", identity("gus"), "olvid-company", "Acme"));
        String token = token("app", "gus");
        // Gus asks for his own id. The signed details include the id and company. A missing or
        // unknown user-id gets error 3.
        JsonNode response = app("app", "getKey", token, Map.of("user-id", id));
        JsonNode details = payload(response.get("signature").asText());
        assertEquals(id, details.get("id").asText());
        assertEquals("Acme", details.get("company").asText());
        assertEquals(identity("gus"), details.get("identity").asText());
        assertError(3, app("app", "getKey", token, Map.of()));
        assertError(3, app("app", "getKey", token, Map.of("user-id", "unknown")));
    }

    @Test
    void searchMatchesEveryWordAccentsAndCaseAside() throws Exception {
        // Every word of the filter must match, ignoring case and accents. "elodie DUPRE" matches
        // only Élodie Dupré: Éloïse fails "elodie" and Elodie Martin fails "dupre". "elodie" alone
        // matches both Élodies.
        String elodie = createUser("app", "elodie", "Élodie", "Dupré", Map.of("olvid-identity", identity("elodie")));
        createUser("app", "eloise", "Éloïse", "Dupré", Map.of());
        createUser("app", "elodie2", "Elodie", "Martin", Map.of("olvid-identity", identity("elodie2")));
        for (String user : new String[]{"elodie", "eloise", "elodie2"}) {
            app("app", "me", token("app", user), Map.of());
        }
        String token = token("app", "elodie");
        JsonNode response = app("app", "search", token, Map.of("filter", "elodie DUPRE"));
        assertEquals(1, response.get("count").asInt(), response.toString());
        assertEquals(elodie, response.get("results").get(0).get("id").asText());
        assertEquals("Élodie", response.get("results").get(0).get("first-name").asText());
        assertEquals(2, app("app", "search", token, Map.of("filter", "elodie")).get("count").asInt());
        // A single-space filter still returns results. The check uses >= because users from other
        // tests in the realm may also be counted.
        assertTrue(app("app", "search", token, Map.of("filter", " ")).get("count").asInt() >= 2);
    }

    @Test
    void verifyAcceptsOnlySignaturesOfTheRealmsChosenKey() throws Exception {
        createUser("ec", "eli", "Eli", "Ec", Map.of("olvid-identity", identity("eli")));
        // The realm ec uses an EC key, so its signatures go through the EC branch of
        // OlvidUserDetailsSignatureSignerContext, with header alg ES256.
        String signature = app("ec", "me", token("ec", "eli"), Map.of()).get("signature").asText();
        assertEquals("ES256", JSON.readTree(Base64.getUrlDecoder().decode(signature.split("\\.")[0])).get("alg").asText());
        assertEquals("success", app("ec", "verify", null, Map.of("signature", signature)).path("status").asText());
        // The same signature is rejected in the realm app, which signs with a different key. A new
        // payload under the original header and signature is rejected too, as is a missing
        // signature; all of these get error 3.
        assertError(3, app("app", "verify", null, Map.of("signature", signature)));
        String[] parts = signature.split("\\.");
        String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"first-name\":\"Mallory\"}".getBytes()) + "." + parts[2];
        assertError(3, app("ec", "verify", null, Map.of("signature", tampered)));
        assertError(3, app("ec", "verify", null, Map.of()));
    }

    @Test
    void revocationTestHoldsUntilTheUserIsRevoked() throws Exception {
        String id = createUser("app", "ron", "Ron", "Nonce", Map.of("olvid-identity", identity("ron")));
        // The nonce comes from the user's me call. revocationTest succeeds with it and gets error
        // 3 without it.
        JsonNode me = app("app", "me", token("app", "ron"), Map.of());
        String nonce = me.get("nonce").asText();
        assertEquals("success", app("app", "revocationTest", null, Map.of("nonce", nonce)).path("status").asText());
        assertError(3, app("app", "revocationTest", null, Map.of()));
        // Type 0 revocation keeps ron's account. The nonce then gets error 6, and the stub logs
        // query 2 revoking the api key and query 3 for the push topic. The identity and api-key
        // attributes are removed from the account that remains.
        revoke("app", id, 0);
        assertError(6, app("app", "revocationTest", null, Map.of("nonce", nonce)));
        String log = stubLog();
        assertTrue(log.contains("q=2 apiKeyToRevoke=" + me.get("api-key").asText() + " pushTopic=null -> {}"), log);
        assertTrue(log.contains("q=3 apiKeyToRevoke=null pushTopic=" + me.get("push-topics").get(0).asText() + " -> {}"), log);
        JsonNode attributes = KeycloakServer.user("app", id).get("attributes");
        assertNull(attributes.get("olvid-identity"));
        assertNull(attributes.get("olvid-api-key"));
    }
}
