package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser of {@link ListRemoteServersResult} for protocol version 25.
 */
@CommandSerialiser(
    spec = "protocol25-list-remote-servers-result",
    valueType = ListRemoteServersResult.class)
public final class Protocol25ListRemoteServersResultSerialiser extends AbstractListRemoteServersResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     */
    public Protocol25ListRemoteServersResultSerialiser(final Protocol25RemoteServerSerialiser remoteServerSerialiser) {
        super(remoteServerSerialiser);
    }
}
