/*
 * Integration tests for the console queries. Each sends a map whose numeric "q" picks the query.
 * Requests go through a Browser session: master for the master admin, or login(realm, user) for a
 * form sign-in. Tests check the JSON answers, the console logs read back with query 15, user state
 * through the admin REST API, and mail caught by a local GreenMail server. In the realm admins,
 * boss, ed and vi act as admin, editor and viewer. All tests share one server, so they count
 * relative to earlier state. Tests that change realm settings or the password policy set them back
 * afterwards.
 */
package io.olvid.keycloak;

import static io.olvid.keycloak.AppIT.identity;
import static io.olvid.keycloak.KeycloakServer.JSON;
import static io.olvid.keycloak.KeycloakServer.admin;
import static io.olvid.keycloak.KeycloakServer.app;
import static io.olvid.keycloak.KeycloakServer.createUser;
import static io.olvid.keycloak.KeycloakServer.login;
import static io.olvid.keycloak.KeycloakServer.master;
import static io.olvid.keycloak.KeycloakServer.token;
import static io.olvid.keycloak.KeycloakServer.user;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console queries, sent with the identity cookie of a user signed in through the login form.
 */
class ConsoleIT {
    @BeforeAll
    static void start() throws Exception {
        KeycloakServer.start();
    }

    /**
     * Query 15 returns all console logs between from and now, and only those of the given type are
     * kept. Each test takes from just before its action, so earlier entries are excluded.
     */
    static List<JsonNode> logs(String logType, long from) throws Exception {
        List<JsonNode> logs = new ArrayList<>();
        for (JsonNode log : master.console(Map.of("q", 15, "fromTimestamp", from, "toTimestamp", System.currentTimeMillis())).get("consoleLogs")) {
            if (log.get("logType").asText().equals(logType)) {
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * Asks query q for the realm corp. Only a "queryNotAllowed" key counts as a refusal, so an
     * empty answer or other errors still count as allowed. This isolates the role check from the
     * outcome of the query itself.
     */
    static boolean allowed(KeycloakServer.Browser browser, int q) throws Exception {
        JsonNode response = browser.console(Map.of("q", q, "realmId", "corp"));
        return response == null || !response.has("queryNotAllowed");
    }

    @Test
    void authenticationDiscoveryTellsWhoIsSignedInAndSignsOut() throws Exception {
        long from = System.currentTimeMillis();
        KeycloakServer.Browser boss = login("admins", "boss");
        JsonNode auth = boss.post("authenticationDiscovery", Map.of("q", 1));
        assertEquals("admins", auth.get("realm").asText());
        assertEquals("boss", auth.get("username").asText());
        assertEquals("boss@admins.test", auth.get("email").asText());
        // A second discovery call in the same session must not log a second authentication, so
        // exactly one entry is expected.
        boss.post("authenticationDiscovery", Map.of("q", 1));
        List<JsonNode> logs = logs("authentication", from);
        assertEquals(1, logs.size());
        assertEquals("Realm: admins", logs.get(0).get("parameter").asText());
        // An unauthenticated browser on the realm master gets only the realm name back.
        assertEquals("{\"realm\":\"admins\"}", new KeycloakServer.Browser("master").post("authenticationDiscovery", Map.of("q", 1)).toString());

        // Query 2 signs boss out. The second browser, signed in as the same user, loses its
        // session too: it gets no username, and its own sign-out returns false.
        KeycloakServer.Browser other = login("admins", "boss");
        assertTrue(boss.post("authenticationDiscovery", Map.of("q", 2)).asBoolean());
        assertFalse(other.post("authenticationDiscovery", Map.of("q", 1)).has("username"));
        assertFalse(other.post("authenticationDiscovery", Map.of("q", 2)).asBoolean());
    }

    @Test
    void getRealmsReadsBackTheSavedSettingsWithLinksAndKeys() throws Exception {
        JsonNode realms = master.console(Map.of("q", 3)).get("realmList");
        // The realm master is left out of the list.
        assertFalse(realms.toString().contains("\"name\":\"master\""));
        JsonNode app = realms.get("app");
        assertTrue(app.get("olvid").asBoolean() && app.get("revocationAllowed").asBoolean() && !app.get("admin").asBoolean());
        assertEquals("olvid-client", app.get("olvidClient").asText());
        // keyChoosen names an entry in the keyId map, and that entry's keyType tells RSA for the
        // realm app from EC for the realm ec.
        assertEquals("RSA", app.get("keyId").get(app.get("keyChoosen").asText()).get("keyType").asText());
        assertEquals("EC", realms.get("ec").get("keyId").get(realms.get("ec").get("keyChoosen").asText()).get("keyType").asText());
        assertTrue(realms.get("admins").get("admin").asBoolean());
        String link = app.get("clientsInfo").get("olvid-client").asText();
        assertTrue(link.startsWith("https://configuration.olvid.io/#"));
        // The configuration link's fragment is base64url JSON. It holds the client id and realm
        // URL under "keycloak", and the realm's olvidServerUrl under "server".
        JsonNode config = JSON.readTree(Base64.getUrlDecoder().decode(link.substring(link.indexOf('#') + 1)));
        assertEquals("olvid-client", config.get("keycloak").get("cid").asText());
        assertTrue(config.get("keycloak").get("server").asText().endsWith("/realms/app/"));
        assertEquals(app.get("olvidServerUrl").asText(), config.get("server").asText());
    }

    @Test
    void mainAttributesHideTheAdminRealmFromThoseWhoMayNotListAdmins() throws Exception {
        // Query 4: boss gets logs and settings access, and ed does not but still sees the realm
        // admins. Vi sees corp but not admins, so the admin realm is hidden from viewers.
        JsonNode boss = login("admins", "boss").console(Map.of("q", 4));
        assertTrue(boss.get("logsAndSettingsAccess").asBoolean());
        assertTrue(boss.get("realmMainAttributes").get("admins").get("admin").asBoolean());
        assertTrue(boss.get("realmMainAttributes").get("app").get("olvid").asBoolean());
        JsonNode editor = login("admins", "ed").console(Map.of("q", 4));
        assertFalse(editor.get("logsAndSettingsAccess").asBoolean());
        assertTrue(editor.get("realmMainAttributes").has("admins"));
        JsonNode viewer = login("admins", "vi").console(Map.of("q", 4));
        assertFalse(viewer.get("realmMainAttributes").has("admins"));
        assertTrue(viewer.get("realmMainAttributes").has("corp"));
    }

    @Test
    void saveRealmsRefusesInvalidSettingsAndLogsChanges() throws Exception {
        // Each invalid save is refused with a message: two admin realms, an olvid realm without a
        // key, or one without a client. The admin signed in from admins may not demote that realm
        // either. Query 3 then shows that none of these was stored.
        assertEquals("Cannot save two different admin realms", KeycloakServer.saveRealms(Map.of("admins", Map.of("admin", true), "plain", Map.of("admin", true)), false).get("errorMessage").asText());
        assertEquals("Cannot save without Key chosen", KeycloakServer.saveRealms(Map.of("plain", Map.of("olvid", true, "olvidClient", "olvid-client")), false).get("errorMessage").asText());
        assertEquals("Cannot save without Client chosen", KeycloakServer.saveRealms(Map.of("plain", Map.of("olvid", true, "keyChoosen", "k")), false).get("errorMessage").asText());
        JsonNode ownRealm = login("admins", "boss").console(Map.of("q", 6, "realmListSettings", Map.of("realmList", Map.of("admins", Map.of("admin", false)))));
        assertEquals("Cannot set the realm you are logged in to non admin", ownRealm.get("errorMessage").asText());
        JsonNode realms = master.console(Map.of("q", 3)).get("realmList");
        assertTrue(realms.get("admins").get("admin").asBoolean());
        assertFalse(realms.get("plain").get("olvid").asBoolean());

        long from = System.currentTimeMillis();
        assertTrue(KeycloakServer.saveRealms(Map.of("plain", Map.of("revocationAllowed", true)), false).get("realmList").get("plain").get("revocationAllowed").asBoolean());
        // A valid change is logged as setConfig, listing each changed field under the realm name.
        assertEquals("Realms modified:\n- 'plain' modified [\n    revocationAllowed: true\n  ]", logs("setConfig", from).get(0).get("parameter").asText());
        // Saves plain again with an empty settings map once the log has been checked.
        KeycloakServer.saveRealms(Map.of("plain", Map.of()), false);
    }

    @Test
    void setRoleAndListAdminUsers() throws Exception {
        createUser("admins", "rolly", "Rolly", "Role", Map.of());
        long from = System.currentTimeMillis();
        // Query 7 sets roles by username and returns the updated admin list. The change is logged
        // as setRole.
        JsonNode response = login("admins", "boss").console(Map.of("q", 7, "realmId", "admins", "roleList", Map.of("rolly", Map.of("role", "editor"))));
        assertEquals("editor", response.get("adminUsersList").get("rolly").get("role").asText());
        assertEquals("Changes roles of users:\nrolly given role editor;", logs("setRole", from).get(0).get("parameter").asText());
        // Query 8 lets ed read the admin list, with writeAllowed false for an editor. Asking it
        // for a realm that is not the admin realm gets error 5.
        JsonNode list = login("admins", "ed").console(Map.of("q", 8, "realmId", "admins"));
        assertFalse(list.get("writeAllowed").asBoolean());
        assertEquals("admin", list.get("adminUsersList").get("boss").get("role").asText());
        assertEquals("Vi", list.get("adminUsersList").get("vi").get("firstname").asText());
        assertEquals("editor", list.get("adminUsersList").get("rolly").get("role").asText());
        assertEquals(5, master.console(Map.of("q", 8, "realmId", "app")).path("error").asInt());
    }

    @Test
    void searchUsersWithFiltersLimitAndOffset() throws Exception {
        String ann = createUser("corp", "zann", "Zann", "Zlee", Map.of("olvid-identity", identity("zann"), "olvid-position", "CTO", "olvid-company", "Ops"));
        createUser("corp", "zanna", "Zanna", "Smith", Map.of("olvid-identity", identity("zanna")));
        createUser("corp", "zbob", "Zbob", "Zlee", Map.of());
        KeycloakServer.Browser viewer = login("admins", "vi");
        // Every filter must match. Only zann matches both "Zann" and "Zlee": zanna lacks Zlee and
        // zbob lacks Zann.
        JsonNode both = viewer.console(Map.of("q", 9, "realmId", "corp", "filters", List.of("Zann", "Zlee"), "limit", 10, "offset", 0));
        assertEquals(1, both.get("count").asInt());
        JsonNode user = both.get("userList").get(ann);
        assertEquals("Ops", user.get("company").asText());
        // The expected invitation bytes are a header byte 2 and a big-endian int giving the body
        // length. The body holds two entries, each a tag byte, an int length and the bytes: tag 0
        // for the decoded identity and tag 1 for the UTF-8 name. Each entry adds 5 bytes of
        // overhead, giving 10 + 16 + 19 = 45 here. The identity text "identity of zann" is 16
        // bytes, and "Zann Zlee (CTO@Ops)" is 19 bytes.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        byte[] identity = Base64.getDecoder().decode(identity("zann"));
        byte[] name = "Zann Zlee (CTO@Ops)".getBytes(StandardCharsets.UTF_8);
        out.writeByte(2);
        out.writeInt(10 + identity.length + name.length);
        out.writeByte(0);
        out.writeInt(identity.length);
        out.write(identity);
        out.writeByte(1);
        out.writeInt(name.length);
        out.write(name);
        String link = user.get("invitationLink").asText();
        assertTrue(link.startsWith("https://invitation.olvid.io/#"));
        assertArrayEquals(expected.toByteArray(), Base64.getUrlDecoder().decode(link.substring(link.indexOf('#') + 1)));

        // A blank filter matches everyone, so "Zlee" and " " match zann and zbob. The count is the
        // total number of matches, not the page size: with limit 1 and offset 1, one entry comes
        // back, and it differs from the one at offset 0.
        JsonNode page = viewer.console(Map.of("q", 9, "realmId", "corp", "filters", List.of("Zlee", " "), "limit", 1, "offset", 1));
        assertEquals(2, page.get("count").asInt());
        assertEquals(1, page.get("userList").size());
        JsonNode first = viewer.console(Map.of("q", 9, "realmId", "corp", "filters", List.of("Zlee"), "limit", 1, "offset", 0));
        assertFalse(first.get("userList").fieldNames().next().equals(page.get("userList").fieldNames().next()));
        // Searching the realm plain, which is not an olvid realm, gets error 5.
        assertEquals(5, viewer.console(Map.of("q", 9, "realmId", "plain", "filters", List.of(), "limit", 1, "offset", 0)).path("error").asInt());
    }

    @Test
    void dashboardCountsUsersWithAndWithoutIdentity() throws Exception {
        KeycloakServer.Browser viewer = login("admins", "vi");
        // Other tests also add users to corp, so the test compares against counts taken just
        // before. One new user has an identity and two do not.
        JsonNode before = viewer.console(Map.of("q", 10, "realmId", "corp")).get("dashboard");
        createUser("corp", "dash1", "Dash", "One", Map.of("olvid-identity", identity("dash1")));
        createUser("corp", "dash2", "Dash", "Two", Map.of());
        createUser("corp", "dash3", "Dash", "Three", Map.of());
        JsonNode after = viewer.console(Map.of("q", 10, "realmId", "corp")).get("dashboard");
        assertEquals(before.get("withOlvidId").asInt() + 1, after.get("withOlvidId").asInt());
        assertEquals(before.get("withoutOlvidId").asInt() + 2, after.get("withoutOlvidId").asInt());
        assertEquals(before.get("count").asInt() + 3, after.get("count").asInt());
        assertTrue(after.get("configLink").asText().startsWith("https://configuration.olvid.io/#"));
    }

    @Test
    void revokeDetachesOrRemovesUsersAndListsRevocationsAndLogs() throws Exception {
        long from = System.currentTimeMillis();
        String kept = createUser("corp", "kept", "Kept", "Account", Map.of("olvid-identity", identity("kept")));
        String gone = createUser("corp", "gone", "Gone", "Account", Map.of("olvid-identity", identity("gone")));
        // Kept calls me first so that an api key is stored on the account, which the revocation
        // must then clear.
        assertTrue(app("corp", "me", token("corp", "kept"), Map.of()).has("api-key"));
        KeycloakServer.Browser editor = login("admins", "ed");
        // Type 0 strips the identity, api key and nonce but keeps the account, while type 1
        // deletes the account. The revocation list returned after the second call must equal what
        // query 12 lists for the viewer.
        editor.console(Map.of("q", 11, "realmId", "corp", "id", kept, "revocationType", 0));
        JsonNode revocations = editor.console(Map.of("q", 11, "realmId", "corp", "id", gone, "revocationType", 1)).get("revocations");
        JsonNode attributes = user("corp", kept).path("attributes");
        assertNull(attributes.get("olvid-identity"));
        assertNull(attributes.get("olvid-api-key"));
        assertNull(attributes.get("olvid-nonce"));
        assertNull(user("corp", gone));

        JsonNode listed = login("admins", "vi").console(Map.of("q", 12, "realmId", "corp"));
        assertFalse(listed.get("writeAllowed").asBoolean());
        assertEquals(revocations, listed.get("revocations"));
        String text = revocations.toString();
        assertTrue(text.contains("\"username\":\"kept\"") && text.contains("\"username\":\"gone\""), text);
        // A revoked entry keeps the identity as olvidId, placed just before its timestamp.
        assertTrue(text.contains("\"olvidId\":\"" + identity("gone") + "\",\"timestamp\""));
        assertEquals("User's id revoked: kept", logs("IdRevocation", from).get(0).get("parameter").asText());
        assertEquals("User removed: gone", logs("removeUser", from).get(0).get("parameter").asText());
        // Logs name the admin who acted, here the editor ed.
        assertEquals("ed", logs("removeUser", from).get(0).get("adminUsername").asText());
        assertEquals(5, master.console(Map.of("q", 12, "realmId", "plain")).path("error").asInt());
    }

    @Test
    void deleteRevokedDataClearsThePersonalFieldsOfOneRevocation() throws Exception {
        String id = createUser("corp", "privy", "Privy", "Data", Map.of("olvid-identity", identity("privy"), "olvid-company", "Acme"));
        // Query 11 returns the whole revocation list, so the new entry is found by username.
        JsonNode revocations = master.console(Map.of("q", 11, "realmId", "corp", "id", id, "revocationType", 0)).get("revocations");
        JsonNode revocation = null;
        for (JsonNode r : revocations) {
            if ("privy".equals(r.path("username").asText())) {
                revocation = r;
            }
        }
        // Query 14 clears the personal fields of one revocation by id but keeps its
        // keycloakSignature. Every other entry still has its username, which gives the size minus
        // one.
        JsonNode after = login("admins", "ed").console(Map.of("q", 14, "realmId", "corp", "revocationId", revocation.get("id").asLong())).get("revocations");
        int withUsername = 0;
        for (JsonNode r : after) {
            if (r.get("id").equals(revocation.get("id"))) {
                assertNull(r.get("username"));
                assertNull(r.get("firstname"));
                assertNull(r.get("lastname"));
                assertNull(r.get("mail"));
                assertNull(r.get("company"));
                assertEquals(revocation.get("keycloakSignature"), r.get("keycloakSignature"));
            } else if (r.has("username")) {
                withUsername++;
            }
        }
        assertEquals(revocations.size() - 1, withUsername);
    }

    @Test
    void signOutUserEndsItsSessions() throws Exception {
        String id = createUser("corp", "sessy", "Sessy", "Sessions", Map.of());
        // The token request opens one session, so the sessions list goes from 1 to 0 after query
        // 13. An unknown id gives false.
        token("corp", "sessy");
        assertEquals(1, JSON.readTree(admin("GET", "/realms/corp/users/" + id + "/sessions", null).body()).size());
        assertTrue(login("admins", "ed").console(Map.of("q", 13, "realmId", "corp", "id", id)).asBoolean());
        assertEquals(0, JSON.readTree(admin("GET", "/realms/corp/users/" + id + "/sessions", null).body()).size());
        assertFalse(master.console(Map.of("q", 13, "realmId", "corp", "id", "unknown")).asBoolean());
    }

    @Test
    void createAdminsMailTheirPasswordAndRemoveAllButOneself() throws Exception {
        KeycloakServer.Browser boss = login("admins", "boss");
        // A strict password policy is set only for this creation. The generated 11-character
        // password must satisfy it, and the policy is then cleared again.
        admin("PUT", "/realms/admins", Map.of("passwordPolicy", "digits(3) and specialChars(2) and upperCase(2)"));
        JsonNode created = boss.console(Map.of("q", 16, "adminUser", Map.of("username", "neo", "firstname", "Neo", "lastname", "", "email", "neo@admins.test", "role", "viewer")));
        admin("PUT", "/realms/admins", Map.of("passwordPolicy", ""));
        // With no SMTP server configured, the mail fails, which is flagged by smtpError, but the
        // password is still returned. Signing in with it leads to a page asking for a new
        // password.
        assertTrue(created.get("smtpError").asBoolean());
        String password = created.get("password").asText();
        assertTrue(password.matches("(.*[0-9]){3}.*") && password.matches("(.*[A-Z]){2}.*") && password.matches("(.*[^A-Za-z0-9]){2}.*"), password);
        assertEquals(11, password.length());
        String page = login("admins", "neo", password).lastPage;
        assertTrue(page.contains("password-new"), page);
        // Creating a second admin with an existing username gets error 3.
        assertEquals(3, boss.console(Map.of("q", 16, "adminUser", Map.of("username", "neo", "firstname", "", "lastname", "", "email", "x@admins.test", "role", "viewer"))).path("error").asInt());
        admin("PUT", "/realms/admins", Map.of("passwordPolicy", "length(12)"));
        try {
            // No 11-character password can meet length(12), so creation must end with error 1. The
            // preemptive timeout stops the test after 60 seconds if the call never returns.
            assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> boss.console(Map.of("q", 16, "adminUser", Map.of("username", "tank", "firstname", "", "lastname", "", "email", "tank@admins.test", "role", "viewer")))).path("error").asInt());
        } finally {
            admin("PUT", "/realms/admins", Map.of("passwordPolicy", ""));
        }

        int port;
        // Binds port 0 to get a free port, then closes the socket so GreenMail can bind that port
        // itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            // The SMTP settings go on the realm master, and from this point the creation mail for
            // trin succeeds.
            admin("PUT", "/realms/master", Map.of("smtpServer", Map.of("host", "127.0.0.1", "port", "" + port, "from", "console@olvid.test")));
            assertFalse(boss.console(Map.of("q", 16, "adminUser", Map.of("username", "trin", "firstname", "Trin", "lastname", "Ity", "email", "trin@admins.test", "role", "editor"))).get("smtpError").asBoolean());
            // Query 18 mails a password to an existing admin. The first message received must go
            // to neo with the password, HTML-escaped because it has special characters, inside
            // strong tags in the first body part.
            assertTrue(boss.console(Map.of("q", 18, "username", "neo", "password", password)).asBoolean());
            assertTrue(greenMail.waitForIncomingEmail(10_000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("neo@admins.test", mail.getAllRecipients()[0].toString());
            assertTrue(((String) ((Multipart) mail.getContent()).getBodyPart(0).getContent()).contains("<strong>" + StringEscapeUtils.escapeHtml(password) + "</strong>"));
        } finally {
            greenMail.stop();
        }

        long from = System.currentTimeMillis();
        // Query 17 removes every listed admin except the one asking, so boss stays. Two
        // adminDeletion logs are written, one for each removed admin.
        JsonNode admins = boss.console(Map.of("q", 17, "adminIdList", List.of("neo", "trin", "boss"))).get("adminUsersList");
        assertFalse(admins.has("neo") || admins.has("trin"));
        assertTrue(admins.has("boss"));
        assertEquals(2, logs("adminDeletion", from).size());
    }

    @Test
    void roleRuleDecidesWhoMayQuery() throws Exception {
        // The master admin may list realms. In admins, an admin may also read logs, and an editor
        // may neither but may list admins and sign users out. A viewer may only read dashboards
        // and the like. A user without a role, or from a realm other than admins, gets nothing. An
        // unauthenticated browser gets error 2 rather than queryNotAllowed.
        assertTrue(allowed(master, 3));
        KeycloakServer.Browser boss = login("admins", "boss");
        assertTrue(allowed(boss, 3) && allowed(boss, 15));
        KeycloakServer.Browser editor = login("admins", "ed");
        assertFalse(allowed(editor, 3) || allowed(editor, 15));
        assertTrue(allowed(editor, 8) && allowed(editor, 13));
        KeycloakServer.Browser viewer = login("admins", "vi");
        assertFalse(allowed(viewer, 8) || allowed(viewer, 13));
        assertTrue(allowed(viewer, 10));
        assertFalse(allowed(login("admins", "nobody"), 4));
        assertFalse(allowed(login("plain", "pat"), 4));
        assertEquals(2, new KeycloakServer.Browser("admins").console(Map.of("q", 4)).path("error").asInt());
    }

    @Test
    void metricsAreServedOnlyWhileSwitchedOn() throws Exception {
        // The metrics path answers 404 while metrics are off.
        assertEquals(404, KeycloakServer.get("/realms/master/olvid-rest/olvidMetrics").statusCode());
        assertTrue(KeycloakServer.saveRealms(Map.of(), true).get("enablePrometheusMetrics").asBoolean());
        login("admins", "vi").console(Map.of("q", 10, "realmId", "corp"));
        // Metrics are then served under the realm app's path. The save that switched them on is
        // already counted as set_realms_config with empty labels, and the dashboard call as
        // get_olvid_realm_dashboard for corp.
        String metrics = KeycloakServer.get("/realms/app/olvid-rest/olvidMetrics").body();
        assertTrue(metrics.contains("olvid_configuration_calls_total{query=\"set_realms_config\",realmId=\"\",errorMessage=\"\",}"), metrics);
        assertTrue(metrics.contains("olvid_configuration_calls_total{query=\"get_olvid_realm_dashboard\",realmId=\"corp\",errorMessage=\"\",}"));
        // Turning metrics off brings back the 404.
        KeycloakServer.saveRealms(Map.of(), false);
        assertEquals(404, KeycloakServer.get("/realms/master/olvid-rest/olvidMetrics").statusCode());
    }
}
