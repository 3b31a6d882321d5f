package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;
import com.dortaria.diffusion.api.internal.config.WriteSelectorConfigImpl;
import com.dortaria.diffusion.io.InputOutputException;

import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager of {@link WriteSelector}s. Relies on {@link LoadBalancerAlgorithm}s
 * to select an available selector at a given moment. Selectors are registered
 * as {@link LoadBalanceable} objects, so they must implement a way to report
 * load to the algorithm.
 */
public enum WriteSelectorsManager {

    /** instance */
    INSTANCE;

    /** logger. */
    private final Logger LOG = LoggerFactory.getLogger(WriteSelectorsManager.class);

    /** Selector unique names */
    private final static String SELECTOR_NAME = "Write Selector";

    /**
     * Array with active selectors.
     * 
     */
    private final WriteSelector[] selectors;

    /**
     * Algorithm to balance selectors. Default value: RoundRobin. Value is taken
     * from configuration. See {@link WriteSelectorConfigImpl#getLoadBalancer()}
     */
    private final LoadBalancerAlgorithm algorithm;

    /**
     * Constructor that reads configuration and constructs all the selectors
     * associated.
     */
    WriteSelectorsManager() {

        // The constructor runs once, the first time the enum class is initialised.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting write selectors manager.");
        }
        final RootConfig config = ConfigManager.getConfig();
        // The configuration is locked before any value is read, so size, priority, queue size and
        // balancer cannot change underneath it.
        final WriteSelectorConfigImpl selectorsConfig = (WriteSelectorConfigImpl) config.getWriteSelectors();
        // lock configuration
        selectorsConfig.setLocked(true);
        // create selectors
        if (selectorsConfig.getSize() <= 0) {
            // Throwing here fails enum initialisation, so any later use of INSTANCE fails too.
            throw new RuntimeException("Invalid number of selectors");
        }
        this.selectors = new WriteSelector[selectorsConfig.getSize()];
        for (int i = 0; i < selectorsConfig.getSize(); i++) {
            // Selectors are created and started in index order, giving thread names "Write
            // Selector 0", "Write Selector 1", and so on.
            loadSelector(selectorsConfig, i);
        }
        // create an algorithm instance
        final MultiplexerConfig.LoadBalancer loadBalancer = selectorsConfig.getLoadBalancer();
        LoadBalancerAlgorithm algorithm = null;
        // A null or unrecognised balancer value matches neither branch and falls through to round
        // robin below.
        if (loadBalancer == MultiplexerConfig.LoadBalancer.ROUND_ROBIN) {
            algorithm = new RoundRobinAlgorithm();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Using 'round robin' algorithm.");
            }
        } else if (loadBalancer == MultiplexerConfig.LoadBalancer.LEAST_CLIENTS) {
            algorithm = new LeastLoadAlgorithm();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Using 'least clients' algorithm.");
            }
        }
        // unknown balancer, fall back to round robin
        if (algorithm == null) {
            algorithm = new RoundRobinAlgorithm();
        }
        // The algorithm receives the same array the manager holds, so both see the same selectors
        // at the same indices.
        algorithm.setBalanceables(this.selectors);
        this.algorithm = algorithm;

    }

    /**
     * Dummy method to launch write selectors.
     */
    public static void start() {
    // just force static initializer execution - it will launch all threads
    }

    /**
     * Creates a new selector using given config and incremental number.
     * 
     * @param config
     * @param number
     */
    private void loadSelector(final WriteSelectorConfig config, final int number) {
        final WriteSelector selector = createWriteSelector(config, number);
        this.selectors[number] = selector;
        try {
            // A start failure is logged, stops the selectors already started and fails manager
            // initialisation.
            selector.start();
        } catch (final InputOutputException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Unable to start selector, '{}'", getSelectorName(number), e);
            }
            for (int i = 0; i < number; i++) {
                this.selectors[i].requestStop();
            }
            throw new RuntimeException("Unable to start selector, '" + getSelectorName(number) + "'", e);
        }
    }

    /**
     * Creates a new write selector from given config and incremental id.
     * 
     * @param config
     * @param number
     * @return new selector, unstarted.
     */
    private WriteSelector createWriteSelector(final WriteSelectorConfig config, final int number) {
        final String name = getSelectorName(number);
        return new WriteSelector(name, config.getThreadPriority(), config.getQueueSize());
    }

    /**
     * Gets a selector using the algorithm.
     * 
     * @return the chosen selector.
     */
    private WriteSelector getSelector() {
        // With a single selector the algorithm is bypassed.
        if (selectors.length == 1) {
            return selectors[0];
        }
        return (WriteSelector) this.algorithm.getBalanceable();
    }

    /**
     * Chooses selector and hands a task.
     * 
     * @param channel
     * @param timeoutDeadline
     * @param callbacks
     */
    public static void requestNotifyOnWrite(final SocketChannel channel, final long timeoutDeadline, final WriteSelector.WriteSelectorCallbacks callbacks) {
        // Every call may land on a different selector, as chosen by the balancing algorithm.
        final WriteSelector selector = WriteSelectorsManager.INSTANCE.getSelector();
        selector.requestNotifyOnWrite(channel, timeoutDeadline, callbacks);
    }

    /**
     * Computes selector name based on the index.
     * 
     * @param number
     * @return selector name.
     */
    private static String getSelectorName(final int number) {
        // For example, 3 gives "Write Selector 3".
        return SELECTOR_NAME + " " + number;
    }
}
