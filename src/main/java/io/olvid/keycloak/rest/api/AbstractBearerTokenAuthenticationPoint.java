/*
 * Base for endpoints that need a bearer access token. entryPoint authenticates the request's token
 * first; on failure it records an "authenticationErrors" metric under the subclass's label and
 * returns the permission-denied JSON, otherwise it passes the auth result and body to the
 * subclass's two-argument handler. Any exception from either step becomes the internal-error JSON.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.prometheus.PrometheusExporter;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

public abstract class AbstractBearerTokenAuthenticationPoint extends AbstractEntryPoint {

    public AbstractBearerTokenAuthenticationPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    public Response entryPoint(byte[] postData) {
        try {
            AuthenticationManager.AuthResult authResult = isUserLoggedIn(session);
            if (authResult == null) {
                // The "bearer_token" value separates these failures from the cookie-based
                // endpoints in the same metric.
                PrometheusExporter.getInstance().recordMetric("authenticationErrors", getEntryPointPrometheusLabel(), "bearer_token");
                return permissionDenied();
            }
            return handler(authResult, postData);
        } catch (Exception e) {
            System.out.println("Unexpected error occurred during AbstractBearerTokenAuthenticationPoint handling: " + e.getMessage());
            e.printStackTrace();
            return internalError();
        }
    }

    protected abstract String getEntryPointPrometheusLabel();

    protected abstract Response handler(AuthenticationManager.AuthResult authResult, byte[] postData);

    @Override
    protected Response handler(byte[] postData) {
        // Only the two-argument handler is used, because this class overrides entryPoint and never
        // calls this one.
        return null;
    }

    private AuthenticationManager.AuthResult isUserLoggedIn(KeycloakSession session) {
        // Keycloak's bearer authenticator checks the current request's access token and yields
        // null when there is no usable token.
        AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        if (authResult == null) {
            System.out.println("User is not logged in");
        }
        return authResult;
    }

}
