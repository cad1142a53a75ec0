/*
 * Registers a JPA entity provider factory with Keycloak. Each create call builds a new
 * ConfigurationJpaEntityProvider for the session, and init, postInit and close do nothing, so the
 * factory itself keeps no state between sessions.
 */
package io.olvid.keycloak.jpa;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Hands ConfigurationJpaEntityProvider to Keycloak, under the id the provider names as its
 * factory.
 */
public class ConfigurationJpaEntityProviderFactory implements JpaEntityProviderFactory {
    /**
     * getId returns this value, so Keycloak registers and finds this factory under exactly this
     * string.
     */
    public static final String ID = "olvid-configuration-entity-provider";

    @Override
    public JpaEntityProvider create(KeycloakSession session) {
        return new ConfigurationJpaEntityProvider();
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
