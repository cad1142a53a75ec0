/*
 * Registers the REST resource with Keycloak under the id "olvid-rest" and, for each Keycloak
 * session, builds a RestProvider bound to that session's JPA entity manager. The lifecycle hooks
 * only print to standard output, and the factory keeps no state of its own.
 */
package io.olvid.keycloak.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.keycloak.Config;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ServerInfoAwareProviderFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class RestProviderFactory implements RealmResourceProviderFactory, ServerInfoAwareProviderFactory {
    /**
     * Used both as the provider id that Keycloak mounts under each realm's path and as the key in
     * the operational info.
     */
    public static final String ID = "olvid-rest";

    public RestProviderFactory() {
    }

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        // The entity manager comes from the session's JpaConnectionProvider, so every entry point
        // of the request works through that provider's persistence context.
        EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
        return new RestProvider(session, em);
    }

    @Override
    public void init(Config.Scope config) {
        System.out.println("Init RestProviderFactory, config: ");
        System.out.println(config);
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
        System.out.println("RestProviderFactory post init");
    }

    @Override
    public void close() {
        System.out.println("RestProviderFactory close");
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Map<String, String> getOperationalInfo() {
        // A single entry marks the provider as loaded in Keycloak's server info.
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put(ID, "loaded");
        return ret;
    }

}
