/*
 * Bearer-token endpoint that returns signed details of a user in the current realm. The body is a
 * JSON object whose "user-id" names that user. The details are signed with the realm key chosen in
 * configuration, and the reply is {"signature": ...}. The auth result only controls access and
 * does not pick the user. Every outcome after authentication records one "application" metric with
 * this label, the realm id and a result: empty on success, otherwise "invalid_request" or
 * "internal_error".
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetails;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetailsSignatureSignerContext;

import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AuthenticationManager;

public class GetKey extends AbstractBearerTokenAuthenticationPoint {
    public static final String PROMETHEUS_ENTRYPOINT_LABEL = "getKey";

    public GetKey(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(AuthenticationManager.AuthResult authResult, byte[] postData) {
        // Stays null unless a non-empty id finds a user, and null leads to the invalid-request
        // reply.
        UserModel user = null;
        String userId;
        try {
            // A body that is not a JSON object fails here and is reported as an invalid request.
            Map<String, String> request = objectMapper.readValue(postData, new TypeReference<>(){});
            userId = request.get("user-id");
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric("application", PROMETHEUS_ENTRYPOINT_LABEL, session.getContext().getRealm().getId(), "invalid_request");
            return invalidRequest();
        }
        // Example: {"user-id":""} or a body with no "user-id" skips the lookup, so it gets the
        // same invalid-request reply as an id that matches no user.
        if (userId != null && userId.length() != 0) {
            user = session.users().getUserById(session.getContext().getRealm(), userId);
        }
        if (user == null) {
            PrometheusExporter.getInstance().recordMetric("application", PROMETHEUS_ENTRYPOINT_LABEL, session.getContext().getRealm().getId(), "invalid_request");
            return invalidRequest();
        }
        // Null means the configured key id matches no key of the realm. This is a server-side
        // problem, so it is reported as an internal error rather than an invalid request.
        KeyWrapper key = Utils.getChosenKey(session, em, session.getContext().getRealm());
        if (key == null) {
            PrometheusExporter.getInstance().recordMetric("application", PROMETHEUS_ENTRYPOINT_LABEL, session.getContext().getRealm().getId(), "internal_error");
            return internalError();
        }
        SignatureSignerContext signatureSignerContext = new OlvidUserDetailsSignatureSignerContext(key);

        try {
            // Any failure while signing or serializing is caught below and reported as an internal
            // error.
            String response = objectMapper.writeValueAsString(Collections.singletonMap("signature", new OlvidUserDetails(user).getSignedDetails(signatureSignerContext, objectMapper)));
            // An empty result value marks success in the metric.
            PrometheusExporter.getInstance().recordMetric("application", PROMETHEUS_ENTRYPOINT_LABEL, session.getContext().getRealm().getId(), "");
            return Response.ok(response, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric("application", PROMETHEUS_ENTRYPOINT_LABEL, session.getContext().getRealm().getId(), "internal_error");
            return internalError();
        }
    }

    @Override
    protected String getEntryPointPrometheusLabel() {
        return PROMETHEUS_ENTRYPOINT_LABEL;
    }
}
