/*
 * Counts calls and errors of the plugin's entry points in Prometheus and writes them out in the
 * Prometheus text format. The five counters are built and registered in the library's default
 * registry as field initializers. The constructor then indexes them by their COUNTER_ names, and
 * recordMetric increments one by name with label values. export dumps the whole default registry.
 * Only one instance exists, reached through getInstance, because the default registry refuses a
 * second registration of the same metric name.
 */
package io.olvid.keycloak.prometheus;

import io.olvid.keycloak.rest.api.Configuration.QueryJson;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

public class PrometheusExporter {
    /**
     * Created lazily by the first getInstance call and kept for the life of the class.
     */
    private static PrometheusExporter INSTANCE;

    // metrics
    public static final String COUNTER_AUTHENTICATION = "authenticationErrors";
    /**
     * Each COUNTER_ value is a key of counters and the first argument of recordMetric.
     */
    public static final String COUNTER_APPLICATION = "application";
    public static final String COUNTER_CONFIGURATION = "configuration";
    public static final String COUNTER_VERIFY = "verify";
    public static final String COUNTER_REVOCATION_TEST = "revocationTest";

    // labels (or error messages)
    public static final String QUERY_LABEL_GET_REALMS = "get_realms";
    /**
     * getQueryName returns some of these QUERY_LABEL_ values for configuration query codes.
     */
    public static final String QUERY_LABEL_GET_REALM_MAIN_ATTRIBUTES = "get_realms_main_attributes";
    public static final String QUERY_LABEL_GET_USERS = "list_olvid_users";
    public static final String QUERY_LABEL_SET_REALMS_CONFIG = "set_realms_config";
    public static final String QUERY_LABEL_SET_ROLE = "set_admin_user_role";
    public static final String QUERY_LABEL_GET_ADMIN = "list_admin_users";
    public static final String QUERY_LABEL_GET_USERS_FILTERED = "search_olvid_users";
    public static final String QUERY_LABEL_GET_DASHBOARD = "get_olvid_realm_dashboard";
    public static final String QUERY_LABEL_REVOKE_USER = "revoke_olvid_user";
    public static final String QUERY_LABEL_GET_REVOCATION = "list_olvid_revocations";
    public static final String QUERY_LABEL_SIGNOUT_USER = "signout_olvid_user";
    public static final String QUERY_LABEL_DELETE_USER_REVOKED_DATA = "delete_revoked_olvid_user_personal_data";
    public static final String QUERY_LABEL_GET_LOGS = "get_logs";
    public static final String QUERY_LABEL_CREATE_ADMIN = "create_admin";
    public static final String QUERY_LABEL_REMOVE_ADMINS = "remove_admins";
    public static final String QUERY_LABEL_SEND_PASSWORD_EMAIL = "send_password_email";
    public static final String ERROR_LABEL_INTERNAL_ERROR = "internal_error";
    public static final String ERROR_LABEL_INVALID_REQUEST = "invalid_request";
    public static final String ERROR_LABEL_IDENTITY_ALREADY_UPLOADED = "identity_already_uploaded";
    public static final String ERROR_LABEL_BAD_REALM_TYPE = "bad_realm_type";
    public static final String ERROR_LABEL_IDENTITY_WAS_REVOKED = "identity_was_revoked";
    public static final String ERROR_LABEL_ACCESS_DENIED = "access_denied";
    public static final String AUTHENTICATION_ERROR_LABEL_BEARER_TOKEN = "bearer_token";
    public static final String AUTHENTICATION_ERROR_LABEL_COOKIE = "cookie";

    /**
     * Filled once in the constructor with the five counters; recordMetric looks a counter up here
     * by name.
     */
    final HashMap<String, Counter> counters = new HashMap<>();

    // counter for authentication errors
    final Counter authenticationErrors = Counter.build()
            .name("olvid_authentication_errors")
            .help("Total authentication errors (for both Olvid users and the administration console)")
            .labelNames("entryPoint", "authenticationType")
            .register();

    // counter for application calls
    final Counter application = Counter.build()
            .name("olvid_application_calls")
            .help("Total calls from application (used by the Olvid users when interacting with the Olvid Keycloak plugin)")
            .labelNames("entryPoint", "realmId", "errorMessage")
            .register();

