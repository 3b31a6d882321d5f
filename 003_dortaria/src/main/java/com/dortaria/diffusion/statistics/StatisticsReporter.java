package com.dortaria.diffusion.statistics;

/**
 * Handles publishing statistics updates to desired sinks.
 */
public interface StatisticsReporter {

    /**
     * @return Name of the reporter
     */
    public String getName();

    /**
     * Starts the reporter
     */
    public void start();

    /**
     * Stops the reporter
     */
    public void stop();

}
