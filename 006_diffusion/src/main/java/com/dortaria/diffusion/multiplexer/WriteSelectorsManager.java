package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;
import com.dortaria.diffusion.api.internal.config.WriteSelectorConfigImpl;
import com.dortaria.diffusion.io.nio.WriteSelector;
import com.dortaria.diffusion.io.nio.WriteSelectorFactory;
import com.dortaria.diffusion.time.SystemTimeSource;

import java.nio.channels.SocketChannel;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides pool of write selector instances.
 *
 */
public enum WriteSelectorsManager {

    /**
     * Created on first use of the enum, such as start() or requestNotifyOnWrite, and the
     * configuration is read at that moment.
     */
    INSTANCE;

    /** Pool name. */
    private static final String SELECTOR_NAME = "Write Selector";

    /** Logger. */
    private final Logger LOG = LoggerFactory.getLogger(WriteSelectorsManager.class);
    /** The write selectors. */
    private final WriteSelector[] selectors;
    /** The load balancer algorithm. */
    private final LoadBalancerAlgorithm<WriteSelector> algorithm;
    /** Configuration. */
    private final WriteSelectorConfig config;

    /**
     * Convenience constructor.
     */
    private WriteSelectorsManager() {
        this(new WriteSelectorFactory(new SystemTimeSource()));
    }

    /**
     * Constructor.
     *
     * @param writeSelectorFactory
     *            Create selector instances.
     */
    WriteSelectorsManager(final WriteSelectorFactory writeSelectorFactory) {
        LOG.debug("Starting write selectors manager.");
        final RootConfig config = ConfigManager.getConfig();
        final WriteSelectorConfigImpl selectorsConfig = (WriteSelectorConfigImpl) config.getWriteSelectors();
        selectorsConfig.setLocked(true);
        this.config = selectorsConfig;
        // A size of zero or less makes the enum fail to initialize. After this check the array
        // always has at least one selector.
        if(selectorsConfig.getSize() <= 0) {
            throw new RuntimeException("Invalid number of selectors");
        }
        final int threadPriority = selectorsConfig.getThreadPriority();
        final int queueSize = selectorsConfig.getQueueSize();

        // Each call to getSize() must return the same value, or the array length and the loop
        // bound disagree.
        this.selectors = new WriteSelector[selectorsConfig.getSize()];
        for (int i = 0; i < selectorsConfig.getSize(); i++) {
            //create thread name
            final String name = getSelectorName(i);
            //create selector
            final WriteSelector selector = writeSelectorFactory.create(name, threadPriority, queueSize);
            //put to array
            this.selectors[i] = selector;
        }
        //create load balancer algorithm
        final MultiplexerConfig.LoadBalancer loadBalancer = selectorsConfig.getLoadBalancer();
        LoadBalancerAlgorithm<WriteSelector> algorithm = null;
        // Any other setting, including null, falls back to round robin below.
        if(loadBalancer == MultiplexerConfig.LoadBalancer.ROUND_ROBIN) {
            algorithm = new RoundRobinAlgorithm<WriteSelector>(selectors);
            LOG.debug("Using 'round robin' algorithm.");
        } else if(loadBalancer == MultiplexerConfig.LoadBalancer.LEAST_CLIENTS) {
            // Compares getLoad() values.
            algorithm = new LeastLoadAlgorithm<WriteSelector>(selectors, new Comparator<WriteSelector>() {
                @Override
                public int compare(final WriteSelector o1, final WriteSelector o2) {
                    return Integer.compare(o1.getLoad(), o2.getLoad());
                }
            });
            LOG.debug("Using 'least clients' algorithm.");
        }
        if(algorithm == null) {
            //fall back to round robin
            algorithm = new RoundRobinAlgorithm<WriteSelector>(selectors);
        }
        this.algorithm = algorithm;
    }

    /**
     * Return write selector.
     *
     * @return A write selector.
     */
    private WriteSelector getSelector() {
        // With one selector, the algorithm is bypassed, so the least-clients scan never runs.
        if(selectors.length == 1) {
            //no need to balance when only one selector available
            return this.selectors[0];
        } else {
            return this.algorithm.next();
        }
    }

    /**
     * Request a notification when the given socket channel is ready to be written to.
     *
     * @param channel The channel to monitor.
     * @param callbacks The reference to call when the channel is ready.
     */
    public static void requestNotifyOnWrite(final SocketChannel channel, final WriteSelector.WriteSelectorCallbacks callbacks) {
        // The first access to INSTANCE runs the constructor, which can throw if the configuration
        // is invalid.
        final WriteSelector selector = INSTANCE.getSelector();
        //deadline after which the channel write should no longer be waited for
        final long timeoutDeadline = System.currentTimeMillis() + INSTANCE.config.getTimeout();
        selector.requestNotifyOnWrite(channel, timeoutDeadline, callbacks);
    }

    /**
     * Make static call to singleton cause it is needed to initialize singleton explicitly on system start
     */
    public static void start() {}

    /**
     * Create thread name for selector at the given index.
     *
     * @param number The number of selector.
     * @return The selector name.
     */
    private static String getSelectorName(final int number) {
        // For example, index 2 gives "Write Selector 2".
        return SELECTOR_NAME + ' ' + number;
    }
}
