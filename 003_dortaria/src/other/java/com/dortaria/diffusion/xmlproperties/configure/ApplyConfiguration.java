package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Class for applying xml configuration
 */
@Immutable
public final class ApplyConfiguration {

    private final XmlConfigurationLoader loader;

    /**
     * Create an instance.
     *
     * @param loader source of configuration
     */
    public ApplyConfiguration(XmlConfigurationLoader loader) {
        this.loader = loader;
    }

    /**
     * Configure logging.
     *
     * @param config configuration
     * @param bootstrapConfig bootstrap configuration
     * @throws com.dortaria.diffusion.api.config.ConfigException if configuration is invalid.
     */
    public void configureLogging(ServerConfigImpl config, BootstrapConfig bootstrapConfig) throws ConfigException {
        // Logging has its own call instead of being in the configureServer list, so the caller
        // decides when it runs relative to the server configurators.
        new ApplyLoggingConfiguration().configure(loader, config, bootstrapConfig);
    }

    /**
     * Configure server.
     *
     * @param config configuration
     * @param bootstrapConfig bootstrap configuration
     * @throws com.dortaria.diffusion.api.config.ConfigException if configuration is invalid.
     */
    public void configureServer(ServerConfigImpl config, BootstrapConfig bootstrapConfig) throws ConfigException {
        // The configurators run in this order against the same config, so a later one sees values
        // an earlier one set. New instances are created on every call.
        final List<Configurator> configurators = Arrays.asList(
            new ApplyStatisticsConfiguration(),
            new ApplyServerConfiguration(),
            new ApplyMimeConfiguration(),
            new ApplyManagementConfiguration(),
            new ApplyWebServerConfiguration(),
            new ApplyConnectorsConfiguration(),
            new ApplyPublishersConfiguration(),
            new ApplyReplicationConfiguration());

        for (Configurator configurator : configurators) {
            // The first ConfigException stops the loop. Configurators later in the list are then
            // not applied, and config is left partly updated.
            configurator.configure(loader, config, bootstrapConfig);
        }
    }

    /**
     * Configurator interface
     */
    interface Configurator {

        /**
         * Configure server
         *
         * @param configureer source of configuration
         * @param server server configuration
         * @param bootstrapConfig bootstrap configuration
         * @throws ConfigException if configuration is invalid
         */
        void configure(final XmlConfigurationLoader configureer,
                       ServerConfigImpl server,
                       BootstrapConfig bootstrapConfig) throws ConfigException;
    }
}
