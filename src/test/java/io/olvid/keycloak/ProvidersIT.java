/*
 * Runs against the server from KeycloakServer.start. It reads each provider's operationalInfo from
 * /admin/serverinfo, and it checks the theme path that each realm's pages reference.
 */
package io.olvid.keycloak;

import static io.olvid.keycloak.KeycloakServer.JSON;
import static io.olvid.keycloak.KeycloakServer.admin;
import static io.olvid.keycloak.KeycloakServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The providers Keycloak loads: the realm resource, the event listener and the theme selector.
 */
class ProvidersIT {
    @BeforeAll
    static void start() throws Exception {
        // A repeat call returns at once once the server is up.
        KeycloakServer.start();
    }

    private static JsonNode serverInfo(String spi, String provider) throws Exception {
        // The node path is providers.<spi>.providers.<provider>.operationalInfo of the serverinfo
        // JSON.
        return JSON.readTree(admin("GET", "/serverinfo", null).body()).get("providers").get(spi).get("providers").get(provider).get("operationalInfo");
    }

    @Test
    void restResourceAnswersPingAndIsListedAsLoaded() throws Exception {
        assertEquals("pong", get("/realms/master/olvid-rest/ping").body());
        assertEquals("loaded", serverInfo("realm-restapi-extension", "olvid-rest").get("olvid-rest").asText());
    }

    @Test
    void enabledEventListenerTakesTheRealmsUserEvents() throws Exception {
        // The PUT replaces the realm's listener list, so jboss-logging is listed again next to the
        // Olvid listener.
        admin("PUT", "/realms/plain/events/config", Map.of("eventsListeners", List.of("jboss-logging", "olvid-event-listener")));
        int before = serverInfo("eventsListener", "olvid-event-listener").get("listSizeCurrent").asInt();
        // A password grant for pat on plain produces the user event that should raise
        // listSizeCurrent.
        KeycloakServer.token("plain", "pat");
        assertTrue(serverInfo("eventsListener", "olvid-event-listener").get("listSizeCurrent").asInt() > before);
    }

    @Test
    void themeSelectorPicksTheThemeOfEachRealm() throws Exception {
        // Theme names show up in the resource paths of the rendered page; plain and master fall
        // back to the keycloak theme.
        assertTrue(loginPage("admins").contains("/login/olvid-admin/"));
        assertTrue(loginPage("app").contains("/login/olvid-users/"));
        assertTrue(loginPage("plain").contains("/login/keycloak/"));
        assertTrue(loginPage("master").contains("/login/keycloak/"));
        assertTrue(get("/admin/master/console/").body().contains("/admin/olvid-admin/"));
        assertTrue(get("/realms/admins/account/").body().contains("/account/olvid-admin/"));
    }

    private static String loginPage(String realm) throws Exception {
        // The shared client follows no redirects, so the body is the login page itself; the
        // redirect URI passes the client's "*" pattern.
        return get("/realms/" + realm + "/protocol/openid-connect/auth?response_type=code&client_id=olvid-client&redirect_uri=http%3A%2F%2F127.0.0.1%2Fcb").body();
    }
}
