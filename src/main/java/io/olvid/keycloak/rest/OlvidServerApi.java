/*
 * Talks to the Olvid server on behalf of a realm. Each public method reads the realm's serverUrl
 * and serverKeycloakApiKey through OlvidConfigurationDao, fills a KeycloakQueryJson with a query
 * code, posts it as JSON through serverApiRequest and reads the reply. A reply is first tried as a
 * map of integers with an error entry; when that parse fails, the body is taken as a success
 * reply. Failures come back as null or false, or are only printed, so no exception leaves the
 * public methods.
 */
package io.olvid.keycloak.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.persistence.EntityManager;

public class OlvidServerApi {
    /**
     * Codes the server can put in the error field of a reply; revokeApiKey treats
     * ERROR_API_KEY_NOT_FOUND as success.
     */
    private static final int ERROR_INVALID_REQUEST = 1;
    private static final int ERROR_INTERNAL = 2;
    private static final int ERROR_INVALID_API_KEY = 3;
    private static final int ERROR_API_KEY_NOT_FOUND = 4;

    /**
     * Returns the new API key, or null when the realm lacks a server URL or Keycloak API key, when
     * the server answers with an error code or a non-200 status, or when any step throws. A
     * non-200 status gives null output; reading null bytes fails in both parses, and the second
     * failure reaches the outer catch, which yields null.
     */
    public static String requestNewApiKey(EntityManager em, String realmId, ObjectMapper objectMapper) {
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REQUEST_NEW_API_KEY;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");

            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                System.out.println("Trying to requestNewApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return null;
            }

            byte[] output = serverApiRequest(server, objectMapper.writeValueAsBytes(keycloakQueryJson));

            // check if server response contains an error
            try {
                // A success body whose values are not integers fails to bind here; the exception
                // is swallowed and the body is read as a success reply below.
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    System.out.println("Olvid server returned error code " + errorCode + " during requestNewApiKey");
                    return null;
                }
            } catch (Exception ignored) {
            }

