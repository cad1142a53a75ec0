/*
 * Static helpers shared by the endpoints: accent-insensitive lower-casing of text, single-valued
 * access to user attributes, and lookup of the realm key selected in configuration.
 */
package io.olvid.keycloak.rest;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class Utils {
    /**
     * NFD decomposition splits accented letters into a base letter plus combining marks, and this
     * pattern matches runs of those marks.
     */
    public static final Pattern unAccentPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    public static String unAccent(String source) {
        // Example: "Élodie" becomes "E" plus a combining acute accent plus "lodie", the mark is
        // removed, and lower-casing gives "elodie"; the default locale is used, so results can
        // differ between servers with different locales.
        return unAccentPattern.matcher(Normalizer.normalize(source, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.getDefault());
    }

    public static String getUserAttribute(UserModel user, String attributeKey) {
        // When the attribute has several values, only the first value in the stream is returned;
        // with no value, the result is null.
        return user.getAttributeStream(attributeKey).findFirst().orElse(null);
    }

    public static void setUserAttribute(UserModel user, String attributeKey, String value) {
        // A null value deletes the attribute instead of storing null, and any other value replaces
        // all existing values with exactly one.
        if (value == null) {
            user.removeAttribute(attributeKey);
        } else {
            user.setAttribute(attributeKey, Collections.singletonList(value));
        }
    }

    /**
     * The realm key whose kid is stored in the realm's "keyChoosen" setting, or null when no key of
     * the realm has it.
     */
    public static KeyWrapper getChosenKey(KeycloakSession session, EntityManager em, RealmModel realm) {
        String keyId = OlvidConfigurationDao.getStringConfiguration(em, realm.getId(), OlvidConfigurationDao.CONFIG_KEY_ID);
        // The first key whose kid equals the stored id wins; if the stored id is null, no
        // candidate matches and the method falls through to null.
        for (KeyWrapper keyCandidate : session.keys().getKeysStream(realm).collect(Collectors.toList())) {
            if (keyCandidate.getKid().equals(keyId)) {
                return keyCandidate;
            }
        }
        return null;
    }
}
