/*
 * Holds the channel factory, the message-channel factories keyed by transport, the handshake
 * factory and the shared thread pools used while a connection cascades through downgrades and
 * redirects. Each method hands its work straight to one of these collaborators. Handshakes created
 * here get whatever background pool was last resolved, which is null until
 * resolveBackgroundThreadPool has run.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class CascadeDriverContext {
    private final NetworkChannelFactory theNetworkChannelFactory;
    private final Map<SessionAttributes.Transport, ClientMessageChannelFactory> theMessageChannelFactories;
    private final OutboundHandshakeFactory theHandshakeFactory;
    private final CommonThreadPools theThreadPools;
    /**
     * Volatile so that a pool resolved on one thread is seen when another thread creates a
     * handshake.
     */
    private volatile ScheduledExecutorService theBackgroundThreadPool;

    CascadeDriverContext(
        NetworkChannelFactory networkChannelFactory,
        Map<SessionAttributes.Transport, ClientMessageChannelFactory> messageChannelFactories,
        OutboundHandshakeFactory handshakeFactory,
        CommonThreadPools threadPools) {
        theNetworkChannelFactory = networkChannelFactory;
        theMessageChannelFactories = messageChannelFactories;
        theHandshakeFactory = handshakeFactory;
        theThreadPools = threadPools;
    }

    /**
     * Reads the pool again on each call and replaces any pool stored earlier.
     */
    void resolveBackgroundThreadPool() {
        theBackgroundThreadPool = theThreadPools.getBackgroundThreadPool();
    }

    /**
     * Any ConnectionException from the factory propagates unchanged to the caller.
     */
    NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        NetworkContext networkContext) throws ConnectionException {
        return theNetworkChannelFactory.createChannel(
            serverDetails,
            initialBuffer,
            networkContext);
    }

    /**
     * Plain lookup in the map given at construction; nothing here supplies a default for a
     * transport without an entry.
     */
    ClientMessageChannelFactory getMessageChannelFactory(final SessionAttributes.Transport transport) {
        return theMessageChannelFactories.get(transport);
    }

    OutboundHandshake createOutboundHandshake(
        ServerDetails serverDetails,
        int maximumMessageSize) {
        return theHandshakeFactory.create(
            serverDetails,
            maximumMessageSize,
            theBackgroundThreadPool);
    }
}
