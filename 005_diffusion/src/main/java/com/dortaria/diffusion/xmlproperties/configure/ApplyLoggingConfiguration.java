/*
 * Applies the directory and console log settings from Logs.xml to the server's logging
 * configuration. If the file is missing, it returns silently with no log message. Each XML value
 * replaces a server value only while that server value still equals the built-in default.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.logs.Logs;

import net.jcip.annotations.Immutable;

/**
 * CHECKSTYLE:OFF
 */
@Deprecated
@Immutable
final class ApplyLoggingConfiguration implements ApplyConfiguration.Configurator {
  /**
   * These defaults are used to detect whether the server value has already been changed from its
   * default.
   */
  private static final String DEFAULT_LOG_DIRECTORY = "logs";

  private static final String DEFAULT_CONSOLE_MONITORED_LOG = "Server.log";

  @Override
  public void configure(
      XmlConfigurationLoader loader,
      ServerConfigImpl server) throws ConfigException {
    Logs xmlLogs;
    try {
      xmlLogs = loader.create(Logs.class, KnownConfigurationTypes.LOGS, "Logs.xml");
    } catch (MissingResourceException e) {
      return;
    }
    LoggingConfig config = server.getLogging();
    String defaultLogDirectory = xmlLogs.getDefaultLogDirectory();
    String defaultLogDirectoryServer = server.getDefaultLogDirectory();
    // For example, if the server still has "logs" and the XML gives "var/log", the directory is
    // updated. If the server already has "custom", the XML value is ignored. An XML value of
    // "logs" or null changes nothing.
    if (DEFAULT_LOG_DIRECTORY.equals(defaultLogDirectoryServer) && defaultLogDirectory != null
        && !DEFAULT_LOG_DIRECTORY.equals(defaultLogDirectory)) {
      config.setDefaultLogDirectory(defaultLogDirectory);
    }
    String consoleMonitoredLog = xmlLogs.getConsoleMonitoredLog();
    String consoleMonitoredLogServer = server.getConsoleMonitoredLog();
    // The same rule applies to the console log: it is overridden only when the server still has
    // "Server.log" and the XML supplies a different non-null name.
    if (DEFAULT_CONSOLE_MONITORED_LOG.equals(consoleMonitoredLogServer) && consoleMonitoredLog != null
        && !DEFAULT_CONSOLE_MONITORED_LOG.equals(consoleMonitoredLog)) {
      config.setConsoleMonitoredLog(consoleMonitoredLog);
    }
  }
}
