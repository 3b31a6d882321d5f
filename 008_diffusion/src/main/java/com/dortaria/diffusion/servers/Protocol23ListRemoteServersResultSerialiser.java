package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser of {@link ListRemoteServersResult} for protocol version 23.
 */
@CommandSerialiser(
    spec = "protocol23-list-remote-servers-result",
    valueType = ListRemoteServersResult.class)
public final class Protocol23ListRemoteServersResultSerialiser extends AbstractListRemoteServersResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     */
    public Protocol23ListRemoteServersResultSerialiser(final Protocol23RemoteServerSerialiser remoteServerSerialiser) {
        super(remoteServerSerialiser);
    }
}
