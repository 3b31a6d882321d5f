package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

/**
 * Base class for the serialisers of {@link RemoteServers.RemoteServer} of
 * each protocol version.
 */
public abstract class AbstractRemoteServerSerialiser extends AbstractSerialiser<RemoteServers.RemoteServer> {

    /**
     * Constructor.
     */
    protected AbstractRemoteServerSerialiser() {
        super(RemoteServers.RemoteServer.class);
    }
}
