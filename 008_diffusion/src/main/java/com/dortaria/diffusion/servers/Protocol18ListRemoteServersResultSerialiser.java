package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser of {@link ListRemoteServersResult} for protocol version 18.
 */
@CommandSerialiser(
    spec = "protocol18-list-remote-servers-result",
    valueType = ListRemoteServersResult.class)
public final class Protocol18ListRemoteServersResultSerialiser extends AbstractListRemoteServersResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     */
    public Protocol18ListRemoteServersResultSerialiser(final Protocol18RemoteServerSerialiser remoteServerSerialiser) {
        super(remoteServerSerialiser);
    }
}
