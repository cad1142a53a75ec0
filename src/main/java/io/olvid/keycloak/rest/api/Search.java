/*
 * Serves a bearer-authenticated search over an Olvid realm's users. It also provides
 * setSearchField, which Me and PutKey call to keep the searched attribute current. The handler
 * unaccents and splits the filter into words, adds one EXISTS clause per word to a JPQL query, and
 * binds each word as a %word% LIKE pattern. It loads details for at most SEARCH_COUNT_LIMIT
 * matching ids and also reports the full number of matches.
 */
package io.olvid.keycloak.rest.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.Constants;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.datatypes.OlvidUserDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Finds the users of the realm that hold an identity and whose "olvid-search" attribute contains
 * every word of the filter, accents and case aside.
 */
public class Search extends AbstractBearerTokenAuthenticationPoint {
    public static final String PROMETHEUS_ENTRYPOINT_LABEL = "search";

    /**
     * Each word of the filter appends SELECT_QUERY_WORD with "?" replaced by its parameter name.
     */
    public static final String SELECT_QUERY_IDS = "SELECT u.id FROM UserEntity u WHERE u.realmId = :realmId " +
            " AND EXISTS (SELECT i FROM UserAttributeEntity i WHERE i.user = u AND i.name = 'olvid-identity') ";
    /**
     * "?" is replaced by a parameter name, so word 0 becomes ":w0". Words are always bound as
     * parameters and never spliced into the query text.
     */
    public static final String SELECT_QUERY_WORD = " AND EXISTS (SELECT s FROM UserAttributeEntity s WHERE s.user = u AND s.name = 'olvid-search' AND s.value LIKE :?) ";

    public Search(KeycloakSession session, EntityManager em, ObjectMapper objectMapper) {
        super(session, em, objectMapper);
    }

    /**
     * Refreshes the user's "olvid-search" attribute from the first name, last name, position and
     * company.
     */
    public static void setSearchField(UserModel user) {
        // Null parts are dropped before joining. For example, first name "Anne", no last name,
        // position "Lead" and no company join to "Anne Lead", and that string is then passed to
        // unAccent.
        String searchField = Stream.of(user.getFirstName(), user.getLastName(), user.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_POSITION), user.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_COMPANY))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" "));
        Utils.setUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_FULL_SEARCH_FIELD, Utils.unAccent(searchField));
    }

    @Override
    protected Response handler(AuthenticationManager.AuthResult authResult, byte[] postData) {
        RealmModel realm = session.getContext().getRealm();
        if (!OlvidConfigurationDao.getBooleanConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_OLVID_USER_REALM, false)) {
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_BAD_REALM_TYPE);
            return badRealmType();
        }
        String filter;
        try {
            Map<String, String> request = objectMapper.readValue(postData, new TypeReference<>(){});
            filter = request.get(Constants.SEARCH_PARAMETER_FILTER);
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_INVALID_REQUEST);
            return invalidRequest();
        }

        List<String> words = new ArrayList<>();
        // A null or blank filter yields no words, so only the base query runs and every user of
        // the realm with an identity matches, up to the limit below.
        if (filter != null && filter.trim().length() != 0) {
            // For example, "  ana  lead " is trimmed, unaccented and split on runs of whitespace
            // into ["ana", "lead"], which adds two clauses with parameters w0 and w1.
            words = List.of(Utils.unAccent(filter.trim()).split("\\s+"));
        }
        StringBuilder sb = new StringBuilder(SELECT_QUERY_IDS);
        for (int i = 0; i < words.size(); i++) {
            sb.append(SELECT_QUERY_WORD.replace("?", "w" + i));
        }
        TypedQuery<String> query = em.createQuery(sb.toString(), String.class);
        query.setParameter("realmId", realm.getId());
        for (int i = 0; i < words.size(); i++) {
            query.setParameter("w" + i, "%" + words.get(i) + "%");
        }

        try {
            List<String> userIds = query.getResultList();
            List<OlvidUserDetails> results = new ArrayList<>();
            // subList caps the details loaded at SEARCH_COUNT_LIMIT. The query has no ORDER BY, so
            // which users fall within the cap is not fixed.
            for (String userId : userIds.subList(0, Math.min(userIds.size(), Constants.SEARCH_COUNT_LIMIT))) {
                results.add(new OlvidUserDetails(session.users().getUserById(realm, userId)));
            }
            Map<String, Object> response = new HashMap<>();
            response.put(Constants.SEARCH_RESPONSE_RESULTS, results);
            // The total number of matching ids, which can exceed the number of results returned,
            // so the client can tell the list was cut.
            response.put(Constants.SEARCH_RESPONSE_COUNT, userIds.size());
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), "");
            return Response.ok(objectMapper.writeValueAsBytes(response), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            e.printStackTrace();
            PrometheusExporter.getInstance().recordMetric(PrometheusExporter.COUNTER_APPLICATION, PROMETHEUS_ENTRYPOINT_LABEL, realm.getId(), PrometheusExporter.ERROR_LABEL_INTERNAL_ERROR);
            return internalError();
        }
    }

    @Override
    protected String getEntryPointPrometheusLabel() {
        return PROMETHEUS_ENTRYPOINT_LABEL;
    }
}
