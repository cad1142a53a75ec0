/*
 * Verifies user-details signatures with a Keycloak key, choosing the path by key type: RSA and
 * unrecognised types go straight to the parent verifier, while EC signatures are reshaped first.
 */
package io.olvid.keycloak.rest.api.datatypes;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.AsymmetricSignatureVerifierContext;
import org.keycloak.crypto.ECDSASignatureProvider;
import org.keycloak.crypto.KeyWrapper;

public class OlvidUserDetailsSignatureVerifierContext extends AsymmetricSignatureVerifierContext {
    private final KeyWrapper key;

    public OlvidUserDetailsSignatureVerifierContext(KeyWrapper key) {
        super(key);
        this.key = key;
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) throws VerificationException {

        switch (key.getType()) {
            case "RSA":
                return super.verify(data, signature);
            case "EC":
                try {
                    // JWS ECDSA signatures are the raw R and S values concatenated, but the Java
                    // verifier behind the parent expects ASN.1 DER, so the array is converted
                    // before checking.
                    return super.verify(data, ECDSASignatureProvider.concatenatedRSToASN1DER(signature, signature.length));
                } catch (Exception e) {
                    // Any conversion error surfaces as a VerificationException, not a raw
                    // exception.
                    throw new VerificationException("Verification failed", e);
                }
            default:
                return super.verify(data, signature);
        }
    }
}
