package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Statistics management.
 */
public interface StatisticsController {

    /**
     * Start the statistics.
     */
    void start();

    /**
     * Stop the statistics.
     */
    void stop();

    /**
     * @return  mbean that exposes the controller for all statistics.
     */
    Manageable getMBean();

    /**
     * Interface for {@link StatisticsController}.
     */
    @DocumentedMBean
    @Description("Interface for StatisticsService controller")
    interface StatisticsControllerMBean extends Manageable {

        /**
         * @return true if statistics are enabled; false otherwise.
         */
        @Description("See if the server-wide Statistics service is enabled")
        boolean isEnabled();

        /**
         * @param enabled true to enable the statistics; false to disable.
         */
        @Description("Set whether the Statistics service is enabled or not")
        void setEnabled(boolean enabled);

        /**
         * Return true if aggregate statistics for event publishers are enabled; false otherwise.
         *
         * @return true if aggregate statistics are enabled; false otherwise.
         */
        @Description("See if aggregate statistics for Event Publishers are enabled")
        boolean isServerStatisticsEnabled();

        /**
         * @param enabled true to enable aggregate statistics for event publishers.
         */
        @Description("Enable or disable aggregate statistics for Event Publishers")
        void setServerStatisticsEnabled(boolean enabled);

        /**
         * Return true if aggregate statistics for clients are enabled; false otherwise.
         *
         * @return true if aggregate statistics are enabled; false otherwise.
         */
        @Description("See if aggregate statistics for Clients are enabled")
        boolean isClientStatisticsEnabled();

        /**
         * @param enabled true to enable aggregate statistics for clients.
         */
        @Description("Enable or disable aggregate statistics for Clients")
        void setClientStatisticsEnabled(boolean enabled);

        /**
         * Return true if aggregate statistics for topics are enabled; false otherwise.
         *
         * @return true if aggregate statistics are enabled; false otherwise.
         */
        @Description("See if aggregate statistics for Topics are enabled")
        boolean isTopicStatisticsEnabled();

        /**
         * @param enabled true to enable aggregate statistics for topics.
         */
        @Description("Enable or disable aggregate statistics for Topics")
        void setTopicStatisticsEnabled(boolean enabled);

        /**
         * Return true if aggregate statistics for publishers are enabled; false otherwise.
         *
         * @return true if aggregate statistics are enabled; false otherwise.
         */
        @Description("See if aggregate statistics for Publishers are enabled")
        boolean isPublisherStatisticsEnabled();

        /**
         * @param enabled true to enable aggregate statistics for publishers.
         */
        @Description("Enable or disable aggregate statistics for Publishers")
        void setPublisherStatisticsEnabled(boolean enabled);
    }

}
