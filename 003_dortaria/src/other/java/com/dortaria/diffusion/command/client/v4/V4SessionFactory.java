/*
 * Builds a V4 command session from a URL, principal, credentials and session attributes. create
 * parses the URL into server details and copies the timeouts, buffer sizes, local address and SSL
 * context from the attributes onto them. It then wraps them in connection details carrying the
 * credentials, encoded by the credentials tunnel. Finally it creates a fresh conversation set with
 * its own ID generator and returns a V4InternalSession over a new client connection. Checked
 * exceptions from URL parsing, the write timeout and the message size are rethrown as
 * IllegalArgumentException. The serialisers, conversation set factory and tunnel are shared by
 * every session this factory creates.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.client.ExternalClientConnectionImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.services.v4.V4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;

/**
 * An instance of {@link InternalSessionFactory} which constructs a V4 commands
 * session.
 */
public class V4SessionFactory implements InternalSessionFactory {

    /**
     * The same serialisation context is handed to every session created.
     */
    private final SerialisationContext serialisers;
    private final ConversationSetFactory conversationSetFactory;
    /**
     * Turns the client credentials into the string form carried by the connection details.
     */
    private final V4CredentialsTunnel credentialsTunnel;

    /**
     * Constructor.
     *
     * @param serialisers
     *            - the serialisation context.
     * @param conversationSetFactory
     *            - a factory for a set of conversations
     * @param credentialsTunnel
     *            - encodes credentials for the V4 connection
     */
    public V4SessionFactory(
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        V4CredentialsTunnel credentialsTunnel) {

        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.credentialsTunnel = credentialsTunnel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InternalSession create(
        String url,
        String principal,
        Credentials credentials,
        SessionAttributes sessionAttributes,
        MutableServiceRegistry serviceRegistry) {

        // Create a serverDetails object
        ServerDetails serverDetails;
        // An unparseable URL surfaces as IllegalArgumentException, with the APIException as its
        // cause, before any other setting is applied.
        try {
            serverDetails = ConnectionFactory.createServerDetails(url);
        } catch (APIException e) {
            throw new IllegalArgumentException("URL is not valid", e);
        }

        // Transfer settings onto the serverDetails
        serverDetails.setConnectionTimeout(sessionAttributes.getConnectionTimeout());
        try {
            serverDetails.setWriteTimeout(sessionAttributes.getWriteTimeout());
        } catch (APIException ex) {
            throw new IllegalArgumentException("Invalid write timeout", ex);
        }
        try {
            // The maximum message size goes to the configuration returned by ConfigManager, not
            // onto this session's server details. An invalid size is rethrown as
            // IllegalArgumentException.
            ConfigManager.getConfig().setMaximumMessageSize(sessionAttributes.getMaximumMessageSize());
        } catch (ConfigException ex) {
            throw new IllegalArgumentException("Invalid maximum message size", ex);
        }
        serverDetails.setInputBufferSize(sessionAttributes.getInputBufferSize());
        serverDetails.setOutputBufferSize(sessionAttributes.getOutputBufferSize());
        serverDetails.setLocalSocketAddress(sessionAttributes.getLocalSocketAddress());
        serverDetails.setSSLContext(sessionAttributes.getSslContext());

        // Create a connection details object
        final ConnectionDetails connectionDetails = ConnectionFactory.createConnectionDetails(serverDetails);

        // Set the users credentials
        connectionDetails.setCredentials(
            new com.dortaria.diffusion.api.Credentials(
                principal,
                credentialsTunnel.encodeAsString(credentials)));

        // Each call builds a new ID generator, so every session numbers its conversations
        // independently.
        final ConversationSet conversations = conversationSetFactory.create(
            new ConversationIdGenerator());

        // The session receives the url and principal again alongside the connection, together with
        // the shared serialisers, this session's own conversation set and the caller's service
        // registry.
        return new V4InternalSession(
            new ExternalClientConnectionImpl(
                null,
                connectionDetails,
                ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES),
            url,
            principal,
            serialisers,
            conversations,
            serviceRegistry);
    }
}
