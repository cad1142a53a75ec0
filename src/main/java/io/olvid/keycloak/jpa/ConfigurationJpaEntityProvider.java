/*
 * Registers the three JPA entity classes with Keycloak's JPA layer, points it at the Liquibase
 * changelog that creates their tables, and identifies itself by a factory id; close has nothing to
 * release.
 */
package io.olvid.keycloak.jpa;

import java.util.Arrays;
import java.util.List;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

public class ConfigurationJpaEntityProvider implements JpaEntityProvider {

    @Override
    public List<Class<?>> getEntities() {
        return Arrays.asList(
                OlvidConfiguration.class,
                OlvidRevocation.class,
                OlvidConsoleLogs.class
        );
    }

    @Override
    public String getChangelogLocation() {
        return "META-INF/olvid-configuration-changelog.xml";
    }

    @Override
    public String getFactoryId() {
        return "olvid-configuration-entity-provider";
    }

    @Override
    public void close() {

    }
}
