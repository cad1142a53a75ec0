/*
 * Base for endpoints reached from a browser, authenticated by Keycloak's identity cookie for the
 * realm of the current request. The flow matches the bearer-token base: check first, record an
 * "authenticationErrors" metric with the "cookie" value and deny on failure, otherwise call the
 * subclass's two-argument handler, and turn any exception into the internal-error JSON.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.prometheus.PrometheusExporter;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AuthenticationManager;

public abstract class AbstractCookieAuthenticationPoint extends AbstractEntryPoint {

    public AbstractCookieAuthenticationPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    public Response entryPoint(byte[] postData) {
        try {
            AuthenticationManager.AuthResult authResult = isUserLoggedIn(session);
            if (authResult == null) {
                // The last value, "cookie", tells these failures apart from bearer-token failures
                // in the shared metric.
                PrometheusExporter.getInstance().recordMetric("authenticationErrors", getEntryPointPrometheusLabel(), "cookie");
                return permissionDenied();
            }
            return handler(authResult, postData);
        } catch (Exception e) {
            System.out.println("Unexpected error occurred during AbstractCookieAuthenticationPoint handling: " + e.getMessage());
            e.printStackTrace();
            return internalError();
        }
    }

    protected abstract Response handler(AuthenticationManager.AuthResult authResult, byte[] postData);

    @Override
    protected Response handler(byte[] postData) {
        // Only the two-argument handler is used, because entryPoint here never calls this one.
        return null;
    }

    protected abstract String getEntryPointPrometheusLabel();

    private AuthenticationManager.AuthResult isUserLoggedIn(KeycloakSession session) {
        // Keycloak reads the identity cookie of the current request for this realm; the true flag
        // asks it to accept only an active user session.
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        if (authResult == null) {
            System.out.println("User is not logged in");
        }
        return authResult;
    }

}
