/*
 * Holds one shared set of client networking resources: an inbound thread pool, a multiplexer
 * source, read selectors and a direct input buffer pool. The enum constant's constructor builds
 * and starts all of them once, during class initialization, and the package-private getters hand
 * out the same instances to every caller. The inbound pool must be created and started first,
 * because the multiplexer source reaches it through the thread-pool adapter built in the
 * constructor. The read selectors use the configuration as it stands when the class is first
 * initialized.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.comms.connection.OutboundSelectors;
import com.dortaria.diffusion.io.client.OutboundSelectorsImpl;
import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.client.ClientMultiplexerSource;
import com.dortaria.diffusion.threads.APIThreadPoolManager;
import com.dortaria.diffusion.threads.BackgroundThreadPool;
import com.dortaria.diffusion.threads.ThreadPoolManager;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPoolImpl;
import com.dortaria.diffusion.utils.bytebuffer.ClientByteBufferPoolImpl;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Singletons for the Client API.
 */
/* package */ enum ClassicClientSingletons {
    /**
     * The JVM runs the constructor once, when the enum class is initialized, so all getters return
     * already-started objects.
     */
    INSTANCE;

    private final ClientMultiplexerSource multiplexerSource;
    private final OutboundSelectors readSelectors;
    private final ExecutionPoolImpl inboundThreadPool;
    /**
     * Unlike the other fields, this pool is created in a field initializer rather than in the
     * constructor.
     */
    private final DirectByteBufferPool inputBufferPool = new ClientByteBufferPoolImpl();

    private ClassicClientSingletons() {
        final ThreadPoolManager threadPoolManager = ThreadPoolManager
            .getInstance();

        // Started here, before the adapter and multiplexer source that expose it, so they never
        // see an unstarted pool.
        inboundThreadPool = APIThreadPoolManager.createInboundThreadPool();
        inboundThreadPool.start();

        // The adapter looks up the background pool on each call rather than capturing it once at
        // construction.
        final CommonThreadPools clientThreads = new CommonThreadPools() {

            @Override
            public ScheduledExecutorService getBackgroundThreadPool() {
                try {
                    final BackgroundThreadPool btp =
                        threadPoolManager.getBackgroundPool();
                    return btp.getScheduledExecutorService();
                } catch (final APIException e) {
                    // Converts the checked APIException into an unchecked exception, keeping it as
                    // the cause.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public ExecutionPool getInboundThreadPool() {
                // The qualified this reads the enum instance's field from inside the anonymous
                // class.
                return ClassicClientSingletons.this.inboundThreadPool;
            }
        };
        multiplexerSource = new ClientMultiplexerSource(clientThreads);
        // Started once here, so every connection sharing this source gets a running instance.
        multiplexerSource.start();

        // Read once, so later configuration changes do not affect the selectors built below.
        final RootConfig configuration = ConfigManager.getConfig();

        readSelectors = new OutboundSelectorsImpl(configuration,
            new LockFreeSelectorFactory());
    }

    MultiplexerSource<Multiplexer> getMultiplexerSource() {
        return multiplexerSource;
    }

    OutboundSelectors getReadSelectors() {
        return readSelectors;
    }

    ExecutionPool getInboundThreadPool() {
        return inboundThreadPool;
    }

    DirectByteBufferPool getInputBufferPool() {
        return inputBufferPool;
    }
}
