/*
 * JPA mapping of OLVID_REVOCATION, where each row revokes an identity within a realm and carries a
 * Keycloak signature plus copies of the user's display fields. getRevocations lists one realm's
 * rows, newest first. deleteUserData blanks the six display fields of one row of that realm, but
 * keeps the identity, timestamp, type and signature, so the revocation stays valid and can still
 * be served. New rows go through insert, which persists and flushes at once.
 */
package io.olvid.keycloak.jpa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A signed revocation of a user's identity, with a few user details kept for display until they
 * are cleared by OlvidRevocation.deleteUserData.
 */
@Entity
@Table(name = "OLVID_REVOCATION")
@NamedQueries({
        // Sorts by timestamp descending, so callers that loop over the list see the most recent
        // revocation first. The second query needs both realmId and id, so a row can only be
        // blanked within its own realm.
        @NamedQuery(name = "OlvidRevocation.getRevocations", query = "SELECT r FROM OlvidRevocation r WHERE r.realmId = :realmId ORDER BY r.timestamp DESC"),
        @NamedQuery(name = "OlvidRevocation.deleteUserData", query = "UPDATE OlvidRevocation r SET r.username = NULL, r.firstname = NULL, r.lastname = NULL, r.mail = NULL, r.position = NULL, r.company = NULL WHERE r.realmId = :realmId AND r.id = :id")
})
public class OlvidRevocation {
    // The database's identity column fills this. There is no setter, and the value is 0 until
    // insert flushes.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private long id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    // May be null. PutKey skips rows whose olvidId is null and otherwise Base64-decodes it to
    // compare raw identity bytes.
    @Column(name = "OLVID_ID")
    private String olvidId;

    @Column(name = "REVOCATION_TIMESTAMP")
    private long timestamp;

    // Kept as a plain int, and this class does no range check on it.
    @Column(name = "REVOCATION_TYPE")
    private int revocationType;

    // Me sends this string, unchanged, in its list of signed revocations.
    @Column(name = "KEYCLOAK_SIGNATURE")
    private String keycloakSignature;

    // This column and the five after it are the ones deleteUserData sets to NULL. Nothing else in
    // a row depends on them.
    @Column(name = "USERNAME")
    private String username;

    @Column(name = "FIRSTNAME")
    private String firstname;

    @Column(name = "LASTNAME")
    private String lastname;

    @Column(name = "MAIL")
    private String mail;

    @Column(name = "USER_POSITION")
    private String position;

    @Column(name = "COMPANY")
    private String company;

    // Flushing right after persist makes the generated id available at once and raises database
    // errors here rather than at commit.
    public static void insert(EntityManager em, OlvidRevocation olvidRevocation) {
        em.persist(olvidRevocation);
        em.flush();
    }

    public long getId() {
        return id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getOlvidId() {
        return olvidId;
    }

    public void setOlvidId(String olvidId) {
        this.olvidId = olvidId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRevocationType() {
        return revocationType;
    }

    public void setRevocationType(int revocationType) {
        this.revocationType = revocationType;
    }

    public String getKeycloakSignature() {
        return keycloakSignature;
    }

    public void setKeycloakSignature(String keycloakSignature) {
        this.keycloakSignature = keycloakSignature;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
