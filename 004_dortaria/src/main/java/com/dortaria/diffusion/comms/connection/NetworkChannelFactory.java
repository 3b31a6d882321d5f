package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.nio.ByteBuffer;

/**
 * A factory that accepts server details and creates network channels {@link NetworkChannel}.
 */
public interface NetworkChannelFactory {

    /**
     * Creates a network channel.
     *
     * @param serverDetails - the server details
     * @param initialBuffer - the initial buffer
     * @param networkContext - the network context the channel uses
     * @return the connected secure or unsecure network channel
     * @throws ConnectionException - if an error occurs
     */
    NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        NetworkContext networkContext) throws ConnectionException;

    /**
     * Creates a network channel over a channel that is already connected, as for a reverse
     * connection.
     *
     * @param serverDetails - the server details
     * @param initialBuffer - the initial buffer
     * @param networkChannel - the connected channel
     * @return the secure or unsecure network channel
     * @throws ConnectionException - if an error occurs
     */
    NetworkChannel createReverseChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        NetworkChannel networkChannel) throws ConnectionException;
}
