/*
 * JPA mapping of one named setting of one realm to a row of OLVID_CONFIGURATION. Its single named
 * query fetches rows by realm id together with setting name.
 */
package io.olvid.keycloak.jpa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * One setting of one realm, read and written by OlvidConfigurationDao.
 */
@Entity
@Table(name = "OLVID_CONFIGURATION")
@NamedQueries({
        // Binds two parameters, realmId and name, and both must be set before the query runs.
        @NamedQuery(name = "OlvidConfiguration.getConfiguration", query = "SELECT oc FROM OlvidConfiguration oc WHERE oc.realmId = :realmId AND oc.name = :name")
})
public class OlvidConfiguration {
    // No generator is declared, so the id must be assigned before the entity is persisted, as a
    // string of at most 36 characters.
    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "NAME", nullable = false)
    private String name;

    // The value column may be null, while realm id and name may not.
    @Column(name = "CONFIG_VALUE")
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
