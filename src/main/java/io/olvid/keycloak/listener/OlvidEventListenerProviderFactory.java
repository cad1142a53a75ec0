/*
 * Creates Keycloak event listener providers and reports operational info about them. init builds
 * one event list per factory, create hands that same list to every provider it makes, and
 * getOperationalInfo reports the list's current size, so init has to run before either of the
 * other two or they see a null list.
 */
package io.olvid.keycloak.listener;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.keycloak.Config;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ServerInfoAwareProviderFactory;

public class OlvidEventListenerProviderFactory implements EventListenerProviderFactory, ServerInfoAwareProviderFactory {
    public static final String ID = "olvid-event-listener";

    /**
     * Shared by all providers from this factory; null until init runs.
     */
    private List<Event> events;

    @Override
    public EventListenerProvider create(KeycloakSession keycloakSession) {
        return new OlvidEventListenerProvider(keycloakSession, events);
    }

    @Override
    public void init(Config.Scope config) {
        System.out.println("EventListenerProviderFactory: init");
        System.out.println(config);
        events = new LinkedList<>();
    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {
        System.out.println("EventListenerProviderFactory: post-init");
    }

    @Override
    public void close() {
        System.out.println("EventListenerProviderFactory: close");
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Map<String, String> getOperationalInfo() {
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("description", "Olvid event listener");
        ret.put("version", "1.0");
        ret.put("listSizeMax", "");
        // The size is turned into a string by concatenation, since every value in the map is a
        // string.
        ret.put("listSizeCurrent", events.size() + "");
        return ret;
    }
}
