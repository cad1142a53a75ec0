/*
 * Common base for every endpoint. It holds the session, the entity manager and the shared JSON
 * mapper, routes each request through entryPoint into the subclass's handler, and builds the JSON
 * replies. Errors are sent with HTTP 200 and a body of the form {"error": code, "message": text},
 * so clients must read the body rather than the status. Only a failure to serialize that body
 * produces a bare HTTP 500.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.rest.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;

public abstract class AbstractEntryPoint  {
    protected final KeycloakSession session;
    protected final EntityManager em;
    protected final ObjectMapper objectMapper;

    public AbstractEntryPoint(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        this.session = session;
        this.em = em;
        this.objectMapper = objectMapper;
    }

    /**
     * Any exception from handler is turned into the internal-error body here instead of reaching
     * JAX-RS; the authentication bases override this method to check credentials first.
     */
    public Response entryPoint(byte[] postData) {
        try {
            return handler(postData);
        } catch (Exception e) {
            System.out.println("Unexpected error occurred during EntryPoint handling: " + e.getMessage());
            e.printStackTrace();
            return internalError();
        }
    }

    protected abstract Response handler(byte[] postData);

    protected Response success() {
        try {
            // The body is {"status":"success"}, and unlike the error replies it carries no CORS
            // header.
            return Response.ok(objectMapper.writeValueAsBytes(Collections.singletonMap("status", "success")), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    protected Response internalError() {
        return createErrorResponse(Constants.ERROR_CODE_INTERNAL_ERROR, "internal error");
    }

    protected Response permissionDenied() {
        return createErrorResponse(Constants.ERROR_CODE_PERMISSION_DENIED, "permission denied");
    }

    protected Response invalidRequest() {
        return createErrorResponse(Constants.ERROR_CODE_INVALID_REQUEST, "invalid request");
    }

    protected Response identityAlreadyUploaded() {
        return createErrorResponse(Constants.ERROR_CODE_IDENTITY_ALREADY_UPLOADED, "identity already uploaded, use override option");
    }

    protected Response badRealmType() {
        return createErrorResponse(Constants.ERROR_CODE_BAD_REALM_TYPE, "cannot access data for this realm");
    }

    protected Response identityWasRevoked() {
        return createErrorResponse(Constants.ERROR_CODE_IDENTITY_WAS_REVOKED, "Identity has been revoked");
    }

    /**
     * Example: permissionDenied yields status 200 with {"error":
     * Constants.ERROR_CODE_PERMISSION_DENIED, "message": "permission denied"}, plus
     * Access-Control-Allow-Origin set to "*".
     */
    private Response createErrorResponse(int errorCode, String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("error", errorCode);
        response.put("message", message);
        try {
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).header("Access-Control-Allow-Origin", "*").build();
        } catch (Exception e) {
            // If the map cannot be written, the client receives a 500 with no body instead of an
            // error code.
            return Response.serverError().build();
        }
    }
}
