package io.olvid.keycloak.listener;

import java.util.List;

import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakSession;

/**
 * Adds every user event of the realms it is enabled on to the list shared by its factory.
 */
public class OlvidEventListenerProvider implements EventListenerProvider {
    private final KeycloakSession session;
    private final List<Event> events;

    public OlvidEventListenerProvider(KeycloakSession session, List<Event> events) {
        this.session = session;
        this.events = events;
    }

    @Override
    public void onEvent(Event event) {
        events.add(event);
    }

    @Override
    public void onEvent(AdminEvent event, boolean includeRepresentation) {

    }

    @Override
    public void close() {

    }
}
