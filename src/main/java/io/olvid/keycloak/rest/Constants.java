/*
 * Shared constants for the REST side of the plugin: minimum client builds, numeric error codes,
 * user attribute names, JSON keys of requests and replies, and the path that OlvidServerApi
 * appends to the configured server URL.
 */
package io.olvid.keycloak.rest;

public class Constants {
    public static final int MIN_BUILD_ANDROID = 147;
    public static final int MIN_BUILD_IOS = 471;

    // Error codes
    public static final int ERROR_CODE_INTERNAL_ERROR = 1;
    /**
     * These codes are separate from the private error codes in OlvidServerApi, which number the
     * Olvid server's replies; the same number means a different error in each set, so the two must
     * not be mixed.
     */
    public static final int ERROR_CODE_PERMISSION_DENIED = 2;
    public static final int ERROR_CODE_INVALID_REQUEST = 3;
    public static final int ERROR_CODE_IDENTITY_ALREADY_UPLOADED = 4;
    public static final int ERROR_CODE_BAD_REALM_TYPE = 5;
    public static final int ERROR_CODE_IDENTITY_WAS_REVOKED = 6;

    // User attributes constants
    public static final  String USER_ATTRIBUTE_OLVID_COMPANY = "olvid-company";
    public static final String USER_ATTRIBUTE_OLVID_POSITION = "olvid-position";
    public static final String USER_ATTRIBUTE_OLVID_IDENTITY = "olvid-identity";
    public static final String USER_ATTRIBUTE_OLVID_API_KEY = "olvid-api-key";
    public static final String USER_ATTRIBUTE_OLVID_NONCE = "olvid-nonce";
    public static final  String USER_ATTRIBUTE_OLVID_ROLE = "olvid-role";
    public static final String USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD = "olvid-search";

    // Olvid revocation list record constants
    public static final String REVOCATION_IDENTITY = "identity";
    public static final String REVOCATION_TIMESTAMP = "timestamp";
    public static final String REVOCATION_TYPE = "type";

    // Permission constants
    public static final String PERMISSION_ATTRIBUTE_QUERY_NOT_ALLOWED = "queryNotAllowed";
    public static final String PERMISSION_LOGS_AND_SETTINGS_ALLOWED = "logsAndSettingsAccess";
    public static final String PERMISSION_ATTRIBUTE_WRITE_ALLOWED = "writeAllowed";

    // DETAILS results constants
    public static final String DETAILS_KEY_ID = "id";
    /**
     * DETAILS_KEY_IDENTITY and DETAILS_KEY_TIMESTAMP hold the same strings as REVOCATION_IDENTITY
     * and REVOCATION_TIMESTAMP, so a check by value cannot tell which constant was meant.
     */
    public static final String DETAILS_KEY_IDENTITY = "identity";
    public static final String DETAILS_KEY_FIRST_NAME = "first-name";
    public static final String DETAILS_KEY_LAST_NAME = "last-name";
    public static final String DETAILS_KEY_POSITION = "position";
    public static final String DETAILS_KEY_COMPANY = "company";
    public static final String DETAILS_KEY_TIMESTAMP = "timestamp";


    // ME gets constants
    public static final String ME_RESPONSE_SIGNATURE = "signature";
    public static final String ME_RESPONSE_API_KEY = "api-key";
    public static final String ME_RESPONSE_SERVER = "server";
    public static final String ME_RESPONSE_REVOCATION_ALLOWED = "revocation-allowed";
    public static final String ME_RESPONSE_PUSH_TOPICS = "push-topics";
    public static final String ME_RESPONSE_NONCE = "nonce";
    public static final String ME_RESPONSE_SIGNED_REVOCATIONS = "signed-revocations";
    public static final String ME_RESPONSE_CURRENT_TIMESTAMP = "current-timestamp";
    public static final String ME_RESPONSE_MINIMUM_BUILD_VERSIONS = "min-build-versions";
    public static final String ME_RESPONSE_MINIMUM_BUILD_VERSION_ANDROID_LABEL = "android";
    public static final String ME_RESPONSE_MINIMUM_BUILD_VERSION_IOS_LABEL = "ios";
    /**
     * Evaluated in long because of the L. 24 * 3600 gives 86400, times 1000L gives 86,400,000 ms
     * (one day), and times 60 gives 5,184,000,000 ms, which is sixty days. Done entirely in int,
     * the last product would overflow, since it exceeds 2,147,483,647.
     */
    public static final long ME_PARAMETER_TIMESTAMP_DELAY_MILLIS = 24 * 3600 * 1000L * 60;


    // GET key constants
    public static final String GET_KEY_RESPONSE_SIGNATURE = "signature";
    public static final String GET_KEY_PARAMETER_USER_ID = "user-id";

    // PUT key constants
    public static final String PUT_KEY_PARAMETER_IDENTITY = "identity";

    // SEARCH constants
    public static final String SEARCH_PARAMETER_FILTER = "filter";
    public static final int SEARCH_COUNT_LIMIT = 50;
    public static final String SEARCH_RESPONSE_RESULTS = "results";
    public static final String SEARCH_RESPONSE_COUNT = "count";

    // VERIFY constants
    public static final String VERIFY_PARAMETER_SIGNATURE = "signature";

    // REVOCATION_TEST constants
    public static final String REVOCATION_TEST_PARAMETER_NONCE = "nonce";

    /**
     * Appended as is, with no separator added, to the realm's serverUrl in
     * OlvidServerApi.serverApiRequest. A serverUrl of <server> gives <server>/keycloakQuery, so a
     * serverUrl ending in a slash yields a double slash.
     */
    public static final String OLVID_SERVER_QUERY_PATH = "/keycloakQuery";
}
