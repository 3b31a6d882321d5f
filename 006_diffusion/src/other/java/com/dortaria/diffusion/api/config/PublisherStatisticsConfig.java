package com.dortaria.diffusion.api.config;

/**
 * Interface through which the PublisherStatistics configuration may be modified.
 */
public interface PublisherStatisticsConfig extends Config {

    /**
     * Get the statistics configuration that controls these statistics.
     */
    @Deprecated
    StatisticsConfig getStatistics();

    /**
     * Determines whether Publisher statistic gathering is to be enabled.
     */
    boolean isEnabled();

    /**
     * Choose whether statistics gathering should take place.
     *
     * @param enabled {@code true} to enabled statistics gathering. {@code false} otherwise.
     */
    void setEnabled(boolean enabled);

    /**
     * Determines whether instance specific information is to be gathered.
     * @return {@code true} if the information is to be published; {@code false} otherwise.
     */
    boolean isInstanceMonitoringEnabled();

    /**
     * Determines whether instance specific information is to be gathered.
     *
     * @param enabled {@code true} if the information is to be published; {@code false} otherwise.
     */
    void setInstanceMonitoringEnabled(boolean enabled);
}
