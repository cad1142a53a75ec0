/*
 * Answers two queries from a browser page without any credential check beforehand: whether the
 * request carries a Keycloak identity cookie for the current realm, and signing that user out. The
 * body is read as Configuration.QueryJson, and its q field is compared with the constants in this
 * class's QueryJson. processIsAuth returns the signed-in user's realm id, username and email, and
 * logs the first sighting of each user session to the console log. If nobody is signed in on the
 * master realm, it instead returns the id of the first realm flagged as admin. processSignOut
 * removes the user's sessions and reports whether it did.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;

import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.services.managers.AuthenticationManager;

public class AuthenticationDiscovery extends AbstractEntryPoint {
    // user session note set once the session's authentication was logged
    private static final String AUTHENTICATION_LOGGED_NOTE = "olvid-authentication-logged";

    public AuthenticationDiscovery(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    @Override
    protected Response handler(byte[] postData) {
        try {
            // A body that does not parse throws here and ends in the HTML 500 below.
            Configuration.QueryJson query = objectMapper.readValue(postData, Configuration.QueryJson.class);
            switch (query.q) {
                case QueryJson.AUTH_VERIFICATION -> {
                    return processIsAuth();
                }
                case QueryJson.SIGN_OUT -> {
                    return processSignOut();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both for a q other than 1 or 2 and after any exception; this reply has no JSON
        // error body, unlike the ones built by AbstractEntryPoint.
        return Response.serverError().type(MediaType.TEXT_HTML).build();
    }

    private Response processIsAuth() {
        // Fields left null are dropped by the shared mapper, so a caller with no session on a
        // non-master realm gets {}.
        Authentication authentication = new Authentication();
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        if (authResult != null) {
            authentication.realm = session.getContext().getRealm().getId();
            authentication.username = authResult.getUser().getUsername();
            authentication.email = authResult.getUser().getEmail();
            try {
                // A failure while reading or writing the note, or while logging, only prints a
                // trace; the signed-in reply is still sent.
                UserSessionModel userSession = authResult.getSession();
                // The authentication is logged only the first time a session is seen. The note
                // lives as long as the user session.
                if (userSession.getNote(AUTHENTICATION_LOGGED_NOTE) == null) {
                    userSession.setNote(AUTHENTICATION_LOGGED_NOTE, "true");
                    OlvidConsoleLogsDao.logUserEvent(em, session, authentication.username, "authentication", "Realm: " + authentication.realm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("master".equals(session.getContext().getRealm().getName())) {
            // A realm qualifies when its "admin" setting is true and it is not named "master"; a
            // realm with no such setting counts as false.
            Predicate<RealmModel> predicate = realmModel -> OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "admin", false) && !"master".equals(realmModel.getName());

            // Only the first qualifying realm is used, in the order the realm stream yields them.
            RealmModel[] filteredArray = session.realms().getRealmsStream().filter(predicate).toArray(RealmModel[]::new);
            if (filteredArray.length != 0) {
                RealmModel adminRealm = filteredArray[0];
                if (adminRealm != null) {
                    authentication.realm = adminRealm.getId();
                }
            } else {
                System.out.println("No admin realm");
            }
        } else {
            System.out.println("User not signed in: neither on master nor on an admin realm");
        }
        try {
            // The status is 200 whether or not anyone is signed in; the caller tells the cases
            // apart by which fields are present.
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(authentication)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            return Response.serverError().type(MediaType.TEXT_HTML).build();
        }
    }

    private Response processSignOut() {
        // Stays false when the request has no identity cookie session, so the reply is the JSON
        // value false.
        boolean remove = false;
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        if (authResult != null) {
            remove = true;
            // Removes every session of this user in the realm, not only the one behind the cookie.
            session.sessions().removeUserSessions(session.getContext().getRealm(), authResult.getUser());
        }
        try {
            // The body is the bare JSON boolean true or false.
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(remove)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            return Response.serverError().type(MediaType.TEXT_HTML).build();
        }
    }

    /**
     * Holds only the query codes; the request itself is read into Configuration.QueryJson, whose q
     * is compared with these values.
     */
    public static class QueryJson {
        public static final int AUTH_VERIFICATION = 1;
        public static final int SIGN_OUT = 2;
    }

    /**
     * Written as the processIsAuth reply; the shared mapper drops null fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    final static class Authentication {
        public String realm;
        public String username;
        public String email;
    }
}
