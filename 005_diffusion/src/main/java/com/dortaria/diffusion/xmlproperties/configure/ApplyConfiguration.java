package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Applies an {@link XmlConfigurationLoader} to a {@link ServerConfigImpl}.
 */
@Immutable
public final class ApplyConfiguration {
  /**
   * The configuration loader.
   */
  private final XmlConfigurationLoader loader;

  /**
   * Constructor.
   *
   * @param loader configuration loader
   */
  public ApplyConfiguration(XmlConfigurationLoader loader) {
    this.loader = loader;
  }

  /**
   * Configure the server using the provided configurators.
   *
   * @param serverConfig server config
   * @param configurators configurators to apply
   * @throws ConfigException on exception
   */
  private void configure(ServerConfigImpl serverConfig, Configurator...configurators) throws ConfigException {
    // Configurators run in argument order. The first ConfigException stops the ones after it from
    // running.
    for (Configurator configurator : configurators) {
      configurator.configure(loader, serverConfig);
    }
  }

  /**
   * Configure the server.
   *
   * @param serverConfig server config
   * @param bootstrapProperties bootstrap properties
   * @throws ConfigException on exception
   */
  public void configureServer(ServerConfigImpl serverConfig, Properties bootstrapProperties) throws ConfigException {
    // Logging runs last. It only replaces values that are still at their defaults, so anything set
    // by an earlier step keeps precedence.
    configure(serverConfig,
      new ApplyStatisticsConfiguration(),
      new ApplyServerConfiguration(),
      new ApplyManagementConfiguration(),
      new ApplyMimeConfiguration(),
      new ApplyWebServerConfiguration(),
      new ApplyConnectorsConfiguration(),
      new ApplyReplicationConfiguration(),
      new ApplyPropertiesConfiguration(bootstrapProperties),
      new ApplyLoggingConfiguration()
    );
  }

  /**
   * Interface to configure partial configurations.
   *
   * <p>Completely configures a server for a portion of its XML-based configuration.
   */
  public interface Configurator {
    /**
     * Apply the configuration to the provided server.
     *
     * @param configurer configuration loader
     * @param serverConfig server config
     * @throws ConfigException on exception
     */
    void configure(XmlConfigurationLoader configurer, ServerConfigImpl serverConfig) throws ConfigException;
  }
}
