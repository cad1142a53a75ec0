/*
 * Exposes HTTP endpoints under a Keycloak realm resource; each endpoint builds a fresh entry-point
 * object from the session, the entity manager and one shared Jackson mapper, and hands it the raw
 * request body through entryPoint. The provider itself is the JAX-RS resource, so its annotated
 * methods are matched directly. Every handler gets the same mapper, so all replies share its
 * setting of dropping null fields. The metrics endpoint answers only when a boolean setting stored
 * for "master" is true.
 */
package io.olvid.keycloak.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.prometheus.PrometheusExporter;
import io.olvid.keycloak.rest.api.AuthenticationDiscovery;
import io.olvid.keycloak.rest.api.Configuration;
import io.olvid.keycloak.rest.api.GetKey;
import io.olvid.keycloak.rest.api.Me;
import io.olvid.keycloak.rest.api.PutKey;
import io.olvid.keycloak.rest.api.RevocationTest;
import io.olvid.keycloak.rest.api.Search;
import io.olvid.keycloak.rest.api.Verify;

import javax.persistence.EntityManager;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class RestProvider implements RealmResourceProvider {
    private final KeycloakSession session;
    private final EntityManager em;
    private final ObjectMapper objectMapper;

    public RestProvider(KeycloakSession session, EntityManager em) {
        this.session = session;
        this.em = em;
        // One mapper per provider, reused by every entry point that this request creates.
        this.objectMapper = new ObjectMapper();
        // Null fields are left out of every reply, so an AuthenticationDiscovery.Authentication
        // with only realm set serializes as {"realm":"..."} with no username or email keys.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public Object getResource() {
        // Returning this makes this object the JAX-RS resource, so the @Path methods below are
        // resolved against it.
        return this;
    }

    /**
     * Nothing to release here: the entity manager belongs to the session's JPA provider, not to
     * this object.
     */
    @Override
    public void close() {
    }

    @GET
    @Path("ping")
    @Produces("text/plain")
    public Response ping() {
        return Response.ok("pong", MediaType.TEXT_PLAIN).build();
    }

    /**
     * The same method answers both GET and POST, and passes whatever body bytes arrive straight to
     * Me.
     */
    @GET
    @POST
    @Path("me")
    @Produces(MediaType.APPLICATION_JSON)
    public Response me(byte[] postData) {
        System.out.println("Called \"me\"");
        return new Me(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("putKey")
    @Produces(MediaType.APPLICATION_JSON)
    public Response putKey(byte[] postData) {
        System.out.println("Called \"putKey\"");
        return new PutKey(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("getKey")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKey(byte[] postData) {
        System.out.println("Called \"getKey\"");
        return new GetKey(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(byte[] postData) {
        System.out.println("Called \"search\"");
        return new Search(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("verify")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response verify(byte[] postData) {
        System.out.println("Called \"verify\"");
        return new Verify(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("revocationTest")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response revocationTest(byte[] postData) {
        System.out.println("Called \"revocationTest\"");
        return new RevocationTest(session, em, objectMapper).entryPoint(postData);
    }

    /**
     * Unlike the endpoints above, this call and authenticationDiscovery print nothing when called.
     */
    @POST
    @Path("configuration")
    @Produces(MediaType.TEXT_HTML)
    public Response configuration(byte[] postData) {
        return new Configuration(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("authenticationDiscovery")
    @Produces(MediaType.TEXT_HTML)
    public Response authenticationDiscovery(byte[] postData) {
        return new AuthenticationDiscovery(session, em,objectMapper).entryPoint(postData);
    }

    @GET
    @Path("olvidMetrics")
    @Produces("text/plain")
    public Response olvidMetrics(byte[] postData) {
        // The setting is read for "master" whatever realm the request came through, and a missing
        // setting counts as false.
        if (OlvidConfigurationDao.getBooleanConfiguration(em, "master", "enablePrometheusMetrics", false)) {
            // The exporter writes into the response stream when the container sends the body, not
            // while this method runs.
            StreamingOutput stream = out -> PrometheusExporter.getInstance().export(out);
            return Response.ok(stream).build();
        } else {
            // When metrics are off, the endpoint answers as if it did not exist.
            return Response.status(Response.Status.NOT_FOUND).entity("Not found").build();
        }
    }
}
