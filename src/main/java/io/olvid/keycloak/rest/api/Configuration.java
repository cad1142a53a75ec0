/*
 * Serves an administration console's JSON requests for Keycloak realms. The inherited
 * cookie-authentication entry point passes each authenticated POST body to handler, which parses
 * it as a QueryJson, checks the caller's realm and "olvid-role" attribute in checkQueryIsAllowed,
 * and dispatches on the query code q to one process method. Those methods read and write per-realm
 * settings through OlvidConfigurationDao, list and change users through the Keycloak session and
 * JPQL over UserEntity, and record revocations and console log entries. Every path records a
 * Prometheus metric under the "configuration" label with an outcome string that is empty on
 * success. Most write queries end by calling the matching read method, so the client gets the
 * updated state in the same response.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidConsoleLogs;
import io.olvid.keycloak.jpa.OlvidConsoleLogsDao;
import io.olvid.keycloak.jpa.OlvidRevocation;
import io.olvid.keycloak.jpa.OlvidRevocationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.datatypes.Encoded;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetails;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetailsSignatureSignerContext;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.keycloak.credential.hash.PasswordHashProvider;
import org.keycloak.crypto.KeyStatus;
import org.keycloak.crypto.KeyType;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.email.DefaultEmailSenderProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.PasswordPolicy;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.policy.PasswordPolicyManagerProvider;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.urls.UrlType;

@SuppressWarnings("unused")
public class Configuration extends AbstractCookieAuthenticationPoint {
    /**
     * Returns the same constant that every recordMetric call in this class passes as its first
     * argument.
     */
    @Override
    protected String getEntryPointPrometheusLabel() {
        return Configuration.PROMETHEUS_ENTRYPOINT_LABEL;
    }

    /**
     * Hands the session, entity manager and mapper to the base class; the methods below read them
     * back as session, em and objectMapper.
     */
    public Configuration(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * Alphabet for generated admin passwords: 26 upper-case letters, 26 lower-case letters, 10
     * digits and 22 symbols, 84 characters in all. Each drawn character is therefore
     * ALLOWED_ADMIN_PASSWORD_CHARS[random.nextInt(84)].
     */
    private static char[] ALLOWED_ADMIN_PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789<>;:[]{}/@#$%&()*!-=+_".toCharArray();

    /**
     * Full settings of one realm as sent to and received from the console. processGetOneConfig
     * fills it from stored configuration and live Keycloak state, and processSetRealmsConfig reads
     * it back. name carries the realm id, not its display name. clientsInfo maps enabled client
     * ids to configuration links, and keyId maps the ids of active RSA or EC signing keys to their
     * type and algorithm. Both are outputs only and are not passed on when settings are saved.
     * Unknown JSON properties are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class RealmConfig {
        public boolean revocationAllowed;
        public boolean admin;
        public boolean olvid;
        public String name;
        public String olvidClient;
        public HashMap<String, String> clientsInfo;
        /**
         * The JSON property takes its name from this field, so renaming it changes what the
         * console must send. The stored configuration key is the separate literal "keyChoosen"
         * used in the methods below.
         */
        public String keyChoosen;
        public HashMap<String, KeyProperties> keyId;
        public String olvidServerUrl;
        public String keycloakApiKey;
        public String keycloakServerUrl;
    }

    /**
     * Reduced realm view for processGetRealmsMainAttributesQuery. It holds only the admin and
     * olvid flags and the realm id in name, with none of the client secrets, keys or URLs that
     * RealmConfig exposes.
     */
    static final class RealmMainConfig {
        public boolean admin;
        public boolean olvid;
        public String name;
    }

    /**
     * Type and algorithm of one signing key listed in RealmConfig.keyId, copied from the
     * KeyWrapper as Keycloak reports them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class KeyProperties {
        public String keyType;
        public String keyAlgorithm;
    }

    /**
     * One row of the filtered user search. firstname, lastname and username come from the
     * UserEntity. position, company, apiKey and olvidIdentity come from the attributes
     * "olvid-position", "olvid-company", "olvid-api-key" and "olvid-identity". invitationLink is
     * derived from the identity and the display name. Fields without a matching attribute stay
     * null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class OlvidUser{
        public String firstname;
        public String lastname;
        public String username;
        public String position;
        public String company;
        public String apiKey;
        public String olvidIdentity;
        public String invitationLink;
    }

    /**
     * Account in the admin realm, as listed by processGetAdminUsers, received by QUERY_ADD_ADMIN
     * and, keyed by username, by QUERY_SET_ROLE. role is the "olvid-role" attribute value, which
     * checkQueryIsAllowed reads as "admin", "editor", "viewer" or "none"; any other value grants
     * nothing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class AdminUser{
        public String firstname;
        public String lastname;
        public String email;
        public String username;
        public String role;
    }


    /**
     * Summary for one olvid-flagged realm. count is every user of the realm, withOlvidId is those
     * with an "olvid-identity" attribute, and withoutOlvidId is the difference. configLink is the
     * configuration link of the realm's selected client. The counts reach these int fields through
     * Integer.parseInt of the query results.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class Dashboard {
        public String configLink;
        public int withOlvidId;
        public int withoutOlvidId;
        public int count;
    }

    /**
     * Body of both QUERY_GET_REALMS and QUERY_SET_REALMS_CONFIG. realmList maps realm id to
     * settings, with master left out on read. enablePrometheusMetrics is one global flag, stored
     * under the realm key "master" rather than per realm.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class RealmListSettings {
        public HashMap<String, RealmConfig> realmList;
        public boolean enablePrometheusMetrics;
    }

    /**
     * Request body shared by all queries: q picks the action, and each other field is read only by
     * the action that needs it. Fields absent from the JSON keep Java defaults, so limit, offset
     * and both timestamps become 0 and object fields become null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class QueryJson
    {
        /**
         * These codes are matched both in handler's dispatch and in checkQueryIsAllowed, so a new
         * code must be added to both switches. A code missing from handler ends in a server error.
         * A code missing from the role check is denied to every role except admin, and
         * master-realm callers still pass.
         */
        public static final int QUERY_GET_REALMS = 3;
        public static final int QUERY_GET_REALMS_MAIN_ATTRIBUTES = 4;
        public static final int QUERY_SET_REALMS_CONFIG = 6;
        public static final int QUERY_SET_ROLE = 7;
        public static final int QUERY_GET_ADMINS = 8;
        public static final int QUERY_GET_USERS_FILTERED = 9;
        public static final int QUERY_GET_DASHBOARD = 10;
        public static final int QUERY_REVOKE_USER = 11;
        public static final int QUERY_GET_REVOCATION = 12;
        public static final int QUERY_SIGN_OUT_USER = 13;
        public static final int QUERY_DELETE_USER_REVOKED_DATA = 14;
        public static final int QUERY_GET_LOGS = 15;
        public static final int QUERY_ADD_ADMIN = 16;
        public static final int QUERY_REMOVE_ADMIN = 17;
        public static final int QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL = 18;


        /**
         * Defaults to 0 when absent, which no constant equals, so such a request passes only for
         * admin-role or master-realm callers and then ends in a server error.
         */
        public int q;
        public String realmId;
        public RealmListSettings realmListSettings;
        public HashMap<String, AdminUser> roleList;
        public List<String> filters;
        public int limit;
        public int offset;
        public String id;
        /**
         * Boxed so that a missing value arrives as null, which processRevokeUser rejects. Type 0
         * and type 1 each get their own console log event name, and other numbers are logged as an
         * unknown revocation.
         */
        public Integer revocationType;
        /**
         * Boxed so that a missing id is null, which makes processDeleteUserRevokedData skip the
         * deletion and only return the list.
         */
        public Long revocationId;
        public long fromTimestamp;
        public long toTimestamp;
        public AdminUser adminUser;
        public ArrayList<String> adminIdList;
        /**
         * Read only by QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL, which places the password into the
         * email body and does not store it.
         */
        public String password;
        public String username;
    }

    /**
     * Every recordMetric call here passes this label first, then the query code or an action name,
     * then the realm id or an empty string, and the outcome last.
     */
    public static final String PROMETHEUS_ENTRYPOINT_LABEL = "configuration";

    /**
     * Base selection for the paged user search. The LEFT JOIN on attributes lets
     * SELECT_QUERY_FILTER test attribute rows while still keeping users that have no attributes.
     * DISTINCT drops the repeated rows the join yields for users with several attributes. Filter
     * blocks and ORDER BY are appended after the realm condition.
     */
    public static final String SELECT_QUERY_ALL = " SELECT DISTINCT u FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " WHERE u.realmId = :realmId ";

    /**
     * Uses the same join and realm condition as SELECT_QUERY_ALL but counts distinct users. With
     * the same filter blocks appended, it gives the total number of matches regardless of limit
     * and offset; without filters it counts every user of the realm.
     */
    public static final String SELECT_QUERY_COUNT = " SELECT COUNT(DISTINCT u) FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " WHERE u.realmId = :realmId ";

    /**
     * Counts users of the realm that have at least one attribute row named 'olvid-identity',
     * whatever its value. The dashboard subtracts this count from the total to get the users
     * without one.
     */
    public static final String SELECT_QUERY_COUNT_OLVID_IDENTITY_USERS = " SELECT COUNT(DISTINCT u) FROM UserEntity u " +
            " LEFT JOIN u.attributes attr " +
            " WHERE attr.name = 'olvid-identity' " +
            " AND u.realmId = :realmId ";

    /**
     * Template for one search term. Each "?" becomes the same parameter name, so all five
     * placeholders share one bound value, and the term matches when the position or company
     * attribute, first name, last name or username contains it. Every non-blank term appends
     * another block joined by AND, so all terms must match. Example: terms "ann" and "dev" give
     * :s0 and :s1, bound to "%ann%" and "%dev%".
     */
    public static final String SELECT_QUERY_FILTER = " AND (( attr.name = 'olvid-position' AND attr.value LIKE :?)" +
            " OR ( attr.name = 'olvid-company' AND attr.value LIKE :?)" +
            " OR u.firstName LIKE :?" +
            " OR u.lastName LIKE :?" +
            " OR u.username LIKE :? ) ";


    /**
     * Parses the body, checks permission for the query code, then dispatches. A body that fails to
     * parse, an exception thrown by any process method, or a code with no case all end in a 500
     * text/html response, after any exception is printed.
     */
    @Override
    protected Response handler(AuthenticationManager.AuthResult authResult, byte[] postData) {
        try {
            QueryJson query = objectMapper.readValue(postData, QueryJson.class);
            // The role is the caller's "olvid-role" attribute and may be null; checkQueryIsAllowed
            // denies a null role unless the caller is in the master realm.
            boolean queryAllowed = checkQueryIsAllowed(query.q, authResult.getUser().getFirstAttribute("olvid-role"), authResult);
            if (!queryAllowed) {
                // A denied query still answers 200 with {"queryNotAllowed": true}, so the console
                // tells a denial from a failure by the body rather than by the status. The metric
                // carries an empty realm when realmId was not sent.
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, query.q, query.realmId == null ? "" : query.realmId, "access_denied");
                try {
                    HashMap<String, Boolean> response = new HashMap<>();
                    response.put("queryNotAllowed", true);
                    return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
                } catch (JsonProcessingException e) {
                    PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, query.q, query.realmId == null ? "" : query.realmId, "internal_error");
                    return internalError();
                }
            }

            System.out.println("Called \"" + PROMETHEUS_ENTRYPOINT_LABEL + "\", query " + query.q);

            switch (query.q){
                case QueryJson.QUERY_GET_REALMS: {
                    return processGetRealmsQuery();
                }
                case QueryJson.QUERY_GET_REALMS_MAIN_ATTRIBUTES: {
                    return processGetRealmsMainAttributesQuery();
                }
                case QueryJson.QUERY_SET_REALMS_CONFIG: {
                    return processSetRealmsConfig(authResult, query.realmListSettings);
                }
                case QueryJson.QUERY_SET_ROLE: {
                    return processSetRole(authResult, query.realmId, query.roleList);
                }
                case QueryJson.QUERY_GET_ADMINS: {
                    return processGetAdminUsers(query.realmId);
                }
                case QueryJson.QUERY_GET_USERS_FILTERED: {
                    return processGetOlvidUsersFiltered(query.realmId, query.filters, query.limit, query.offset);
                }
                case QueryJson.QUERY_GET_DASHBOARD: {
                    return processGetDashboard(query.realmId);
                }
                case QueryJson.QUERY_REVOKE_USER: {
                    return processRevokeUser(authResult, query.realmId, query.id, query.revocationType);
                }
                case QueryJson.QUERY_GET_REVOCATION: {
                    return processGetRevocation(query.realmId);
                }
                case QueryJson.QUERY_SIGN_OUT_USER: {
                    return processSignOutUser(query.realmId, query.id);
                }
                case QueryJson.QUERY_DELETE_USER_REVOKED_DATA: {
                    return processDeleteUserRevokedData(query.realmId, query.revocationId);
                }
                case QueryJson.QUERY_GET_LOGS: {
                    return processGetLogs(query.fromTimestamp, query.toTimestamp);
                }
                case QueryJson.QUERY_ADD_ADMIN: {
                    return processAddAdminUser(authResult, query.adminUser);
                }
                case QueryJson.QUERY_REMOVE_ADMIN: {
                    return processRemoveAdmins(authResult, query.adminIdList);
                }
                case QueryJson.QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL: {
                    return processSendAutomaticPasswordEmail(query.password, query.username);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when no case matched the code or when an exception was caught above.
        return Response.serverError().type(MediaType.TEXT_HTML).build();
    }

    // allow or deny query if not master realm
    private boolean checkQueryIsAllowed(int query, String role, AuthenticationManager.AuthResult authResult) {
        // Decisions are made in this order. Any caller authenticated in the realm named "master"
        // gets every query. Otherwise the caller's own realm must have its "admin" flag set, and
        // then the role decides. Example: an "editor" in an admin-flagged realm may call
        // QUERY_REVOKE_USER (11) but not QUERY_SET_ROLE (7), and the same editor in a realm
        // without the flag gets nothing. The master test uses the realm name, while the flag
        // lookup uses the realm id.
        String userRealmId = authResult.getSession().getRealm().getId();
        if ("master".equals(authResult.getSession().getRealm().getName())) {
            return true;
        }
        // With a default of false, a realm with no stored "admin" value counts as non-admin, so
        // its users get nothing until the flag is saved through QUERY_SET_REALMS_CONFIG.
        if (!OlvidConfigurationDao.getBooleanConfiguration(this.em, userRealmId, "admin", false)) {
            return false;
        }
        if (role == null) {
            return false;
        }
        // Role strings are compared exactly, case included. "admin" allows every query, while
        // "none" and any unknown value allow none.
        switch (role) {
            // Editors may read realm attributes, admins, users, the dashboard and revocations, and
            // may revoke, sign out and delete revoked data. They may not change realm settings or
            // roles, read logs, or manage admin accounts.
            case "editor":
                switch (query) {
                    case QueryJson.QUERY_GET_REALMS_MAIN_ATTRIBUTES:
                    case QueryJson.QUERY_GET_ADMINS:
                    case QueryJson.QUERY_GET_USERS_FILTERED:
                    case QueryJson.QUERY_GET_DASHBOARD:
                    case QueryJson.QUERY_REVOKE_USER:
                    case QueryJson.QUERY_GET_REVOCATION:
                    case QueryJson.QUERY_SIGN_OUT_USER:
                    case QueryJson.QUERY_DELETE_USER_REVOKED_DATA: {
                        return true;
                    }
                    case QueryJson.QUERY_GET_REALMS:
                    case QueryJson.QUERY_SET_ROLE:
                    case QueryJson.QUERY_SET_REALMS_CONFIG:
                    case QueryJson.QUERY_GET_LOGS:
                    case QueryJson.QUERY_ADD_ADMIN:
                    case QueryJson.QUERY_REMOVE_ADMIN:
                    case QueryJson.QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL: {
                        return false;
                    }
                    default: {
                        return false;
                    }
                }

            // Viewers may only read realm attributes, the user search, the dashboard and
            // revocations. A code not listed in this inner switch has no return here, so control
            // continues into the "none" case and returns false.
            case "viewer":
                switch (query) {
                    case QueryJson.QUERY_GET_REALMS_MAIN_ATTRIBUTES:
                    case QueryJson.QUERY_GET_USERS_FILTERED:
                    case QueryJson.QUERY_GET_DASHBOARD:
                    case QueryJson.QUERY_GET_REVOCATION: {
                        return true;
                    }
                    case QueryJson.QUERY_GET_REALMS:
                    case QueryJson.QUERY_SET_ROLE:
                    case QueryJson.QUERY_SET_REALMS_CONFIG:
                    case QueryJson.QUERY_GET_ADMINS:
                    case QueryJson.QUERY_REVOKE_USER:
                    case QueryJson.QUERY_SIGN_OUT_USER:
                    case QueryJson.QUERY_DELETE_USER_REVOKED_DATA:
                    case QueryJson.QUERY_GET_LOGS:
                    case QueryJson.QUERY_ADD_ADMIN:
                    case QueryJson.QUERY_REMOVE_ADMIN:
                    case QueryJson.QUERY_SEND_AUTOMATIC_PASSWORD_EMAIL: {
                        return false;
                    }
                }

            case "none":
                return false;


            case "admin":
                return true;

            default:
                return false;
        }
    }

    /**
     * Builds the full settings of every realm except master, keyed by realm id, plus the global
     * Prometheus flag. QUERY_SET_REALMS_CONFIG also ends here, so the client sees what was stored.
     * Each realm costs one processGetOneConfig call, with several configuration reads and a scan
     * of its keys and clients.
     */
    private Response processGetRealmsQuery() {
        RealmListSettings realmListSettings = new RealmListSettings();
        realmListSettings.realmList = new HashMap<>();

        // The Prometheus flag is a configuration row whose realm id is the literal "master", the
        // same key that processSetRealmsConfig writes.
        realmListSettings.enablePrometheusMetrics = OlvidConfigurationDao.getBooleanConfiguration(this.em, "master", "enablePrometheusMetrics", false);

        // get a stream of every realm
        session.realms().getRealmsStream().forEach( realmModel -> {
            // master is left out of the list by name; the entries that remain are keyed by realm
            // id.
            if ("master".equals(realmModel.getName())) {
                return;
            }
            realmListSettings.realmList.put(realmModel.getId(), processGetOneConfig(realmModel.getId()));
        });

        try {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_realms", "", "");
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(realmListSettings)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_realms", "", "internal_error");
            return internalError();
        }
    }

    /**
     * Lightweight realm list that every permitted console user may request: realm ids with their
     * admin and olvid flags, plus logsAndSettingsAccess, which tells the client whether the full
     * settings and log queries would pass. Realms flagged admin are hidden from callers who may
     * not list admins.
     */
    private Response processGetRealmsMainAttributesQuery() {
        HashMap<String, Object> response = new HashMap<>();
        HashMap<String, RealmMainConfig> realms = new HashMap<>();

        // The identity cookie is checked again here, because this method does not receive
        // handler's AuthResult. When it yields null, both access flags stay false.
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);

        boolean logsAndSettingsAccess = false;
        // Assigned exactly once in each branch and never changed, so it is effectively final and
        // can be read inside the forEach lambda below. Giving it an initial value and then
        // reassigning it would stop that lambda from compiling.
        boolean adminRealmAccess;

        if (authResult != null) {
            UserModel userModel = authResult.getUser();
            String role = userModel.getFirstAttribute("olvid-role");
            // QUERY_GET_REALMS stands in for settings access and passes only for admin-role or
            // master-realm callers; QUERY_GET_ADMINS also passes for editors.
            logsAndSettingsAccess = checkQueryIsAllowed(QueryJson.QUERY_GET_REALMS, role, authResult);
            adminRealmAccess = checkQueryIsAllowed(QueryJson.QUERY_GET_ADMINS, role, authResult);
        } else {
            adminRealmAccess = false;
        }

        response.put("logsAndSettingsAccess", logsAndSettingsAccess);

        // get a stream of every realm
        session.realms().getRealmsStream().forEach( realmModel -> {
            if ("master".equals(realmModel.getName())) {
                return;
            }
            // Example: with realm A flagged admin and realm B flagged olvid, an editor receives
            // both A and B, while a viewer receives only B.
            if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmModel.getId(), "admin", false) && !adminRealmAccess) {
                return;
            }
            realms.put(realmModel.getId(), processGetMainConfig(realmModel.getId()));
        });

        response.put("realmMainAttributes", realms);

        try {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_realms_main_attributes", "", "");
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_realms_main_attributes", "", "internal_error");
            return internalError();
        }
    }

    /**
     * Builds one realm's settings from stored configuration and the live realm. A stored client or
     * key choice is reported only while it still matches an existing client or an active RSA or EC
     * signing key, so a deleted client or a rotated key shows as unselected. It also builds a
     * configuration link for every enabled client. processGetRealmsQuery and processGetDashboard
     * both use it.
     */
    private RealmConfig processGetOneConfig(String realmId) {
        RealmConfig config = new RealmConfig();
        RealmModel realmModel = session.realms().getRealm(realmId);

        config.revocationAllowed = OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "revocationAllowed", false);
        config.admin = OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "admin", false);
        config.olvid = OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "olvid", false);
        config.name = realmId;

        // olvid client selection
        String olvidClient = OlvidConfigurationDao.getStringConfiguration(this.em, realmId, "authClient");
        // Client ids are collected first so the stored "authClient" can be tested with contains; a
        // stored id that no longer exists leaves olvidClient null.
        List<String> clients = new ArrayList<>();
        realmModel.getClientsStream().forEach(clientModel -> clients.add(clientModel.getClientId()));
        if (olvidClient != null && clients.contains(olvidClient)) {
            config.olvidClient = olvidClient;
        }

        // olvid server url
        String olvidServerUrl = OlvidConfigurationDao.getStringConfiguration(this.em, realmModel.getId(), "serverUrl");
        if (olvidServerUrl != null) {
            config.olvidServerUrl = olvidServerUrl;
        }

        // keycloak api key
        String keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(this.em, realmModel.getId(), "serverKeycloakApiKey");
        if (keycloakApiKey != null) {
            config.keycloakApiKey = keycloakApiKey;
        }

        // keycloak server url
        String keycloakServerUrl = OlvidConfigurationDao.getStringConfiguration(this.em, realmModel.getId(), "keycloakUrl");
        if (keycloakServerUrl != null) {
            config.keycloakServerUrl = keycloakServerUrl;
        }

        // olvid key selection
        String keyChosen = OlvidConfigurationDao.getStringConfiguration(this.em, realmModel.getId(), "keyChoosen");
        config.keyId = new HashMap<>();
        // Only ACTIVE keys of type RSA or EC with use SIG are offered, each keyed by its kid.
        // keyChoosen is set only when the stored id is among them, so it stays null when the
        // stored key is gone, inactive or of another kind.
        for (KeyWrapper key : session.keys().getKeysStream(realmModel).collect(Collectors.toList())) {
            if (key.getStatus() == KeyStatus.ACTIVE && (Objects.equals(key.getType(), KeyType.RSA) || Objects.equals(key.getType(), KeyType.EC)) && key.getUse() == KeyUse.SIG) {
                KeyProperties keyProperties = new KeyProperties();
                keyProperties.keyAlgorithm = key.getAlgorithm();
                keyProperties.keyType = key.getType();
                config.keyId.put(key.getKid(), keyProperties);
                if (key.getKid().equals(keyChosen)) {
                    config.keyChoosen = keyChosen;
                }
            }
        }

        // client info
        config.clientsInfo = new HashMap<>();
        String baseUrl;

        // A stored "keycloakUrl" overrides the request's frontend base URI and gets "/auth/"
        // appended, so it holds the server root without that suffix; the frontend URI is used as
        // returned. Example: a stored value S yields the realm URL S + "/auth/realms/" + realmId +
        // "/". The realm id, not the realm name, goes into the path.
        if (OlvidConfigurationDao.getStringConfiguration(this.em, realmModel.getId(), "keycloakUrl") != null) {
            baseUrl = OlvidConfigurationDao.getStringConfiguration(this.em, realmModel.getId(), "keycloakUrl") + "/auth/";

        } else {
            baseUrl = session.getContext().getUri(UrlType.FRONTEND).getBaseUri().toString();
        }
        String realmUrl = baseUrl + "realms/" + realmModel.getId() + "/";
        // Disabled clients get no link. The link embeds the JSON object {"keycloak": {"server",
        // "cid", "secret"}, "server"}, where secret appears only for clients that have one and the
        // outer server only when "serverUrl" is stored. That JSON, as UTF-8, is Base64url-encoded
        // and placed after the '#' of a fixed configuration page address. A serialization failure
        // only leaves that client out of clientsInfo.
        realmModel.getClientsStream().forEach(clientModel -> {
            if (!clientModel.isEnabled()) {
                return;
            }
            Map<String, Object> keycloakJson = new HashMap<>();
            keycloakJson.put("server", realmUrl);
            keycloakJson.put("cid", clientModel.getClientId());
            String clientSecret = clientModel.getSecret();
            if (clientSecret != null) {
                keycloakJson.put("secret", clientSecret);
            }
            Map<String, Object> linkJson = new HashMap<>();
            linkJson.put("keycloak", keycloakJson);

            if (olvidServerUrl != null) {
                linkJson.put("server", olvidServerUrl);
            }
            try {
                String serializedConfig = objectMapper.writeValueAsString(linkJson);
                String configurationUrl = "https://configuration.olvid.io/#" + Base64.getUrlEncoder().encodeToString(serializedConfig.getBytes(StandardCharsets.UTF_8));
                config.clientsInfo.put(clientModel.getClientId(), configurationUrl);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        });
        return config;
    }

    /**
     * Reads just the two flags for the reduced listing. Unlike processGetOneConfig, it does not
     * look the realm up, so it neither needs nor checks that realmId exists.
     */
    private RealmMainConfig processGetMainConfig(String realmId) {
        RealmMainConfig config = new RealmMainConfig();

        config.admin = OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "admin", false);
        config.olvid = OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "olvid", false);
        config.name = realmId;
        return config;
    }

    /**
     * Writes the eight stored keys of one realm in a fixed order, passing null strings on to
     * setConfiguration unchanged. An exception stops at the failing key, so earlier keys of the
     * same realm keep their new values. It returns false instead of throwing, and the caller only
     * prints a message.
     */
    private boolean processSetOneRealmConfig(String realmId, boolean revocationAllowed, boolean admin, boolean olvid, String olvidClient, String olvidServerUrl, String keycloakApiKey, String keycloakServerUrl, String keyChoosen) {
        try {
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "revocationAllowed", revocationAllowed);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "admin", admin);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "olvid", olvid);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "authClient", olvidClient);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "serverUrl", olvidServerUrl);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "serverKeycloakApiKey", keycloakApiKey);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "keycloakUrl", keycloakServerUrl);
            OlvidConfigurationDao.setConfiguration(this.em, realmId, "keyChoosen", keyChoosen);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Works in two passes over the submitted realms. The first pass only validates, and returns
     * 200 with an errorMessage before anything is written if two realms carry the admin flag, an
     * olvid realm lacks a key or client choice, or a non-master caller would clear the admin flag
     * of their own realm. The second pass compares each submitted value with the stored one to
     * build the console log text, then saves. A null realmListSettings or realmList throws out of
     * here, and handler turns that into a server error.
     */
    private Response processSetRealmsConfig(AuthenticationManager.AuthResult authResult, RealmListSettings realmListSettings) {
        boolean existsAdmin = false;
        try {
            for (Map.Entry<String, RealmConfig> realmsEntry : realmListSettings.realmList.entrySet()) {

                //check if there is multiple admin
                if (realmsEntry.getValue().admin) {
                    // existsAdmin turns true at the first admin realm, so a second one fails
                    // whatever the map order; a save with no admin realm at all is accepted.
                    if (existsAdmin) {
                        HashMap<String, Object> error = new HashMap<>();
                        error.put("errorMessage", "Cannot save two different admin realms");
                        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_realms_config", "", "");
                        return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(error)).type(MediaType.APPLICATION_JSON).build();
                    }
                    existsAdmin = true;
                }
                // Check realm olvid config
                if (realmsEntry.getValue().olvid) {
                    //check if there is a keyID selection
                    if(realmsEntry.getValue().keyChoosen == null) {
                        // Only realms with olvid enabled need keyChoosen and olvidClient. These
                        // checks test for null only, not whether the id names an existing key or
                        // client.
                        HashMap<String, Object> error = new HashMap<>();
                        error.put("errorMessage", "Cannot save without Key chosen");
                        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_realms_config", "", "");
                        return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(error)).type(MediaType.APPLICATION_JSON).build();
                    }

                    //check if there is a Client selection
                    if(realmsEntry.getValue().olvidClient == null) {
                        HashMap<String, Object> error = new HashMap<>();
                        error.put("errorMessage", "Cannot save without Client chosen");
                        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_realms_config", "", "");
                        return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(error)).type(MediaType.APPLICATION_JSON).build();
                    }
                }

            }
            // check if admin realms check current user
            if (!"master".equals(authResult.getSession().getRealm().getName())) {
                // get realm config for the user
                RealmConfig authenticatedUserRealmConfig = realmListSettings.realmList.get(authResult.getSession().getRealm().getId());
                // The caller's realm is checked only when it appears in the submitted map. Leaving
                // it out of realmList skips this check and leaves its stored flags as they are,
                // and master-realm callers are not checked at all.
                if (authenticatedUserRealmConfig != null) {
                    if (!authenticatedUserRealmConfig.admin) {
                        HashMap<String, Object> error = new HashMap<>();
                        error.put("errorMessage", "Cannot set the realm you are logged in to non admin");
                        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_realms_config", "", "");
                        return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(error)).type(MediaType.APPLICATION_JSON).build();
                    }
                }
            }
        } catch (JsonProcessingException e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_realms_config", "", "internal_error");
            return internalError();
        }

        // console log
        StringBuilder realmsSb = new StringBuilder();
        // Turns true once any realm field or the Prometheus flag differs from storage. A save that
        // changes nothing writes no console log entry but still writes every value.
        boolean configHasModifications = false;

        try {
            for (Map.Entry<String, RealmConfig> realmsEntry : realmListSettings.realmList.entrySet()) {
                String realmId = realmsEntry.getKey();
                RealmConfig realmConfig = realmsEntry.getValue();
                StringBuilder modificationsSb = new StringBuilder();
                boolean realmHasModifications = false;
                // Each field is compared with its stored value before processSetOneRealmConfig
                // overwrites it, which is why the comparisons come first in the loop body. The
                // defaults used when nothing is stored match the readers: false for flags, and
                // null for strings compared with Objects.equals. The ",\n" separator is added only
                // after an earlier change in the same realm.
                if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "revocationAllowed", false) != realmConfig.revocationAllowed) {
                    modificationsSb.append("    revocationAllowed: " + realmConfig.revocationAllowed);
                    realmHasModifications = true;
                }
                if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "admin", false) != realmConfig.admin) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    modificationsSb.append("    admin: " + realmConfig.admin);
                    realmHasModifications = true;
                }
                if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "olvid", false) != realmConfig.olvid) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    modificationsSb.append("    olvid: " + realmConfig.olvid);
                    realmHasModifications = true;
                }
                if (!Objects.equals(OlvidConfigurationDao.getStringConfiguration(this.em, realmId, "authClient"), realmConfig.olvidClient)) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    modificationsSb.append("    authClient: " + realmConfig.olvidClient);
                    realmHasModifications = true;
                }
                if (!Objects.equals(OlvidConfigurationDao.getStringConfiguration(this.em, realmId, "keyChoosen"), realmConfig.keyChoosen)) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    modificationsSb.append("    keyChoosen: " + realmConfig.keyChoosen);
                    realmHasModifications = true;
                }
                if (!Objects.equals(OlvidConfigurationDao.getStringConfiguration(this.em, realmId, "serverUrl"), realmConfig.olvidServerUrl)) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    modificationsSb.append("    serverUrl: " + realmConfig.olvidServerUrl);
                    realmHasModifications = true;
                }
                if (!Objects.equals(OlvidConfigurationDao.getStringConfiguration(this.em, realmId, "serverKeycloakApiKey"), realmConfig.keycloakApiKey)) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    // the api key itself is kept out of the console logs
                    modificationsSb.append("    serverKeycloakApiKey: " + (realmConfig.keycloakApiKey == null ? null : "********"));
                    realmHasModifications = true;
                }
                if (!Objects.equals(OlvidConfigurationDao.getStringConfiguration(this.em, realmId, "keycloakUrl"), realmConfig.keycloakServerUrl)) {
                    if (realmHasModifications) {
                        modificationsSb.append(",\n");
                    }
                    modificationsSb.append("    keycloakUrl: " + realmConfig.keycloakServerUrl);
                    realmHasModifications = true;
                }

                // Example block for one realm: "- 'r1' modified [\n    admin: true,\n    olvid:
                // false\n  ]". Blocks for later realms are separated by a newline.
                if (realmHasModifications) {
                    if (configHasModifications) {
                        realmsSb.append("\n");
                    }
                    realmsSb.append("- '" + realmId + "' modified [\n" + modificationsSb + "\n  ]");
                    configHasModifications = true;
                }

                // Saving runs for every submitted realm, whether changed or not. A failed save is
                // printed but neither stops the loop nor changes the response.
                if (!processSetOneRealmConfig(realmsEntry.getKey(), realmsEntry.getValue().revocationAllowed, realmsEntry.getValue().admin, realmsEntry.getValue().olvid, realmsEntry.getValue().olvidClient, realmsEntry.getValue().olvidServerUrl, realmsEntry.getValue().keycloakApiKey, realmsEntry.getValue().keycloakServerUrl, realmsEntry.getValue().keyChoosen)) {
                    System.out.println("An error occurred saving " + realmsEntry.getKey() + ", Configuration.java");
                }
            }
            // The global flag is compared and logged like a realm field, then written
            // unconditionally under the "master" key. Any exception in this pass is printed, and
            // the method still logs whatever it collected and returns the current settings.
            if (OlvidConfigurationDao.getBooleanConfiguration(this.em, "master", "enablePrometheusMetrics", false) != realmListSettings.enablePrometheusMetrics) {
                if (configHasModifications) {
                    realmsSb.append("\n");
                }
                realmsSb.append("- Prometheus metrics " + (realmListSettings.enablePrometheusMetrics ? "enabled" : "disabled"));
                configHasModifications = true;
            }
            OlvidConfigurationDao.setConfiguration(this.em, "master", "enablePrometheusMetrics", realmListSettings.enablePrometheusMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (configHasModifications) {
            OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "setConfig", "Realms modified:\n" + realmsSb);
        }



        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_realms_config", "", "");

        // The response is the full realm list read back after saving, the same body
        // QUERY_GET_REALMS returns.
        return processGetRealmsQuery();
    }


    /**
     * Sets the "olvid-role" attribute for each username of roleList within the given realm,
     * skipping unknown usernames and unchanged roles. The whole loop sits in one try, so an
     * exception stops the remaining entries while earlier changes stay. A console log entry is
     * written whether or not anything changed, and the response is the refreshed admin list of
     * that realm.
     */
    private Response processSetRole(AuthenticationManager.AuthResult authResult, String realmId, HashMap<String, AdminUser> roleList) {
        StringBuilder sb = new StringBuilder();
        boolean modified = false;
        try {
            RealmModel realmModel = session.realms().getRealm(realmId);

            for (Map.Entry<String, AdminUser> roleEntry : roleList.entrySet()) {
                UserModel userModel = session.users().getUserByUsername(realmModel, roleEntry.getKey());
                if (userModel == null) {
                    continue;
                }
                String previousRole = userModel.getFirstAttribute("olvid-role");
                if (!Objects.equals(previousRole, roleEntry.getValue().role)) {
                    // setSingleAttribute replaces any earlier values of the attribute, so
                    // checkQueryIsAllowed, reading the first value, sees this role.
                    userModel.setSingleAttribute("olvid-role", roleEntry.getValue().role);
                    if (modified) {
                        sb.append(";\n");
                    }
                    // Example log text for two changes: "alice given role editor;\nbob given role
                    // viewer;", where the final ';' is appended after the loop.
                    sb.append(roleEntry.getKey() + " given role " + roleEntry.getValue().role);
                    modified = true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (modified) {
            sb.append(";");
        }


        OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "setRole", "Changes roles of users:\n" + sb);


        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "set_admin_user_role", realmId, "");
        return processGetAdminUsers(realmId);
    }

    /**
     * Revokes one user. It signs a revocation when the user has an "olvid-identity" attribute,
     * ends all the user's sessions, stores the revocation through OlvidRevocationDao, and writes a
     * console log entry. Missing inputs, an unknown realm or user, or a signing failure return
     * internal_error before anything is stored, whereas a failure while ending sessions is
     * ignored. On success the reply is the realm's revocation list.
     */
    private Response processRevokeUser(AuthenticationManager.AuthResult authResult, String realmId, String userId, Integer revocationType) {
        if (realmId == null || userId == null || revocationType == null) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "internal_error");
            return internalError();
        }
        RealmModel realmModel = session.realms().getRealm(realmId);
        if (realmModel == null) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "internal_error");
            return internalError();
        }
        UserModel user = session.users().getUserById(realmModel, userId);
        if (user == null) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "internal_error");
            return internalError();
        }

        // One timestamp, in milliseconds, feeds both the signed data and the stored record, so
        // both carry the same instant.
        long timestamp = System.currentTimeMillis();
        String signedRevocation = null;
        // Users without the attribute are still revoked, with signedRevocation left null. The
        // attribute must be standard Base64; a malformed value throws IllegalArgumentException,
        // which is caught below as internal_error.
        if (Utils.getUserAttribute(user, "olvid-identity") != null) {
            try {
                String olvidIdentityString = Utils.getUserAttribute(user, "olvid-identity");
                byte[] olvidIdentity = Base64.getDecoder().decode(olvidIdentityString);

                // A null key from Utils.getChosenKey stops the revocation with internal_error
                // before any session is touched.
                KeyWrapper key = Utils.getChosenKey(session, this.em, realmModel);
                if (key == null) {
                    PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "internal_error");
                    return internalError();
                }
                SignatureSignerContext signatureSignerContext = new OlvidUserDetailsSignatureSignerContext(key);

                OlvidRevocationDao.RevocationData revocationData = new OlvidRevocationDao.RevocationData(olvidIdentity, timestamp, revocationType);
                signedRevocation = revocationData.getSignedRevocation(signatureSignerContext, objectMapper);
            } catch (Exception e) {
                e.printStackTrace();
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "internal_error");
                return internalError();
            }
        }

        try {
            try {
                // Offline sessions are collected into a list first, so they are removed only after
                // the stream has been fully consumed; the regular sessions go next. Exceptions
                // here are swallowed, so a session-store error does not block storing the
                // revocation.
                List<UserSessionModel> offlineSessions = session.sessions().getOfflineUserSessionsStream(realmModel, user).collect(Collectors.toList());
                for (UserSessionModel userSessionModel : offlineSessions) {
                    session.sessions().removeOfflineUserSession(realmModel, userSessionModel);
                }

                session.sessions().removeUserSessions(realmModel, user);
            } catch (Exception e) {
                // ignore exception
            }

            OlvidRevocationDao.createRevocation(this.em, realmModel, user, timestamp, revocationType, signedRevocation, this.session, this.objectMapper);
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "internal_error");
            return internalError();
        }

        // Types 0 and 1 map to the log event names "IdRevocation" and "removeUser". Every other
        // type is still stored and is logged as "revocationUnknown".
        if (revocationType == 0) {
            OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "IdRevocation", "User's id revoked: " + user.getUsername());
        } else if (revocationType == 1) {
            OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "removeUser", "User removed: " + user.getUsername());
        } else {
            OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "revocationUnknown", "User revoked: " + user.getUsername());
        }

        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "revoke_olvid_user", realmId, "");
        return processGetRevocation(realmId);
    }


    /**
     * Lists the stored revocations of an olvid-flagged realm, with writeAllowed telling the client
     * whether the caller may delete revoked data; that is true for editors, admins and
     * master-realm callers. Other realms get badRealmType. Revocation and deletion also answer
     * through here, so the client sees the updated list.
     */
    private Response processGetRevocation(String realmId) {
        HashMap<String, Object> response = new HashMap<>();

        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);

        boolean writeAllowed = false;

        if (authResult != null) {
            UserModel userModel = authResult.getUser();
            String role = userModel.getFirstAttribute("olvid-role");
            writeAllowed = checkQueryIsAllowed(QueryJson.QUERY_DELETE_USER_REVOKED_DATA, role, authResult);
        }

        response.put("writeAllowed", writeAllowed);

        if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "olvid", false)) {
            List<OlvidRevocation> revocations = OlvidRevocationDao.getOlvidRevocations(this.em, realmId);

            response.put("revocations", revocations);
            try {
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "list_olvid_revocations", realmId, "");
                return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
            } catch (Exception e) {
                e.printStackTrace();
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "list_olvid_revocations", realmId, "internal_error");
                return internalError();
            }

        }
        System.out.println("Cannot access revocation list of a non olvid realm");
        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "list_olvid_revocations", realmId, "bad_realm_type");
        return badRealmType();
    }


    /**
     * Lists all users of an admin-flagged realm, keyed by username, with name, email and role. It
     * adds writeAllowed, which is true only when the caller may set roles, meaning admin-role or
     * master-realm callers. Realms without the admin flag get badRealmType.
     */
    private Response processGetAdminUsers(String realmId) {
        HashMap<String, Object> response = new HashMap<>();

        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);

        boolean writeAllowed = false;

        if (authResult != null) {
            UserModel userModel = authResult.getUser();
            String role = userModel.getFirstAttribute("olvid-role");
            writeAllowed = checkQueryIsAllowed(QueryJson.QUERY_SET_ROLE, role, authResult);
        }

        response.put("writeAllowed", writeAllowed);

        HashMap<String, AdminUser> adminUsers = new HashMap<>();

        if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "admin", false)) {

            RealmModel realmModel = session.realms().getRealm(realmId);

            session.users().getUsersStream(realmModel, true).forEach(userModel -> {
                // First and last names come through OlvidUserDetails built from the user model,
                // while username, email and role are read from the model itself.
                OlvidUserDetails olvidUserDetails = new OlvidUserDetails(userModel);
                AdminUser adminUser = new AdminUser();
                adminUser.firstname = olvidUserDetails.getFirstname();
                adminUser.lastname = olvidUserDetails.getLastname();
                adminUser.username = userModel.getUsername();
                adminUser.email = userModel.getEmail();
                adminUser.role = userModel.getFirstAttribute("olvid-role");
                adminUsers.put(adminUser.username, adminUser);
            });

            response.put("adminUsersList", adminUsers);
            try {
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "list_admin_users", realmId, "");
                return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
            } catch (JsonProcessingException e) {
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "list_admin_users", realmId, "internal_error");
                return Response.serverError().type(MediaType.TEXT_HTML).build();
            }
        }
        System.out.println("Cannot access admin users of a non admin realm");
        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "list_admin_users", (realmId == null ? "null" : realmId), "bad_realm_type");
        return badRealmType();
    }


    /**
     * Pages through the users of an olvid-flagged realm that match every non-blank filter term,
     * ordered by username. It returns them keyed by user id, together with the total number of
     * matches so the client can compute pages. writeAllowed reuses the set-role permission. A null
     * filters list throws inside the try and ends as internal_error.
     */
    private Response processGetOlvidUsersFiltered(String realmId, List<String> filters, int limit, int offset) {
        HashMap<String, Object> response = new HashMap<>();

        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        boolean writeAllowed = false;

        if (authResult != null) {
            UserModel userModel = authResult.getUser();
            String role = userModel.getFirstAttribute("olvid-role");
            writeAllowed = checkQueryIsAllowed(QueryJson.QUERY_SET_ROLE, role, authResult);
        }

        response.put("writeAllowed", writeAllowed);

        try {
            if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "olvid", false)) {

                HashMap<String, OlvidUser> userList = new HashMap<>();
                TypedQuery<UserEntity> query = this.buildQueryLimited(realmId, filters, limit, offset);
                List<UserEntity> queryResultList = query.getResultList();
                for (UserEntity entity : queryResultList) {
                    OlvidUser olvidUser = new OlvidUser();
                    olvidUser.firstname = entity.getFirstName();
                    olvidUser.lastname = entity.getLastName();
                    olvidUser.username = entity.getUsername();
                    // Attributes with names other than these four are ignored, and when a name
                    // repeats, the last row read wins.
                    for (UserAttributeEntity attr : entity.getAttributes()) {
                        if (attr.getName() != null) {
                            switch (attr.getName()) {
                                case "olvid-position":
                                    olvidUser.position = attr.getValue();
                                    break;
                                case "olvid-company":
                                    olvidUser.company = attr.getValue();
                                    break;
                                case "olvid-api-key":
                                    olvidUser.apiKey = attr.getValue();
                                    break;
                                case "olvid-identity":
                                    // An "olvid-identity" value that is not valid Base64 is
                                    // dropped. olvidIdentity then stays null, so no invitation
                                    // link is built for that user.
                                    try {
                                        Base64.getDecoder().decode(attr.getValue());
                                    } catch (IllegalArgumentException e) {
                                        break;
                                    }
                                    olvidUser.olvidIdentity = attr.getValue();
                                    break;
                            }
                        }
                    }
                    // Keyed by user id rather than username. The HashMap does not keep the ORDER
                    // BY order, so ordering the page is left to the client.
                    userList.put(entity.getId(), olvidUser);

                    if (olvidUser.olvidIdentity != null) {
                        try {
                            byte[] identityBytes = Base64.getDecoder().decode(olvidUser.olvidIdentity);
                            // Display name for the link: first and last name joined by a space,
                            // then position and company in parentheses joined by '@'. Examples:
                            // "Ann Lee (Dev@Acme)"; "Ann Lee (Acme)" with no position; "Lee (Dev)"
                            // with no first name or company; "" when all four are null.
                            StringBuilder sb = new StringBuilder();
                            if (olvidUser.firstname != null) {
                                sb.append(olvidUser.firstname);
                            }
                            if (olvidUser.lastname != null) {
                                if (olvidUser.firstname != null) {
                                    sb.append(" ");
                                }
                                sb.append(olvidUser.lastname);
                            }
                            if (olvidUser.position != null || olvidUser.company != null) {
                                sb.append(" (");
                                if (olvidUser.position != null) {
                                    sb.append(olvidUser.position);
                                    if (olvidUser.company != null) {
                                        sb.append("@");
                                        sb.append(olvidUser.company);
                                    }
                                } else {
                                    sb.append(olvidUser.company);
                                }
                                sb.append(")");
                            }
                            // The identity bytes and the display name are each wrapped with
                            // Encoded.of and then wrapped together once more. The resulting bytes
                            // are Base64url-encoded and placed after the '#' of a fixed invitation
                            // page address.
                            olvidUser.invitationLink = "https://invitation.olvid.io/#" + Base64.getUrlEncoder().encodeToString(Encoded.of(Encoded.of(identityBytes), Encoded.of(sb.toString())).getBytes());
                        } catch (IllegalArgumentException e) {
                            // ignore identity
                        }
                    }
                }

                // The count query repeats the same filters without limit and offset, so count is
                // the total number of matching users, not the size of the page.
                Query countQuery = this.buildQueryCountWithFilter(realmId, filters);
                Object countResult = countQuery.getSingleResult();

                response.put("count", countResult);
                response.put("userList", userList);

                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "search_olvid_users", realmId, "");
                return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
            }
            System.out.println("Cannot access olvid users of a non olvid realm");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "search_olvid_users", realmId, "bad_realm_type");
            return badRealmType();
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "search_olvid_users", realmId, "internal_error");
            return internalError();
        }

    }


    /**
     * Summarizes an olvid-flagged realm: the configuration link of its selected client plus user
     * counts with and without an "olvid-identity" attribute. Other realms get badRealmType.
     */
    private Response processGetDashboard(String realmId) {
        HashMap<String, Object> response = new HashMap<>();
        Dashboard dashboard = new Dashboard();
        if (OlvidConfigurationDao.getBooleanConfiguration(this.em, realmId, "olvid", false)) {

            // processGetOneConfig runs twice here, once for the client and once for its link.
            // olvidClient is null when no valid client is selected, and get(null) on the HashMap
            // then yields a null configLink.
            String client = processGetOneConfig(realmId).olvidClient;
            String configurationLink = processGetOneConfig(realmId).clientsInfo.get(client);
            Query countQuery = this.buildQueryCount(realmId);
            // The COUNT result is turned into text and parsed as an int, so a count above
            // Integer.MAX_VALUE would throw NumberFormatException.
            int countResultInt = Integer.parseInt(countQuery.getSingleResult().toString());
            Query countQueryOlvidIdentity = this.buildQueryCountOlvidIdentityUsers(realmId);
            int countResultOlvidIdentityInt = Integer.parseInt(countQueryOlvidIdentity.getSingleResult().toString());

            dashboard.configLink = configurationLink;
            dashboard.withOlvidId = countResultOlvidIdentityInt;
            // Example: 40 users in the realm, 25 of them with an identity attribute, give
            // withOlvidId 25, withoutOlvidId 15 and count 40.
            dashboard.withoutOlvidId = countResultInt - countResultOlvidIdentityInt;
            dashboard.count = countResultInt;
            response.put("dashboard", dashboard);

            try {
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_olvid_realm_dashboard", realmId, "");
                return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
            } catch (JsonProcessingException e) {
                PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_olvid_realm_dashboard", realmId, "internal_error");
                return Response.serverError().type(MediaType.TEXT_HTML).build();
            }
        }
        System.out.println("Cannot access dashboard of a non olvid realm");
        PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_olvid_realm_dashboard", realmId, "bad_realm_type");
        return badRealmType();
    }

    /**
     * Builds the page query with one filter block per non-blank term. Parameters are named s0, s1
     * and so on by the number of non-blank terms seen so far, so the naming loop and the binding
     * loop must skip exactly the same terms to keep names and values paired. Example: filters
     * ["ann", " ", "dev"] give blocks for s0 and s1, bound to "%ann%" and "%dev%". Terms are bound
     * untrimmed inside '%', so LIKE matches them as substrings.
     */
    private TypedQuery<UserEntity> buildQueryLimited(String realmId, List<String> filters, int limit, int offset) {
        StringBuilder sb = new StringBuilder(SELECT_QUERY_ALL);

        int count = 0;
        for (String filter : filters) {
            if (filter == null || filter.trim().length() == 0) {
                continue;
            }
            sb.append(SELECT_QUERY_FILTER.replace("?", "s" + count));
            count++;
        }
        // a fixed order, so that pages taken with offset and limit do not overlap
        sb.append(" ORDER BY u.username ");

        TypedQuery<UserEntity> query = this.em.createQuery(sb.toString(), UserEntity.class);
        query.setParameter("realmId", realmId);
        count = 0;
        for (String filter : filters) {
            if (filter == null || filter.trim().length() == 0) {
                continue;
            }
            query.setParameter("s" + count, "%" + filter + "%");
            count++;
        }
        // offset skips that many matching users in username order, and limit caps the page size;
        // both come straight from the request.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query;
    }

    /**
     * Builds the count that belongs with buildQueryLimited. It follows the same naming and binding
     * rule for the filters but has no ORDER BY and no paging.
     */
    private Query buildQueryCountWithFilter(String realmId, List<String> filters) {
        StringBuilder sb = new StringBuilder(SELECT_QUERY_COUNT);
        int count = 0;
        for (String filter : filters) {
            if (filter == null || filter.trim().length() == 0) {
                continue;
            }
            sb.append(SELECT_QUERY_FILTER.replace("?", "s" + count));
            count++;
        }
        Query query = this.em.createQuery(sb.toString());
        query.setParameter("realmId", realmId);

        count = 0;
        for (String filter : filters) {
            if (filter == null || filter.trim().length() == 0) {
                continue;
            }
            query.setParameter("s" + count, "%" + filter + "%");
            count++;
        }
        return query;
    }

    /**
     * Counts the realm's users that have an 'olvid-identity' attribute row; only the dashboard
     * uses it.
     */
    private Query buildQueryCountOlvidIdentityUsers(String realmId) {
        Query query = this.em.createQuery(SELECT_QUERY_COUNT_OLVID_IDENTITY_USERS);
        query.setParameter("realmId", realmId);
        return query;
    }

    /**
     * Counts every distinct user of the realm with no filter; only the dashboard uses it.
     */
    private Query buildQueryCount(String realmId) {
        Query query = this.em.createQuery(SELECT_QUERY_COUNT);
        query.setParameter("realmId", realmId);
        return query;
    }

    /**
     * Ends all sessions of one user in the given realm, offline ones first. It answers with a bare
     * JSON boolean, which is true only when both ids were given and both the realm and the user
     * exist. Unlike revocation, it writes no console log entry, and session-store exceptions
     * propagate to handler.
     */
    private Response processSignOutUser(String realmId, String id) {
        boolean userWasSignedOut = false;
        if (id == null || realmId == null) {
            // ignore this event
        } else {
            RealmModel realmModel = session.realms().getRealm(realmId);
            if (realmModel != null) {
                UserModel userModel = session.users().getUserById(realmModel, id);
                if (userModel != null) {
                    List<UserSessionModel> offlineSessions = session.sessions().getOfflineUserSessionsStream(realmModel, userModel).collect(Collectors.toList());
                    for (UserSessionModel userSessionModel : offlineSessions) {
                        session.sessions().removeOfflineUserSession(realmModel, userSessionModel);
                    }

                    session.sessions().removeUserSessions(realmModel, userModel);
                    userWasSignedOut = true;

                }
            }
        }


        try {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "signout_olvid_user", realmId, "");
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(userWasSignedOut)).type(MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "signout_olvid_user", realmId, "internal_error");
            return Response.serverError().type(MediaType.TEXT_HTML).build();
        }
    }

    /**
     * Asks OlvidRevocationDao to delete the data tied to one revocation in the realm, then returns
     * the revocation list. A null revocationId skips the delete, and a failure is only printed, so
     * the reply looks the same either way.
     */
    private Response processDeleteUserRevokedData(String realmId, Long revocationId) {
        try {
            if (revocationId != null) {
                OlvidRevocationDao.deleteUserDataOlvidRevocations(em, revocationId, realmId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return processGetRevocation(realmId);
    }

    /**
     * Returns the console log entries that OlvidConsoleLogsDao gives for the two timestamps, plus
     * writeAllowed. writeAllowed is computed from the re-read cookie with the same QUERY_GET_LOGS
     * permission that handler already checked.
     */
    private Response processGetLogs(long fromTimestamp, long toTimestamp) {
        HashMap<String, Object> response = new HashMap<>();

        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(session, session.getContext().getRealm(), true);
        boolean writeAllowed = false;

        if (authResult != null) {
            UserModel userModel = authResult.getUser();
            String role = userModel.getFirstAttribute("olvid-role");
            writeAllowed = checkQueryIsAllowed(QueryJson.QUERY_GET_LOGS, role, authResult);
        }
        response.put("writeAllowed", writeAllowed);

        List<OlvidConsoleLogs> consoleLogs = OlvidConsoleLogsDao.getLogs(em, fromTimestamp, toTimestamp);
        response.put("consoleLogs", consoleLogs);

        try {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_logs", "", "");
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "get_logs", "", "internal_error");
            e.printStackTrace();
            return internalError();
        }
    }

    /**
     * Creates an account in the first admin-flagged realm with the requested names, email and
     * role. It gets a random temporary password accepted by the realm's password policy and a
     * required password update at first login. The reply carries that password in clear, plus
     * smtpError. An existing username or email, or an empty username, role or email, gives
     * invalid_request, and a missing adminUser throws, which handler answers with a server error.
     */
    private Response processAddAdminUser(AuthenticationManager.AuthResult authResult, AdminUser adminUser) {
        // The admin realm is the first realm in getRealmsStream order whose stored "admin" flag is
        // true; adding, removing and the password email all pick it the same way.
        Optional<RealmModel> adminRealm = session.realms().getRealmsStream().filter(realmModel -> OlvidConfigurationDao.getBooleanConfiguration(this.em, realmModel.getId(), "admin", false)).findFirst();
        if(!adminRealm.isPresent()) {
            System.out.println("Admin user creation error: could not find any admin realm");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "create_admin", "", "invalid_request");
            return invalidRequest();
        }

        RealmModel realm = adminRealm.get();
        if(session.users().getUserByUsername(realm, adminUser.username) != null || session.users().getUserByEmail(realm, adminUser.email) != null || adminUser.username.equals("") || adminUser.role.equals("") || adminUser.email.equals("")) {
            System.out.println("Admin user creation error: username already exists or invalid request");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "create_admin", "", "invalid_request");
            return invalidRequest();
        }

        UserModel newUser = session.users().addUser(realm, adminUser.username);
        newUser.setFirstName(adminUser.firstname);
        newUser.setLastName(adminUser.lastname);
        newUser.setEmail(adminUser.email);
        newUser.setSingleAttribute("olvid-role", adminUser.role);
        newUser.setEnabled(true);

        // generate random user password, check constraints
        Random random = new SecureRandom();
        // Each candidate is 11 characters, each drawn independently with SecureRandom from the
        // 84-character alphabet; the array is refilled in place on every attempt.
        char[] password = new char[11];
        PasswordPolicy passwordPolicy = realm.getPasswordPolicy();

        // Draws candidates until the realm password policy accepts one. A policy that no such
        // password satisfies within 10000 draws ends in internal_error.
        int attempts = 0;
        // attempts is increased only after a rejected draw, and validate returns null for an
        // accepted password. A draw accepted on the first try leaves attempts at 0. The 10000th
        // rejection makes ++attempts equal 10000, which ends the loop and leads to the error
        // branch below, so at most 10000 candidates are tried.
        do {
            for (int i=0; i<11; i++) {
                password[i] = ALLOWED_ADMIN_PASSWORD_CHARS[random.nextInt(ALLOWED_ADMIN_PASSWORD_CHARS.length)];
            }
        } while (session.getProvider(PasswordPolicyManagerProvider.class).validate(realm, newUser, new String(password)) != null && ++attempts < 10000);
        if (attempts == 10000) {
            System.out.println("Admin user creation error: the realm password policy accepts no generated password");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "create_admin", "", "internal_error");
            return internalError();
        }

        // The hash provider and the iteration count both come from the same realm policy, so the
        // stored credential follows that realm's hashing settings. A policy that names an
        // algorithm with no installed provider ends in internal_error.
        PasswordHashProvider hashProvider = session.getProvider(PasswordHashProvider.class, passwordPolicy.getHashAlgorithm());
        if (hashProvider == null) {
            System.out.println("Admin user creation error: unable to create password for account (no hash provider found)");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "create_admin", "", "internal_error");
            return internalError();
        }
        PasswordCredentialModel credentialModel = hashProvider.encodedCredential(new String(password), passwordPolicy.getHashIterations());
        credentialModel.setCreatedDate(System.currentTimeMillis());
        // UPDATE_PASSWORD makes Keycloak require a new password at the next login, so the
        // generated one serves only for that first sign-in.
        newUser.addRequiredAction(UserModel.RequiredAction.UPDATE_PASSWORD);
        session.userCredentialManager().createCredential(realm, newUser, credentialModel);

        try {
            // The log lists username, realm, names when they are non-empty, email and role, but
            // never the password. A null firstname or lastname throws here, and the catch simply
            // drops the log entry.
            String logs = " [\n" +
                    "  username: " + adminUser.username + ",\n" +
                    "  realm Id: " + realm.getId() + ",\n" +
                    ((!adminUser.firstname.equals(""))?"  firstname: " + adminUser.firstname + ",\n":"") +
                    ((!adminUser.lastname.equals(""))?"  lastname: " + adminUser.lastname + ",\n":"") +
                    "  email: " + adminUser.email + ",\n" +
                    "  role: " + adminUser.role + ",\n]";
            OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "adminCreation", "Admin created:" + logs);
        } catch (Exception e) {
            // ignore error
        }

        HashMap<String, Object> response = new HashMap<>();
        response.put("password", new String(password));
        // smtpError is true when the master realm's SMTP settings are empty or lack a non-empty
        // "host" or "from"; these are the settings processSendAutomaticPasswordEmail sends with.
        Map<String, String> masterSmtpConfig = session.realms().getRealmByName("master").getSmtpConfig();
        response.put("smtpError", masterSmtpConfig.isEmpty() || masterSmtpConfig.get("host") == null || masterSmtpConfig.get("host").length() == 0 || masterSmtpConfig.get("from") == null || masterSmtpConfig.get("from").length() == 0);

        try {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "create_admin", "", "");
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(response)).type(MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "create_admin", "", "internal_error");
            e.printStackTrace();
            return internalError();
        }
    }

    /**
     * Removes the listed usernames from the first admin-flagged realm, skipping unknown ones, and
     * logs each removal; the reply is that realm's refreshed admin list. A name is skipped when it
     * equals the caller's username and the caller is signed in to that same admin realm, so
     * callers cannot remove their own account.
     */
    private Response processRemoveAdmins(AuthenticationManager.AuthResult authResult, ArrayList<String> adminIdList) {
        Optional<RealmModel> adminRealm = session.realms().getRealmsStream().filter(realmModel -> OlvidConfigurationDao.getBooleanConfiguration(this.em, realmModel.getId(), "admin", false)).findFirst();
        if(!adminRealm.isPresent()) {
            System.out.println("Admin user creation: Could not find any admin realm");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "remove_admins", "", "invalid_request");
            return invalidRequest();
        }
        RealmModel adminRealmModel = adminRealm.get();

        for(String username : adminIdList){
            // Example: "alice", signed in to the admin realm and listing "alice" and "bob",
            // removes only "bob". A master-realm user also named "alice" would remove the
            // admin-realm "alice".
            if(!authResult.getUser().getUsername().equals(username) || !authResult.getSession().getRealm().getId().equals(adminRealmModel.getId())){
                UserModel userModel = session.users().getUserByUsername(adminRealmModel, username);
                if (userModel == null) {
                    continue;
                }
                // Removal goes through Keycloak's UserManager. The userModel fetched before it is
                // still read afterwards, but only to build the log text.
                UserManager um = new UserManager(session);
                um.removeUser(adminRealmModel, userModel);
                try {
                    String logs = " [\n" +
                            "  username: " + userModel.getUsername() + ",\n" +
                            "  realm Id: " + adminRealmModel.getId() + ",\n" +
                            ((userModel.getFirstName() != null && !userModel.getFirstName().equals(""))?"  firstname: " + userModel.getFirstName() + ",\n":"") +
                            ((userModel.getLastName() != null && !userModel.getLastName().equals(""))?"  lastname: " + userModel.getLastName() + ",\n":"") +
                            "  email: " + userModel.getEmail() + ",\n" +
                            "  role: " + userModel.getFirstAttribute("olvid-role") + ",\n]";
                    OlvidConsoleLogsDao.logUserEvent(this.em, this.session, authResult.getUser().getUsername(), "adminDeletion", "Admin deletion:" + logs);
                } catch (Exception e) {
                    // ignore error
                }
            }
        }
        return processGetAdminUsers(adminRealmModel.getId());
    }

    /**
     * Emails a temporary password to a user of the first admin-flagged realm, using the master
     * realm's SMTP settings, as an HTML-only message with a null plain-text body. The password is
     * HTML-escaped before insertion. An unknown username makes userModel null, and it fails inside
     * the try like a send failure, ending as internal_error.
     */
    private Response processSendAutomaticPasswordEmail(String password, String username) {
        Optional<RealmModel> adminRealm = session.realms().getRealmsStream().filter(realmModel -> OlvidConfigurationDao.getBooleanConfiguration(this.em, realmModel.getId(), "admin", false)).findFirst();
        if(!adminRealm.isPresent()) {
            System.out.println("Admin user creation: Could not find any admin realm");
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "send_password_email", "", "invalid_request");
            return invalidRequest();
        }
        RealmModel realm = adminRealm.get();
        RealmModel master = session.realms().getRealmByName("master");
        UserModel userModel = session.users().getUserByUsername(realm, username);
        try {
            DefaultEmailSenderProvider senderProvider = new DefaultEmailSenderProvider(session);
            senderProvider.send(master.getSmtpConfig(), userModel, "New Olvid admin console account", null, "<p>Hi " + userModel.getUsername() + "!</p>" +
                    "<p>Your temporary password is: <strong>" + StringEscapeUtils.escapeHtml(password) + "</strong></p>" +
                    "<p>You will be requested to change it on your first connection.</p>" +
                    "<p>Regards,</p>" +
                    "<p>Your beloved Olvid administration console</p>" );
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "send_password_email", "", "");
            // Success answers with the bare JSON value true.
            return Response.status(Response.Status.OK).entity(objectMapper.writeValueAsBytes(true)).type(MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            PrometheusExporter.getInstance().recordMetric(PROMETHEUS_ENTRYPOINT_LABEL, "send_password_email", "", "internal_error");
            e.printStackTrace();
            return internalError();
        }
    }

}
