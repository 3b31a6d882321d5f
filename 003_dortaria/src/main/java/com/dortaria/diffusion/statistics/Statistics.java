package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.dortaria.diffusion.statistics.reporters.StatisticsReporter;

/**
 * Allows access to the statistics gathering engine.
 */
public final class Statistics {
    /**
     * <p>
     * Registers a statistics handler with the server.
     * </p>
     *
     * @param handler the handler to register
     * @throws APIException if the handler can't be registered
     */
    @SuppressWarnings("unchecked")
    public static void registerHandler(StatisticsHandler handler) throws APIException {
        // Every exception, including runtime ones, is wrapped, so callers only need to handle
        // APIException.
        try {
            StatisticsService.registerHandler(handler);
        } catch (Exception e) {
            throw new APIException("Unable to register Handler", e);
        }
    }

    /**
     * <p>
     * Removes a statistics handler from the server.
     * </p>
     *
     * @param handler the handler to remove
     */
    @SuppressWarnings("unchecked")
    public static void removeHandler(StatisticsHandler handler) {
        // Not wrapped: any exception from the service reaches the caller as is.
        StatisticsService.removeHandler(handler);
    }

    /**
     * <p>
     * Loads a new reporter with the server.
     * </p>
     *
     * @param config the configuration of the reporter to load
     * @return the newly loaded reporter
     * @throws APIException if the reporter can't be loaded
     */
    public static StatisticsReporter loadReporter(ReporterConfig config) throws APIException {
        try {
            // The reporter is loaded first, then looked up under the name from its config. The
            // returned instance is whatever the service holds under that name.
            StatisticsService.loadReporter(config);
            return getReporterByName(config.getName());
        } catch (APIException e) {
            // The original APIException is kept as the cause.
            throw new APIException("Unable to load Reporter", e);
        }
    }

    /**
     * <p>
     * Returns an instance to the named reporter
     * </p>
     *
     * @return the named reporter
     */
    public static StatisticsReporter getReporterByName(String name) {
        return StatisticsService.getReporter(name);
    }

    /**
     * <p>
     * Stops a reporter object.
     * </p>
     *
     * @param reporter the reporter to remove
     */
    public static void stopReporter(StatisticsReporter reporter) {
        StatisticsService.removeReporter(reporter);
    }
}
