/*
 * Checks, without token authentication and only in Olvid user realms, whether a compact JWS from
 * the body was signed with the realm's chosen key. A valid signature gives success. A missing key
 * gives internalError. Any parse failure, missing field or mismatch gives invalidRequest. The
 * payload's content is never inspected.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Constants;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetailsSignatureVerifierContext;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

/**
 * Tells whether a signature was made with the realm's chosen key. No token is needed.
 */
public class Verify extends AbstractEntryPoint {
    public Verify(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        RealmModel realm = session.getContext().getRealm();
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_VERIFY, "error", PrometheusExporter.ERROR_LABEL_BAD_REALM_TYPE);
            return badRealmType();
        }
        // The key is loaded before the body is read, so a realm without a chosen key answers
        // internalError even to a malformed request.
        KeyWrapper key = Utils.getChosenKey(session, em, realm);
        if (key == null) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_VERIFY, "error", PrometheusExporter.ERROR_LABEL_INTERNAL_ERROR);
            return internalError();
        }
        try {
            Map<String, String> request = objectMapper.readValue(postData, new TypeReference<>(){});
            JWSInput jwsInput = new JWSInput(request.get(Constants.VERIFY_PARAMETER_SIGNATURE));
            // The encoded signature input is the "header.payload" text that was signed. Checking
            // its UTF-8 bytes against the decoded signature proves only who signed it, not what
            // the payload says or how old it is.
            if (new OlvidUserDetailsSignatureVerifierContext(key).verify(jwsInput.getEncodedSignatureInput().getBytes(StandardCharsets.UTF_8), jwsInput.getSignature())) {
                PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_VERIFY, "success", "");
                return success();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_VERIFY, "error", PrometheusExporter.ERROR_LABEL_INVALID_REQUEST);
        return invalidRequest();
    }
}
