/*
 * Switches the four kinds of aggregate statistics collector (publisher, client, topic and server
 * event) on and off, both from configuration and through a management bean. A global flag gates
 * start(), which turns each CollectorToggle on or off to match its own section of
 * StatisticsConfig, while stop() turns all four off. Each toggle builds its collector from the
 * AggregateProvider when enabled, starts it and registers its bean, and tears it down in reverse
 * order when disabled. Flags are atomic and act only on a real change, so repeated enable or
 * disable calls do nothing.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Statistics Service control interface.
 */
public class StatisticsControllerImpl implements StatisticsController {

    /**
     * Global switch, seeded from config.isEnabled(); start() does nothing while it is false, but
     * stop() and the per-kind bean setters act regardless of it.
     */
    private final AtomicBoolean isEnabled = new AtomicBoolean(false);

    private final StatisticsConfig config;
    private final CollectorToggle publishers;
    private final CollectorToggle clients;
    private final CollectorToggle topics;
    private final CollectorToggle events;

    /**
     * Constructor for the Service controller
     * @param config
     * @param provider
     */
    public StatisticsControllerImpl(StatisticsConfig config,
                                    AggregateProvider provider) {

        this.config = config;
        this.isEnabled.set(config.isEnabled());

        // Each toggle overrides only construct(); the instance-monitoring flag is read from config
        // each time a collector is built, so a config change takes effect the next time that
        // toggle is enabled.
        this.publishers = new CollectorToggle() {

            @Override
            AggregateStatisticsCollector construct() {
                boolean instances = config.getPublisherStatistics().isInstanceMonitoringEnabled();
                return provider.createAggregatePublisherStatistics(instances);
            }
        };

        this.clients = new CollectorToggle() {

            @Override
            AggregateStatisticsCollector construct() {
                boolean instances = config.getClientStatistics().isInstanceMonitoringEnabled();
                return provider.createAggregateClientStatistics(instances);
            }
        };

        this.topics = new CollectorToggle() {

            @Override
            AggregateStatisticsCollector construct() {
                boolean instances = config.getTopicStatistics().isInstanceMonitoringEnabled();
                return provider.createAggregateTopicStatistics(instances);
            }
        };

        this.events = new CollectorToggle() {

            @Override
            AggregateStatisticsCollector construct() {
                // Event publisher collectors take their instance-monitoring flag from the server
                // statistics section, the same section start() uses to enable this toggle.
                boolean instances = config.getServerStatistics().isInstanceMonitoringEnabled();
                return provider.createAggregateEventPublisherStatistics(instances);
            }
        };

    }

    @Override
    public void start() {

        // Enabling has two levels: a collector runs only when both the global flag and its own
        // section's flag are true, and a section set to false turns off a toggle that was on.
        if (isEnabled.get()) {
            publishers.setEnabled(config.getPublisherStatistics().isEnabled());
            clients.setEnabled(config.getClientStatistics().isEnabled());
            topics.setEnabled(config.getTopicStatistics().isEnabled());
            events.setEnabled(config.getServerStatistics().isEnabled());
        }
    }

    @Override
    public void stop() {

        // Disables every toggle without touching the global flag, so a later start() with the flag
        // still set re-enables whatever the configuration then says.
        publishers.setEnabled(false);
        clients.setEnabled(false);
        topics.setEnabled(false);
        events.setEnabled(false);

    }

