/*
 * Records admin-console actions as OlvidConsoleLogs rows and reads them back by time range.
 * logUserEvent is the write entry point: it works out the caller's address from the current
 * Keycloak request, stamps the current time and hands off to insertLog, which writes the row in
 * its own transaction. Failures while logging are printed and swallowed, so an audited action
 * never fails because of its log entry.
 */
package io.olvid.keycloak.jpa;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.keycloak.models.KeycloakSession;

public class OlvidConsoleLogsDao {

    /**
     * Values stored in the log type column, telling which kind of action a row records.
     */
    public static final String LOG_TYPE_REVOKE_ID = "IdRevocation";
    public static final String LOG_TYPE_REMOVE_USER = "removeUser";
    public static final String LOG_TYPE_REVOCATION_UNKNOWN = "revocationUnknown";
    public static final String LOG_TYPE_SET_ROLE = "setRole";
    public static final String LOG_TYPE_SET_CONFIG = "setConfig";

    public static final String LOG_TYPE_AUTHENTICATION = "authentication";
    public static final String LOG_TYPE_ADMIN_CREATION = "adminCreation";

    public static final String LOG_TYPE_ADMIN_DELETION = "adminDeletion";

    /**
     * Label texts for the parameter column, one per log type above.
     */
    public static final String PARAMETER_ID_REVOKED = "User's id revoked: ";
    public static final String PARAMETER_USER_REMOVED = "User removed: ";
    public static final String PARAMETER_REVOCATION_UNKNOWN = "User revoked: ";
    public static final String PARAMETER_SET_ROLE = "Changes roles of users:\n";
    public static final String PARAMETER_SET_CONFIG = "Realms modified:\n";
    public static final String PARAMETER_AUTHENTICATION = "Realm: ";

    public static final String PARAMETER_ADMIN_CREATION = "Admin created:";

    public static final String PARAMETER_ADMIN_DELETION = "Admin deletion:";


    /**
     * Both bounds are inclusive and are compared against epoch milliseconds, as written by
     * logUserEvent. Rows come back newest first.
     */
    public static List<OlvidConsoleLogs> getLogs(EntityManager em, Long fromTimestamp, Long toTimestamp) {
        try {
            TypedQuery<OlvidConsoleLogs> q = em.createQuery("SELECT ocl FROM OlvidConsoleLogs ocl WHERE ocl.timestamp >= :fromTimestamp AND ocl.timestamp <= :toTimestamp ORDER BY ocl.timestamp DESC", OlvidConsoleLogs.class);
            q.setParameter("fromTimestamp", fromTimestamp);
            q.setParameter("toTimestamp", toTimestamp);

            return q.getResultList();
        } catch (NoResultException e) {
            return null;
        }
    }



    /**
     * isDone is set only after the insert returns. The finally block therefore commits on success
     * and rolls back an active transaction on any exception, which still propagates to the caller.
     */
    private static void insertLog(EntityManager em, String username, long timestamp, String logType, String parameter, String ipSource){
        EntityTransaction tx = null;
        boolean isDone = false;
        try {
            tx = em.getTransaction();
            tx.begin();
            OlvidConsoleLogs ocl = new OlvidConsoleLogs();
            ocl.setAdminUsername(username);
            ocl.setTimestamp(timestamp);
            ocl.setLogType(logType);
            ocl.setParameter(parameter);
            ocl.setIpSource(ipSource);
            OlvidConsoleLogs.insert(em, ocl);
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

    public static void logUserEvent(EntityManager em, KeycloakSession session, String username, String logType, String parameter) {
        try {
            // A proxy-supplied X-Forwarded-For header wins over the socket address. It is stored
            // as received, including any comma-separated chain of hops.
            String sourceIp = session.getContext().getRequestHeaders().getHeaderString("X-Forwarded-For");
            if (sourceIp == null) {
                sourceIp = session.getContext().getConnection().getRemoteAddr();
            }
            long timestamp = System.currentTimeMillis();
            insertLog(em, username, timestamp, logType, parameter, sourceIp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
