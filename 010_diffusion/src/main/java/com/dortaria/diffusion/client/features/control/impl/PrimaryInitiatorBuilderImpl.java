/*
 * Holds a retry delay and combines it with the name, URLs and connector given to build to make a
 * primary initiator definition. build reads the current delay each time it is called and does not
 * reset it, so one builder can be used for several builds.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of primary initiator definitions.
 */
@NotThreadSafe
public final class PrimaryInitiatorBuilderImpl implements RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder {

    /**
     * 1000 milliseconds unless retryDelay is called.
     */
    private int retryDelay = 1000;

    @Override
    public RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder retryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    /**
     * List.copyOf detaches the URLs from the caller's list and rejects a null list or a null
     * element; the principal is empty and no credentials are set.
     */
    @Override
    public RemoteServers.PrimaryInitiator build(String name, List<String> urls, String connector) {
        // As a primary the server stores, the retry delay is the only connection option
        return new RemoteServerDefinitionImpl(
            RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR,
            Objects.requireNonNull(name, "name is null"),
            List.copyOf(urls),
            "",
            Collections.singletonMap(
                RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY, Integer.toString(retryDelay)),
            null,
            Objects.requireNonNull(connector, "connector is null"),
            CredentialsImpl.NO_CREDENTIALS);
    }
}
