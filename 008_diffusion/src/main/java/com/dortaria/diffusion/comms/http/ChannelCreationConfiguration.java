package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import net.jcip.annotations.Immutable;

/**
 * What a {@link MultiplexerChannelCreator} needs to create and register the
 * network channels of an HTTP polling connection.
 */
@Immutable
final class ChannelCreationConfiguration {

    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final NetworkContext networkContext;
    private final ExecutionPool executionPool;
    private final ReadChannelHandler initialHandler;

    /**
     * Constructor.
     *
     * @param networkChannelFactory creates the network channels
     * @param serverDetails the details of the server connected to
     * @param networkContext the network context of the channels
     * @param executionPool the pool that handles their input
     * @param initialHandler the handler of their input
     */
    ChannelCreationConfiguration(
        NetworkChannelFactory networkChannelFactory,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        ExecutionPool executionPool,
        ReadChannelHandler initialHandler) {
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.networkContext = networkContext;
        this.executionPool = executionPool;
        this.initialHandler = initialHandler;
    }

    NetworkChannelFactory getNetworkChannelFactory() {
        return networkChannelFactory;
    }

    ServerDetails getServerDetails() {
        return serverDetails;
    }

    NetworkContext getNetworkContext() {
        return networkContext;
    }

    ExecutionPool getExecutionPool() {
        return executionPool;
    }

    ReadChannelHandler getInitialHandler() {
        return initialHandler;
    }
}