    @Override
    public Manageable getMBean() {

        // A new bean object is built on each call, but all of them read and write the same flag
        // and toggles, so they share one state.
        return new StatisticsControllerMBean() {

            @Override
            public String getManagementType() {
                return "Statistics";
            }

            @Override
            public String getManagementName() {
                return "Statistics Service";
            }

            @Override
            public boolean isEnabled() {
                return isEnabled.get();
            }

            @Override
            public void setEnabled(boolean enabled) {
                // The flag is switched before start() or stop() runs, which matters because
                // start() checks it: setEnabled(true) from false sets it to true, then start()
                // passes its check. If the flag already equals the value the swap fails and
                // nothing is called.
                if (isEnabled.compareAndSet(!enabled, enabled)) {
                    if (enabled) {
                        StatisticsControllerImpl.this.start();
                    }
                    else {
                        StatisticsControllerImpl.this.stop();
                    }
                }
            }

            @Override
            public boolean isServerStatisticsEnabled() {
                return events.isEnabled();
            }

            // The per-kind setters go straight to the toggle without consulting the global flag.
            @Override
            public void setServerStatisticsEnabled(boolean enabled) {
                events.setEnabled(enabled);
            }

            @Override
            public boolean isClientStatisticsEnabled() {
                return clients.isEnabled();
            }

            @Override
            public void setClientStatisticsEnabled(boolean enabled) {
                clients.setEnabled(enabled);
            }

            @Override
            public boolean isTopicStatisticsEnabled() {
                return topics.isEnabled();
            }

            @Override
            public void setTopicStatisticsEnabled(boolean enabled) {
                topics.setEnabled(enabled);
            }

            @Override
            public boolean isPublisherStatisticsEnabled() {
                return publishers.isEnabled();
            }

            @Override
            public void setPublisherStatisticsEnabled(boolean enabled) {
                publishers.setEnabled(enabled);
            }
        };
    }


    /**
     * Handles toggling an aggregate statistics collector.
     */
    abstract static class CollectorToggle {

        /**
         * Holds the running collector, or the NULL_AGGREGATE_STATISTICS sentinel when none is
         * running; start() and stop() swap between the two.
         */
        private final AtomicReference<AggregateStatisticsCollector> reference;
        private AtomicBoolean isEnabled = new AtomicBoolean(false);

        /**
         * Constructor for a controlled {@link AggregateStatisticsCollector}
         */
        CollectorToggle() {

            this.reference = new AtomicReference<AggregateStatisticsCollector>(AggregateStatisticsCollector.NULL_AGGREGATE_STATISTICS);
        }

        /**
         * @return Underlying collector
         */
        public AggregateStatisticsCollector get()
        {
            return reference.get();
        }

        /**
         * @return boolean enabled
         */
        public boolean isEnabled() {
            return isEnabled.get();
        }

        /**
         * Set Enabled state of the statistics collector.
         * @param enabled
         */
        public void setEnabled(boolean enabled) {

            // Acts only on a change: calling setEnabled(true) twice flips false to true and starts
            // once, then the second swap fails because the flag is no longer false.
            if (isEnabled.compareAndSet(!enabled, enabled)) {
                if (enabled) {
                    start();
                }
                else {
                    stop();
                }
            }
        }

        /**
         * Creates, starts and registers the managed collector if none is running
         */
        public void start() {

            // construct() is evaluated as an argument before the swap, so a collector is built on
            // each call; it is installed, started and registered only when the slot still holds
            // the sentinel, and otherwise it is dropped unstarted.
            if (reference.compareAndSet(AggregateStatisticsCollector.NULL_AGGREGATE_STATISTICS,
                                        construct())) {
                reference.get().start();
                // Registration follows start(), so the bean exposed through management belongs to
                // a collector that is already running.
                ManagementService.registerAnnotated(reference.get().getMBean(),
                                                    AggregateStatisticsCollector.AggregateStatisticsMBean.class);
            }

        }

        /**
         * Unregisters and stops the managed collector
         */
        public void stop() {
            AggregateStatisticsCollector old = reference.get();
            // The bean is unregistered before the collector is stopped, the reverse of start();
            // only the caller whose swap succeeds does this cleanup.
            if(reference.compareAndSet(old, AggregateStatisticsCollector.NULL_AGGREGATE_STATISTICS)) {
                ManagementService.unregister(old.getMBean());
                old.stop();
            }

        }

        /**
         * Creates the collector to manage
         * @return
         */
        abstract AggregateStatisticsCollector construct();

    }

}
