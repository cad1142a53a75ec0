/*
 * Picks the theme for each request from the current realm's name and its stored boolean flags,
 * read through OlvidConfigurationDao with false passed as the default. The first matching rule
 * wins, and anything unmatched falls back to Keycloak's default choice.
 */
package io.olvid.keycloak.theme;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;

import java.util.Objects;

import javax.persistence.EntityManager;

import org.keycloak.models.KeycloakSession;
import org.keycloak.theme.DefaultThemeSelectorProvider;
import org.keycloak.theme.Theme;

public class OlvidThemeSelectorProvider extends DefaultThemeSelectorProvider {
    private final KeycloakSession session;
    private final EntityManager em;

    public OlvidThemeSelectorProvider(KeycloakSession session, EntityManager em) {
        super(session);
        this.session = session;
        this.em = em;
    }

    @Override
    public String getThemeName(Theme.Type type) {
        if (type == Theme.Type.ACCOUNT && OlvidConfigurationDao.getBooleanConfiguration(this.em, session.getContext().getRealm().getId(), "admin", false)) {
            return "olvid-admin";
        }

        // The master realm's admin console gets the admin theme whatever its flags.
        if (type == Theme.Type.ADMIN && Objects.equals(session.getContext().getRealm().getName(), "master")) {
            return "olvid-admin";
        }

        // This is checked before the "olvid" flag, so a non-master realm with both flags set gets
        // olvid-admin for login.
        if (type == Theme.Type.LOGIN && !Objects.equals(session.getContext().getRealm().getName(), "master") && OlvidConfigurationDao.getBooleanConfiguration(this.em, session.getContext().getRealm().getId(), "admin", false)) {
            return "olvid-admin";
        }

        if (type == Theme.Type.LOGIN && !Objects.equals(session.getContext().getRealm().getName(), "master") && OlvidConfigurationDao.getBooleanConfiguration(this.em, session.getContext().getRealm().getId(), "olvid", false)) {
            return "olvid-users";
        }


        return super.getThemeName(type);
    }

    @Override
    public void close() {

    }
}
