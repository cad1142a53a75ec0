/*
 * Stores named string settings per realm as OlvidConfiguration rows, one row per realm and name.
 * Reads look the row up through a named query and return its value, or null or a caller default
 * when it is absent; booleans are kept in text form and parsed back on read. Writes run in their
 * own transaction on the given EntityManager and insert, update or delete the row. Because
 * setConfiguration begins that transaction itself, the EntityManager must not already have an
 * active transaction when it is called.
 */
package io.olvid.keycloak.jpa;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.keycloak.models.utils.KeycloakModelUtils;

public class OlvidConfigurationDao {
    /**
     * Values of the name column; each key is looked up together with a realm id, so the same key
     * holds separate values per realm.
     */
    public static final String CONFIG_SERVER_URL = "serverUrl";
    public static final String CONFIG_SERVER_KEYCLOAK_API_KEY = "serverKeycloakApiKey";
    public static final String CONFIG_REVOCATION_ALLOWED = "revocationAllowed";
    public static final String CONFIG_ADMIN_REALM = "admin";
    public static final String CONFIG_OLVID_USER_REALM = "olvid";

    public static final String CONFIG_CLIENT = "authClient";
    public static final String CONFIG_KEYCLOAK_URL = "keycloakUrl";
    public static final String CONFIG_KEY_ID = "keyChoosen";
    public static final String CONFIG_KEYCLOAK_PUSH_TOPIC = "keycloakPushTopic";
    public static final String CONFIG_ENABLE_PROMETHEUS_METRICS = "enablePrometheusMetrics";

    public static String getStringConfiguration(EntityManager em, String realmId, String name) {
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            return oc.getValue();
        }
        return null;
    }

    /**
     * A missing row yields defaultValue. A stored value is parsed case-insensitively, so "TRUE"
     * gives true, while "yes" gives false.
     */
    public static boolean getBooleanConfiguration(EntityManager em, String realmId, String name, boolean defaultValue) {
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            return Boolean.parseBoolean(oc.getValue());
        }
        return defaultValue;
    }

    public static void setConfiguration(EntityManager em, String realmId, String name, String value) {
        em.getTransaction().begin();
        OlvidConfiguration oc = getOlvidConfiguration(em, realmId, name);
        if (oc != null) {
            // A null value deletes the setting, so setConfiguration(em, r, "serverUrl", null)
            // clears it. A null value for a missing row writes nothing.
            if (value == null) {
                em.remove(oc);
            } else {
                oc.setValue(value);
                em.merge(oc);
            }
        } else {
            if (value != null) {
                oc = new OlvidConfiguration();
                oc.setId(KeycloakModelUtils.generateId());
                oc.setRealmId(realmId);
                oc.setName(name);
                oc.setValue(value);
                em.persist(oc);
            }
        }
        em.flush();
        em.getTransaction().commit();
    }

    public static void setConfiguration(EntityManager em, String realmId, String name, boolean value) {
        setConfiguration(em, realmId, name, Boolean.toString(value));
    }

    private static OlvidConfiguration getOlvidConfiguration(EntityManager em, String realmId, String name) {
        TypedQuery<OlvidConfiguration> q = em.createNamedQuery("OlvidConfiguration.getConfiguration", OlvidConfiguration.class);
        q.setParameter("realmId", realmId);
        q.setParameter("name", name);
        try {
            // Expects at most one row per realm and name. No row maps to null, while duplicate
            // rows make getSingleResult throw NonUniqueResultException.
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
}
