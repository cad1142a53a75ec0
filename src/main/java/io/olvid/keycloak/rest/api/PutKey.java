/*
 * Records the caller's Olvid identity on their Keycloak user, only in Olvid user realms. The body
 * must carry the identity as Base64 and may carry an override flag. An identity whose bytes match
 * any revocation of the realm is refused. A different identity from the one already stored is
 * refused unless override is true. On success the identity is stored and the user's search field
 * is refreshed.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidRevocation;
import io.olvid.keycloak.jpa.OlvidRevocationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Constants;
import io.olvid.keycloak.rest.Utils;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Stores the caller's Olvid identity. Replacing another identity takes "override": true, and a
 * revoked identity is refused.
 */
public class PutKey extends AbstractBearerTokenAuthenticationPoint {
    public static final String PROMETHEUS_ENTRYPOINT_LABEL = "putKey";

    public PutKey(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(AuthenticationManager.AuthResult authResult, byte[] postData) {
        RealmModel realm = session.getContext().getRealm();
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_BAD_REALM_TYPE);
            return badRealmType();
        }
        byte[] identity;
        boolean override;
        try {
            // A missing identity makes the decoder get null, and a non-string value makes the cast
            // fail. Bad Base64 also throws, and all of these end as invalidRequest.
            Map<String, Object> request = objectMapper.readValue(postData, new TypeReference<>(){});
            identity = Base64.getDecoder().decode((String) request.get(Constants.PUT_KEY_PARAMETER_IDENTITY));
            // Only a JSON boolean true enables override. The string "true", the number 1, or a
            // missing key all give false.
            override = Boolean.TRUE.equals(request.get("override"));
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_INVALID_REQUEST);
            return invalidRequest();
        }

        // The revocation check runs before the override check, so override cannot bring back a
        // revoked identity. It compares decoded bytes rather than the stored strings.
        for (OlvidRevocation revocation : OlvidRevocationDao.getOlvidRevocations(em, realm.getId())) {
            if (revocation.getOlvidId() != null && Arrays.equals(Base64.getDecoder().decode(revocation.getOlvidId()), identity)) {
                PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_IDENTITY_WAS_REVOKED);
                return identityWasRevoked();
            }
        }

        UserModel user = authResult.getUser();
        String currentIdentity = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IDENTITY);
        // Uploading the same identity again passes with or without override and simply stores it
        // again. Only a different identity without override is rejected.
        if (currentIdentity != null && !override && !Arrays.equals(Base64.getDecoder().decode(currentIdentity), identity)) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_IDENTITY_ALREADY_UPLOADED);
            return identityAlreadyUploaded();
        }

        // The decoded bytes are encoded again before storing, so the attribute holds the encoder's
        // standard Base64 form rather than the client's original text.
        Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IDENTITY, Base64.getEncoder().encodeToString(identity));
        Search.setSearchField(user);
        PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), "");
        return success();
    }

    @Override
    protected String getEntryPointPrometheusLabel() {
        return PROMETHEUS_ENTRYPOINT_LABEL;
    }
}
