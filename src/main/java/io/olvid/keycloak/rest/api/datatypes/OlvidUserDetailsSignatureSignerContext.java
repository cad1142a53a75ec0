/*
 * Signs data with a Keycloak asymmetric key. For EC keys it reshapes the signature that the parent
 * class produces into fixed-length R and S values, with the length taken from the key's ECDSA
 * algorithm. Every other key type gets the parent's signature unchanged.
 */
package io.olvid.keycloak.rest.api.datatypes;

import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.ECDSASignatureProvider;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;

public class OlvidUserDetailsSignatureSignerContext extends AsymmetricSignatureSignerContext {
    private final KeyWrapper key;

    public OlvidUserDetailsSignatureSignerContext(KeyWrapper key) throws SignatureException {
        super(key);
        this.key = key;
    }

    @Override
    public byte[] sign(byte[] data) throws SignatureException {
        switch (key.getType()) {
            case "EC":
                try {
                    // The JCA signer in super gives ASN.1 DER, but JWS ECDSA signatures carry R
                    // and S concatenated, the form OlvidUserDetailsSignatureVerifierContext reads.
                    return ECDSASignatureProvider.asn1derToConcatenatedRS(super.sign(data), ECDSASignatureProvider.ECDSA.valueOf(key.getAlgorithm()).getSignatureLength());
                } catch (SignatureException e) {
                    // A SignatureException from the parent is rethrown as is, so it is not wrapped
                    // twice. Any other failure becomes a SignatureException with the cause
                    // attached. One such failure is ECDSA.valueOf throwing
                    // IllegalArgumentException when the key's algorithm name is not one of that
                    // enum's constants.
                    throw e;
                } catch (Exception e) {
                    throw new SignatureException("Signing failed", e);
                }
            default:
                return super.sign(data);
        }
    }
}
