/*
 * JPA mapping of one row of OLVID_CONSOLE_LOGS, which records which admin did what kind of action,
 * with which parameter, when and from which IP. New rows go through the static insert, which
 * persists and flushes at once.
 */
package io.olvid.keycloak.jpa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One admin console action, written by OlvidConsoleLogsDao.
 */
@Entity
@Table(name = "OLVID_CONSOLE_LOGS")
public class OlvidConsoleLogs {
    /**
     * The database's identity column fills this on insert. There is no setter, and the field stays
     * 0 until the insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private long id;

    @Column(name = "ADMIN_USERNAME")
    private String adminUsername;

    /**
     * Stored as a plain long, in whatever unit the caller of setTimestamp uses.
     */
    @Column(name = "LOG_TIMESTAMP")
    private long timestamp;

    @Column(name = "LOG_TYPE")
    private String logType;

    @Column(name = "PARAMETER")
    private String parameter;

    @Column(name = "IP_SOURCE")
    private String ipSource;

    /**
     * Flushing right after persist sends the INSERT immediately, so the generated id is readable
     * on the object and a database error surfaces here rather than at commit.
     */
    public static void insert(EntityManager em, OlvidConsoleLogs olvidConsoleLogs) {
        em.persist(olvidConsoleLogs);
        em.flush();
    }

    public long getId() {
        return id;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getIpSource() {
        return ipSource;
    }

    public void setIpSource(String ipSource) {
        this.ipSource = ipSource;
    }
}