    // counter for configuration calls
    final Counter configuration = Counter.build()
            .name("olvid_configuration_calls")
            .help("Total calls to configuration entry point (used by the Olvid Keycloak plugin administration console)")
            .labelNames("query", "realmId", "errorMessage")
            .register();


    // counter for verify calls
    final Counter verify = Counter.build()
            .name("olvid_verify_calls")
            .help("Total calls to verify entry point (used to verify a contact identity during the keycloakc contact addition protocol)")
            .labelNames("result", "errorMessage")
            .register();


    // counter for revocationTest calls
    final Counter revocationTest = Counter.build()
            .name("olvid_revocation_test_calls")
            .help("Total call to revocationTest entry point (used to verify a user still has an account on keycloak after his authentication token expires)")
            .labelNames("result", "errorMessage")
            .register();


    /**
     * Field initializers run before this body, so each counter is already built and registered
     * when it is put in the map.
     */
    private PrometheusExporter() {
        counters.put(COUNTER_AUTHENTICATION, authenticationErrors);
        counters.put(COUNTER_APPLICATION, application);
        counters.put(COUNTER_CONFIGURATION, configuration);
        counters.put(COUNTER_VERIFY, verify);
        counters.put(COUNTER_REVOCATION_TEST, revocationTest);
    }


    /**
     * Synchronized so two threads making the first call cannot both build an instance and register
     * the counters twice.
     */
    public static synchronized PrometheusExporter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PrometheusExporter();
        }
        return INSTANCE;
    }

    /**
     * The labels must match the chosen counter's label names in number and order:
     * COUNTER_AUTHENTICATION takes two (entryPoint, authenticationType) and COUNTER_APPLICATION
     * takes three (entryPoint, realmId, errorMessage). An unknown name gives a null lookup, and a
     * wrong label count makes labels throw; both are caught and printed, so metric failures never
     * reach the caller.
     */
    public void recordMetric(String counterName, String... labels) {
        try {
            this.counters.get(counterName).labels(labels).inc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Meant for the configuration counter, whose labels are query, realmId and errorMessage. The
     * numeric query code is first turned into its label, so passing QueryJson.QUERY_REVOKE_USER
     * increments the sample with query revoke_olvid_user.
     */
    public void recordMetric(String counterName, int query, String realmId, String message) {
        try {
            this.counters.get(counterName).labels(getQueryName(query), realmId, message).inc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // maps a configuration query code to its metric label
    private String getQueryName(int query) {
        // Any code not listed maps to unknown_query, so the call still records a sample instead of
        // failing.
        switch (query) {
            case QueryJson.QUERY_GET_REALMS:
                return QUERY_LABEL_GET_REALMS;
            case QueryJson.QUERY_GET_REALMS_MAIN_ATTRIBUTES:
                return QUERY_LABEL_GET_REALM_MAIN_ATTRIBUTES;
            case QueryJson.QUERY_SET_REALMS_CONFIG:
                return QUERY_LABEL_SET_REALMS_CONFIG;
            case QueryJson.QUERY_SET_ROLE:
                return QUERY_LABEL_SET_ROLE;
            case QueryJson.QUERY_GET_ADMINS:
                return QUERY_LABEL_GET_ADMIN;
            case QueryJson.QUERY_GET_USERS_FILTERED:
                return QUERY_LABEL_GET_USERS_FILTERED;
            case QueryJson.QUERY_GET_DASHBOARD:
                return QUERY_LABEL_GET_DASHBOARD;
            case QueryJson.QUERY_REVOKE_USER:
                return QUERY_LABEL_REVOKE_USER;
            case QueryJson.QUERY_GET_REVOCATION:
                return QUERY_LABEL_GET_REVOCATION;
            case QueryJson.QUERY_SIGN_OUT_USER:
                return QUERY_LABEL_SIGNOUT_USER;
            case QueryJson.QUERY_DELETE_USER_REVOKED_DATA:
                return QUERY_LABEL_DELETE_USER_REVOKED_DATA;
            default:
                return "unknown_query";
        }
    }


    /**
     * Writes every collector in the default registry, not only the five counters of this class,
     * using text format version 0.0.4.
     */
    public void export(OutputStream stream) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
        TextFormat.write004(writer, CollectorRegistry.defaultRegistry.metricFamilySamples());
        // Flushing pushes the buffered text into the stream; the stream itself is left open for
        // the caller to close.
        writer.flush();
    }
}
