#!/usr/bin/env bash
# Builds the provider jar, unpacks Keycloak 21.1.2 into target/ with the jar in its providers/,
# starts the Olvid server stub (stubs/) and Keycloak in dev mode, both on 127.0.0.1.
# Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
java stubs/OlvidServerStub.java "${STUB_PORT:-8090}" "${STUB_KEYCLOAK_API_KEY:-stub-keycloak-api-key}" &
trap 'kill $!' EXIT
KEYCLOAK_ADMIN="${KEYCLOAK_ADMIN:-admin}" KEYCLOAK_ADMIN_PASSWORD="${KEYCLOAK_ADMIN_PASSWORD:-admin}" \
    target/keycloak-21.1.2/bin/kc.sh start-dev --http-host=127.0.0.1 --http-port="${KC_PORT:-8080}" \
    --spi-theme-selector-provider=olvid-theme-selector
