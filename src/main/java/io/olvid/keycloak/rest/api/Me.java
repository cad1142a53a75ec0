/*
 * Serves the bearer-authenticated "me" call, only for realms flagged as Olvid user realms. After
 * checking the realm and parsing an optional body, it loads the realm's chosen signing key and
 * then builds one JSON map. An API key and a realm-wide push topic are requested from the server
 * only when none is stored yet, and are then kept on the user and in the realm configuration. A
 * random nonce is created once per user. Each exit records one Prometheus counter, labelled with
 * the realm and either an error or an empty success label.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidRevocation;
import io.olvid.keycloak.jpa.OlvidRevocationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Constants;
import io.olvid.keycloak.rest.OlvidServerApi;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetails;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetailsSignatureSignerContext;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Everything the app needs about its signed-in user: signed details, API key, server, push topics,
 * nonce and the realm's recent signed revocations.
 */
public class Me extends AbstractBearerTokenAuthenticationPoint {
    /**
     * Entry point label used for every metric this handler records.
     */
    public static final String PROMETHEUS_ENTRYPOINT_LABEL = "me";

    public Me(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(AuthenticationManager.AuthResult authResult, byte[] postData) {
        RealmModel realm = session.getContext().getRealm();
        // The flag defaults to false when it is missing, so realms that were never configured are
        // refused before the body is read.
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_BAD_REALM_TYPE);
            return badRealmType();
        }
        // The body is optional. Without a timestamp, every signed revocation is sent.
        Long timestamp = null;
        try {
            if (postData != null && postData.length != 0) {
                // A body that does not parse into a map of names to longs lands in the catch and
                // yields invalidRequest. Keys other than the revocation timestamp are ignored.
                Map<String, Long> request = objectMapper.readValue(postData, new TypeReference<>(){});
                timestamp = request.get(Constants.REVOCATION_TIMESTAMP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_INVALID_REQUEST);
            return invalidRequest();
        }

        // The key is checked before the main try, so a realm without a key fails before any API
        // key, push topic or nonce is created.
        KeyWrapper key = Utils.getChosenKey(session, em, realm);
        if (key == null) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_INTERNAL_ERROR);
            return internalError();
        }

        try {
            UserModel user = authResult.getUser();
            // Rebuilt on every call from the user's current names, position and company, so
            // searches follow profile edits after the user's next "me".
            Search.setSearchField(user);

            Map<String, Object> response = new HashMap<>();
            // The signed details include the current time, so the signature differs on every call.
            response.put(Constants.ME_RESPONSE_SIGNATURE, new OlvidUserDetails(user).getSignedDetails(new OlvidUserDetailsSignatureSignerContext(key), objectMapper));

            String apiKey = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_API_KEY);
            // An API key is requested only when the user has none. The null check below leaves the
            // key out of the response when none was obtained.
            if (apiKey == null) {
                apiKey = OlvidServerApi.requestNewApiKey(em, realm.getId(), objectMapper);
                Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_API_KEY, apiKey);
            }
            if (apiKey != null) {
                response.put(Constants.ME_RESPONSE_API_KEY, apiKey);
            }

            response.put(Constants.ME_RESPONSE_SERVER, OlvidConfigurationDao.getStringConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_SERVER_URL));
            response.put(Constants.ME_RESPONSE_REVOCATION_ALLOWED, OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_REVOCATION_ALLOWED, false));

            String pushTopic = OlvidConfigurationDao.getStringConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_KEYCLOAK_PUSH_TOPIC);
            // The push topic is a single value for the whole realm, shared by all its users. It is
            // requested once and then read from configuration.
            if (pushTopic == null) {
                pushTopic = OlvidServerApi.requestNewPushTopic(em, realm.getId(), objectMapper);
                OlvidConfigurationDao.setConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_KEYCLOAK_PUSH_TOPIC, pushTopic);
            }
            // The response always holds a list, which is empty when no topic could be obtained.
            List<String> pushTopics = new ArrayList<>();
            if (pushTopic != null) {
                pushTopics.add(pushTopic);
            }
            response.put(Constants.ME_RESPONSE_PUSH_TOPICS, pushTopics);

            String nonce = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_NONCE);
            if (nonce == null) {
                // 32 random bytes become a 44-character Base64 string. RevocationTest looks users
                // up by this attribute, so the value must stay stable across calls until it is
                // removed.
                byte[] nonceBytes = new byte[32];
                new SecureRandom().nextBytes(nonceBytes);
                nonce = Base64.getEncoder().encodeToString(nonceBytes);
                Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_NONCE, nonce);
            }
            response.put(Constants.ME_RESPONSE_NONCE, nonce);

            List<String> signedRevocations = new ArrayList<>();
            for (OlvidRevocation revocation : OlvidRevocationDao.getOlvidRevocations(em, realm.getId())) {
                // A revocation is kept when its timestamp is at least the client's timestamp minus
                // the delay constant. For example, if the delay were 60000 and the client sent
                // 1000000, a revocation at 950000 would be sent and one at 930000 would not. The
                // overlap resends revocations stored shortly before the client's timestamp.
                if (timestamp == null || revocation.getTimestamp() >= timestamp - Constants.ME_PARAMETER_TIMESTAMP_DELAY_MILLIS) {
                    signedRevocations.add(revocation.getKeycloakSignature());
                }
            }
            response.put(Constants.ME_RESPONSE_SIGNED_REVOCATIONS, signedRevocations);
            // The server's current time in epoch milliseconds.
            response.put(Constants.ME_RESPONSE_CURRENT_TIMESTAMP, System.currentTimeMillis());

            Map<String, Integer> minBuildVersions = new HashMap<>();
            minBuildVersions.put(Constants.ME_RESPONSE_MINIMUM_BUILD_VERSION_ANDROID_LABEL, Constants.MIN_BUILD_ANDROID);
            minBuildVersions.put(Constants.ME_RESPONSE_MINIMUM_BUILD_VERSION_IOS_LABEL, Constants.MIN_BUILD_IOS);
            response.put(Constants.ME_RESPONSE_MINIMUM_BUILD_VERSIONS, minBuildVersions);

            // An empty error label marks a successful call in the counter.
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), "");
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_INTERNAL_ERROR);
            return internalError();
        }
    }

    @Override
    protected String getEntryPointPrometheusLabel() {
        return PROMETHEUS_ENTRYPOINT_LABEL;
    }
}