            // Unknown fields are ignored, and a reply without apiKey returns null.
            RequestNewApiKeyResponseJson requestNewApiKeyResponseJson = objectMapper.readValue(output, RequestNewApiKeyResponseJson.class);
            return requestNewApiKeyResponseJson.apiKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns true when the server revokes the key or reports it as already gone. Returns false
     * for missing configuration, a non-200 status, any other error code or an exception.
     */
    public static boolean revokeApiKey(EntityManager em, String realmId, ObjectMapper objectMapper, String apiKeyToRevoke) {
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REVOKE_API_KEY;
            keycloakQueryJson.apiKeyToRevoke = apiKeyToRevoke;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");

            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                System.out.println("Trying to revokeApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return false;
            }

            byte[] output = serverApiRequest(server, objectMapper.writeValueAsBytes(keycloakQueryJson));
            // output is null for any non-200 reply: the server did not accept the revocation.
            if (output == null) {
                return false;
            }

            // check if server response contains an error
            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    // Code 4 breaks out of the switch and reaches return true, since a key the
                    // server no longer knows counts as revoked; any other code, such as 1, returns
                    // false.
                    switch (errorCode) {
                        case ERROR_API_KEY_NOT_FOUND:
                            System.out.println("revokeApiKey: Olvid server says api key is not found / already revoked");
                            break;
                        default:
                            System.out.println("Olvid server returned error code " + errorCode + " during revokeApiKey");
                            return false;
                    }
                }
            } catch (Exception ignored) {
            }

            // Also reached when the body is not a map of integers, which counts as success.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as requestNewApiKey with query code 4; returns the new push topic or null.
     */
    public static String requestNewPushTopic(EntityManager em, String realmId, ObjectMapper objectMapper) {
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_REQUEST_NEW_PUSH_TOPIC;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");

            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                System.out.println("Trying to requestNewApiKey with no server or keycloakApiKey in OlvidConfiguration");
                return null;
            }

            byte[] output = serverApiRequest(server, objectMapper.writeValueAsBytes(keycloakQueryJson));

            // check if server response contains an error
            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    // The switch has only a default branch, so every error code gives null.
                    switch (errorCode) {
                        default:
                            System.out.println("Olvid server returned error code " + errorCode + " during requestNewPushTopic");
                            return null;
                    }
                }
            } catch (Exception ignored) {
            }

            // Null when the reply has no pushTopic field.
            RequestNewPushTopicResponseJson requestNewPushTopicResponseJson = objectMapper.readValue(output, RequestNewPushTopicResponseJson.class);
            return requestNewPushTopicResponseJson.pushTopic;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the query with code 3 for pushTopic; nothing is returned, so an error code or a
     * failure is only printed.
     */
    public static void notifyAllUsers(EntityManager em, String realmId, ObjectMapper objectMapper, String pushTopic) {
        try {
            KeycloakQueryJson keycloakQueryJson = new KeycloakQueryJson();
            keycloakQueryJson.q = KeycloakQueryJson.QUERY_NOTIFY_PUSH_TOPIC_USERS;
            keycloakQueryJson.keycloakApiKey = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverKeycloakApiKey");
            keycloakQueryJson.pushTopic = pushTopic;
            String server = OlvidConfigurationDao.getStringConfiguration(em, realmId, "serverUrl");

            if (server == null || keycloakQueryJson.keycloakApiKey == null) {
                System.out.println("Trying to notifyAllUsers with no server or keycloakApiKey in OlvidConfiguration");
                return;
            }

            // A non-200 status gives null output; the parse below then fails and is ignored, so
            // nothing is printed for it.
            byte[] output = serverApiRequest(server, objectMapper.writeValueAsBytes(keycloakQueryJson));

            // check if server response contains an error
            try {
                Map<String, Integer> errorMap = objectMapper.readValue(output, new TypeReference<Map<String, Integer>>(){});
                Integer errorCode = errorMap.get("error");
                if (errorCode != null) {
                    System.out.println("Olvid server returned error code " + errorCode + " during serverApiRequest");
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            System.out.println("Unexpected exception in notifyAllUsers: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Posts dataToSend to olvidServer plus /keycloakQuery and returns the whole reply body for
     * status 200, or null for any other status. Connection and I/O failures are thrown as
     * IOException to the caller. Only a connect timeout of 5000 ms is set.
     */
    private static byte[] serverApiRequest(String olvidServer, byte[] dataToSend) throws IOException {
        byte[] output;
        URL url = new URL(olvidServer + Constants.OLVID_SERVER_QUERY_PATH);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(5_000);
            con.setRequestMethod("POST");

            // With null data no body is written; fixed-length mode streams the bytes with a known
            // Content-Length instead of buffering them.
            if (dataToSend != null) {
                con.setDoOutput(true);
                con.setFixedLengthStreamingMode(dataToSend.length);

                try (OutputStream os = con.getOutputStream()) {
                    os.write(dataToSend);
                }
            }

            // Sends the request if it was not sent yet and waits for the status line.
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return null;
            }
            try (InputStream is = con.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is);
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Copies the body in 32 KiB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[32768];
                int i;
                while ((i = bis.read(buffer)) != -1) {
                    baos.write(buffer, 0, i);
                }
                baos.flush();
                output = baos.toByteArray();
            }
        } finally {
            // Runs on every path, including the early null return, so the connection is always
            // released.
            con.disconnect();
        }
        return output;
    }


    /**
     * Request body, serialized from its public fields. q holds one of the QUERY_ codes and
     * keycloakApiKey carries the realm's serverKeycloakApiKey. apiKeyToRevoke is set only by
     * revokeApiKey, and pushTopic only by notifyAllUsers.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeycloakQueryJson {
        public static final int QUERY_REQUEST_NEW_API_KEY = 1;
        public static final int QUERY_REVOKE_API_KEY = 2;
        public static final int QUERY_NOTIFY_PUSH_TOPIC_USERS = 3;
        public static final int QUERY_REQUEST_NEW_PUSH_TOPIC = 4;
        public static final int QUERY_DELETE_PUSH_TOPIC = 5;

        public int q;
        public String keycloakApiKey;
        public String apiKeyToRevoke;
        public String pushTopic;
    }


    /**
     * Success reply of the new API key query; unknown fields are ignored during parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestNewApiKeyResponseJson {
        public String apiKey;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestNewPushTopicResponseJson {
        public String pushTopic;
    }
}
