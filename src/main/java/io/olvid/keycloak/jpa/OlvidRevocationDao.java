/*
 * Reads and deletes a realm's revocation records and carries out the revocation of a user's Olvid
 * identity. createRevocation is the central path, and all of it runs inside one transaction on the
 * EntityManager. It first calls OlvidServerApi.revokeApiKey for the user's key. It then stores a
 * revocation row holding the signature and a snapshot of the user's details, and either strips the
 * identity attributes or deletes the user. Last, it calls OlvidServerApi.notifyAllUsers with the
 * realm's push topic. RevocationData is the payload whose JSON form is signed as a JWS to produce
 * a signed revocation string.
 */
package io.olvid.keycloak.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.rest.OlvidServerApi;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserManager;
import org.keycloak.models.UserModel;

public class OlvidRevocationDao {
    public static List<OlvidRevocation> getOlvidRevocations(EntityManager em, String realmId) {
        try {
            TypedQuery<OlvidRevocation> q = em.createNamedQuery("OlvidRevocation.getRevocations", OlvidRevocation.class);
            q.setParameter("realmId", realmId);
            return q.getResultList();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Returns true once the delete statement runs. The count of affected rows is ignored, so a
     * revocation id that matches nothing still yields true.
     */
    public static boolean deleteUserDataOlvidRevocations(EntityManager em, long revocationId, String realmId) {
        try {
            em.createNamedQuery("OlvidRevocation.deleteUserData").setParameter("realmId", realmId).setParameter("id", revocationId).executeUpdate();
            return true;
        } catch (NoResultException e) {
            return false;
        }
    }

    public static void createRevocation(EntityManager em, RealmModel realmModel, UserModel user, long timestamp, int revocationType, String signedRevocation, KeycloakSession session, ObjectMapper objectMapper) throws Exception {
        EntityTransaction tx = null;
        boolean isDone = false;
        String pushTopic = null;
        try {
            // execute database modification in a transaction
            tx = em.getTransaction();
            tx.begin();

            // check if an API key is attached to this user in order to revoke it
            String apiKey = user.getFirstAttribute("olvid-api-key");
            // A failure from revokeApiKey leaves isDone false, so the whole transaction is rolled
            // back and the exception reaches the caller.
            if (apiKey != null) {
                OlvidServerApi.revokeApiKey(em, realmModel.getId(), objectMapper, apiKey);
            }

            // Without a signed revocation no row is stored and pushTopic stays null, so no
            // notification is sent below.
            if (signedRevocation != null) {
                pushTopic = OlvidConfigurationDao.getStringConfiguration(em, realmModel.getId(), OlvidConfigurationDao.CONFIG_KEYCLOAK_PUSH_TOPIC);

                OlvidRevocation or = new OlvidRevocation();
                or.setRealmId(realmModel.getId());
                or.setOlvidId(user.getFirstAttribute("olvid-identity"));
                or.setTimestamp(timestamp);
                or.setRevocationType(revocationType);
                or.setKeycloakSignature(signedRevocation);

                // save a few user details for display in the revocation lists
                or.setUsername(user.getUsername());
                or.setFirstname(user.getFirstName());
                or.setLastname(user.getLastName());
                or.setMail(user.getEmail());
                or.setPosition(user.getFirstAttribute("olvid-position"));
                or.setCompany(user.getFirstAttribute("olvid-company"));
                OlvidRevocation.insert(em, or);
            }

            // Type 0 keeps the account but strips the Olvid attributes, and type 1 deletes the
            // user through UserManager. Any other type changes neither.
            if (revocationType == 0) {
                // detach the Olvid identity from the user
                user.removeAttribute("olvid-api-key");
                user.removeAttribute("olvid-identity");
                user.removeAttribute("olvid-nonce");
            } else if (revocationType == 1) {
                // remove
                UserManager um = new UserManager(session);
                um.removeUser(realmModel, user);
            }

            if (pushTopic != null) {
                OlvidServerApi.notifyAllUsers(em, realmModel.getId(), objectMapper, pushTopic);
            }

            // Reached only when every step above returned normally; the finally block relies on
            // this flag to choose between commit and rollback.
            isDone = true;
        } finally {
            if (isDone) {
                tx.commit();
            } else {
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RevocationData {
        public byte[] identity;
        public long timestamp;
        public int revocationType;

        public RevocationData(byte[] identity, long timestamp, int revocationType) {
            this.identity = identity;
            this.timestamp = timestamp;
            this.revocationType = revocationType;
        }

        @JsonIgnore
        public String getSignedRevocation(SignatureSignerContext signer, ObjectMapper objectMapper) throws JsonProcessingException {
            System.out.println("Signing with " + signer.getAlgorithm() + " " + signer.getKid());
            JWSBuilder jwsBuilder = new JWSBuilder();
            return jwsBuilder
                    .content(objectMapper.writeValueAsBytes(this))
                    .sign(signer);
        }

        @JsonProperty("identity")
        public byte[] getIdentity() {
            return identity;
        }

        @JsonProperty("identity")
        public void setIdentity(byte[] identity) {
            this.identity = identity;
        }

        @JsonProperty("timestamp")
        public long getTimestamp() {
            return timestamp;
        }

        @JsonProperty("timestamp")
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Exposed in JSON as type, not revocationType, so signed payloads and anything parsing
         * them must use that key.
         */
        @JsonProperty("type")
        public int getRevocationType() {
            return revocationType;
        }

        @JsonProperty("type")
        public void setRevocationType(int revocationType) {
            this.revocationType = revocationType;
        }
    }


}
