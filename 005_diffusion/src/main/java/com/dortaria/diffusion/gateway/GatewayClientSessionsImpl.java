package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in memory version of the Gateway validations.
 * This is aware that there may be more than one Gateway in a cluster with the same client id, so keep all validated
 * sessions and if and when one if registered, treat all the other validated connection as passive where the configuration
 * is the same.
 */
@NotThreadSafe
public class GatewayClientSessionsImpl implements GatewayClientSessions {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayClientSessionsImpl.class);
    private final Map<GatewayClientKey, GatewayClientDetails> theClientSessionDetails;

    /**
     * Constructor.
     */
    public GatewayClientSessionsImpl() {
        theClientSessionDetails = new HashMap<>();
    }

    /**
     * Not thread safe.
     */
    @Override
    public GatewayValidationResponse validateClient(
        SessionId sessionId,
        GatewayClientKey clientKey,
        ConfigurationMode configurationMode,
        byte[] hash) {
        return theClientSessionDetails.computeIfAbsent(clientKey, k -> new GatewayClientDetails())
            .validate(sessionId, configurationMode, hash);
    }

    /**
     * Not thread safe.
     */
    @Override
    public void registerClient(
        GatewayClientKey clientKey,
        InternalSessionId sessionId) {
        theClientSessionDetails.computeIfAbsent(clientKey, k -> new GatewayClientDetails()).register(sessionId);
        LOG.debug("Gateway clients after registration: {}", theClientSessionDetails);
    }

    @Override
    public boolean hasRegisteredClient(GatewayClientKey clientKey) {
        final GatewayClientDetails clientDetails = theClientSessionDetails.get(clientKey);
        return clientDetails != null && clientDetails.isRegistered();
    }

    /**
     * {@inheritDoc}.<br>
     * Removes the details for the client key once no sessions remain for it.
     */
    @Override
    public final void clientClosed(InternalClient client) {
        final GatewayClientKey clientKey = getGatewayClientKey(client);
        final GatewayClientDetails clientDetails = theClientSessionDetails.get(clientKey);
        if (clientDetails != null
            && clientDetails.removeSession(client.getSessionId())) {
            removeClientDetails(clientKey);
        }
    }

    /**
     * Use with caution, there is nothing preventing users from changing the resulting client details and as the
     * authorisation of validations and register modify the same structure, it has the potential to be used for
     * malicious intent. Use this only for test purposes.
     *
     * @param clientKey the key of the client to get client details for.
     * @return the found client details.
     */
    @Override
    public final GatewayClientDetails getClientDetails(GatewayClientKey clientKey) {
        return theClientSessionDetails.get(clientKey);
    }

    /**
     * Removes the details for the key.
     *
     * @param clientKey the key to remove.
     */
    protected final void removeClientDetails(GatewayClientKey clientKey) {
        theClientSessionDetails.remove(clientKey);
    }

    private static GatewayClientKey getGatewayClientKey(InternalClient client) {
        final SessionProperties sessionProperties = client.getSessionProperties();
        return new GatewayClientKey(
            sessionProperties.getProperty("$GatewayType"),
            sessionProperties.getProperty("$GatewayId"));
    }
}
