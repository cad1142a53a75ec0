/*
 * Snapshot of a user's details. Jackson serializes it for Search results, and getSignedDetails
 * signs it as a JWS for Me. The constructor reads every field once from the UserModel and stamps
 * the current time, so later changes to the user are not reflected in an existing instance.
 */
package io.olvid.keycloak.rest.api.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.rest.Constants;

import java.util.Base64;

import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.UserModel;

/**
 * A user's details as the app reads them, under the DETAILS_KEY_* names. The identity is the
 * decoded olvid-identity attribute, null when the user has none.
 */
public class OlvidUserDetails {
    @JsonProperty(Constants.DETAILS_KEY_ID)
    private String id;
    @JsonProperty(Constants.DETAILS_KEY_IDENTITY)
    private byte[] identity;
    @JsonProperty(Constants.DETAILS_KEY_FIRST_NAME)
    private String firstname;
    @JsonProperty(Constants.DETAILS_KEY_LAST_NAME)
    private String lastname;
    @JsonProperty(Constants.DETAILS_KEY_POSITION)
    private String position;
    @JsonProperty(Constants.DETAILS_KEY_COMPANY)
    private String company;
    @JsonProperty(Constants.DETAILS_KEY_TIMESTAMP)
    private long timestamp;

    public OlvidUserDetails(UserModel user) {
        this.id = user.getId();
        String identityString = user.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_IDENTITY);
        // The stored Base64 attribute is decoded to bytes, and Jackson writes byte[] back out as
        // Base64 text in JSON.
        this.identity = identityString == null ? null : Base64.getDecoder().decode(identityString);
        this.firstname = user.getFirstName();
        this.lastname = user.getLastName();
        this.position = user.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_POSITION);
        this.company = user.getFirstAttribute(Constants.USER_ATTRIBUTE_OLVID_COMPANY);
        // Creation time in epoch milliseconds. It is part of the signed payload, so two signings
        // of the same user differ.
        this.timestamp = System.currentTimeMillis();
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * Serializes this object with the given mapper as the JWS payload and signs it with signer,
     * returning the compact JWS string. The signature covers every annotated field, including the
     * timestamp.
     */
    @JsonIgnore
    public String getSignedDetails(SignatureSignerContext signer, ObjectMapper objectMapper) throws JsonProcessingException {
        JWSBuilder jwsBuilder = new JWSBuilder();
        return jwsBuilder
                .content(objectMapper.writeValueAsBytes(this))
                .sign(signer);
    }
}
