/*
 * Keycloak factory for the theme selector registered under ID. Each create call builds a new
 * OlvidThemeSelectorProvider from the current session and that session's JPA entity manager. The
 * init, postInit and close lifecycle hooks do nothing, so the factory keeps no state of its own.
 */
package io.olvid.keycloak.theme;

import org.keycloak.Config;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.theme.ThemeSelectorProvider;
import org.keycloak.theme.ThemeSelectorProviderFactory;

/**
 * Keycloak uses this selector when started with --spi-theme-selector-provider=olvid-theme-selector.
 */
public class OlvidThemeSelectorProviderFactory implements ThemeSelectorProviderFactory {
    public static final String ID = "olvid-theme-selector";

    @Override
    public ThemeSelectorProvider create(KeycloakSession session) {
        // The entity manager is looked up from the session passed in, so each provider works
        // inside the persistence context of the request that created it.
        return new OlvidThemeSelectorProvider(session, session.getProvider(JpaConnectionProvider.class).getEntityManager());
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return ID;
    }
}
