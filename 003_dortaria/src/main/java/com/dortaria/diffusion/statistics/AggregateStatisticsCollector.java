package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Base class for all aggregate statistics collectors.
 */
// Not allowed to subclass nested types from this interface
@SuppressWarnings("checkstyle:hideutilityclassconstructor")
public interface AggregateStatisticsCollector extends StatisticsCollector {

    /** The collector that does nothing, for when statistics are disabled. */
    AggregateStatisticsCollector NULL_AGGREGATE_STATISTICS = new AggregateStatisticsCollector() {
        // The lifecycle methods do nothing, so callers can start and stop this collector without
        // first checking whether statistics are enabled.
        @Override
        public void stop() {
        }

        @Override
        public void start() {
        }

        @Override
        public String getName() {
            return "DISABLED";
        }

        @Override
        public AggregateStatisticsMBean getMBean() {
            // The disabled collector has no MBean. Callers must not register or dereference the
            // result for this instance.
            return null;
        }
    };

    /**
     * @return {@link AggregateStatisticsMBean}
     */
    AggregateStatisticsMBean getMBean();

    /**
     * Interface for a specific {@link AggregateStatisticsCollector}.
     */
    @DocumentedMBean
    @Description("Interface for a specific StatisticsCollector")
    interface AggregateStatisticsMBean extends Manageable {

        /** Type of this MBean. */
        String TYPE = "Statistics";

        /**
         * @return whether statistics collection is enabled
         */
        @Description("Whether statistics collection is enabled or not.")
        boolean isInstanceStatisticsEnabled();

        /**
         * @param enabled  whether statistics collection is enabled
         */
        @Description("Whether statistics collection is enabled or not.")
        void setInstanceStatisticsEnabled(boolean enabled);
    }
}
