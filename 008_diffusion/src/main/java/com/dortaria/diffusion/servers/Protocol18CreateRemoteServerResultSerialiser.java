package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

/**
 * Serialiser of {@link CreateRemoteServerResult} for protocol version 18.
 */
@CommandSerialiser(
    spec = "protocol18-create-remote-server-result",
    valueType = CreateRemoteServerResult.class)
public final class Protocol18CreateRemoteServerResultSerialiser extends AbstractCreateRemoteServerResultSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     * @param errorReportSerialiser The serialiser to use to serialise an error report.
     */
    public Protocol18CreateRemoteServerResultSerialiser(
        final Protocol18RemoteServerSerialiser remoteServerSerialiser,
        final ErrorReportSerialiser errorReportSerialiser) {

        super(remoteServerSerialiser, errorReportSerialiser);
    }
}
