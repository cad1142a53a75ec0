/*
 * Answers, without token authentication, whether a nonce given out by Me is still held by some
 * user of an Olvid realm. The body must be a JSON object with the nonce field. A match returns
 * success, and no match returns identityWasRevoked. Metrics use the revocation-test counter with a
 * "success" or "error" label plus a reason, and without the realm id.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Constants;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * Tells whether a user of the realm still holds the nonce that "me" gave out. A revocation removes
 * the nonce, or the whole user. No token is needed.
 */
public class RevocationTest extends AbstractEntryPoint {
    public RevocationTest(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        RealmModel realm = session.getContext().getRealm();
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_REVOCATION_TEST, "error", PrometheusExporter.ERROR_LABEL_BAD_REALM_TYPE);
            return badRealmType();
        }
        String nonce;
        try {
            Map<String, String> request = objectMapper.readValue(postData, new TypeReference<>(){});
            nonce = request.get(Constants.REVOCATION_TEST_PARAMETER_NONCE);
        } catch (Exception e) {
            // A parse error is turned into a null nonce, so it takes the same invalidRequest path
            // as a missing field, and no stack trace is printed.
            nonce = null;
        }
        if (nonce == null) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_REVOCATION_TEST, "error", PrometheusExporter.ERROR_LABEL_INVALID_REQUEST);
            return invalidRequest();
        }
        // One user holding the exact attribute value is enough, and findAny stops at the first
        // match.
        if (session.users().searchForUserByUserAttributeStream(realm, Constants.USER_ATTRIBUTE_OLVID_NONCE, nonce).findAny().isPresent()) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_REVOCATION_TEST, "success", "");
            return success();
        }
        PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_REVOCATION_TEST, "error", PrometheusExporter.ERROR_LABEL_IDENTITY_WAS_REVOKED);
        return identityWasRevoked();
    }
}
