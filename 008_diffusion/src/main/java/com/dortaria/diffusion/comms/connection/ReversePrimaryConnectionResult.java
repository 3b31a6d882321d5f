package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * The result of a reverse connection by a primary server.
 */
@Immutable
public final class ReversePrimaryConnectionResult {

    private final NetworkChannel networkChannel;
    private final ByteBuffer initialBuffer;
    private final ServerDetails serverDetails;

    /**
     * Constructor.
     *
     * @param networkChannel the connected channel
     * @param initialBuffer the buffer holding any data read after the handshake
     * @param serverDetails the details of the server connected to
     */
    public ReversePrimaryConnectionResult(
        NetworkChannel networkChannel,
        ByteBuffer initialBuffer,
        ServerDetails serverDetails) {
        this.networkChannel = networkChannel;
        this.initialBuffer = initialBuffer;
        this.serverDetails = serverDetails;
    }

    /**
     * @return the connected channel
     */
    public NetworkChannel getNetworkChannel() {
        return networkChannel;
    }

    /**
     * @return the buffer holding any data read after the handshake
     */
    public ByteBuffer getInitialBuffer() {
        return initialBuffer;
    }

    /**
     * @return the details of the server connected to
     */
    public ServerDetails getServerDetails() {
        return serverDetails;
    }
}
