/*
 * Reads Logs.xml and applies it to the server's logging configuration. Each log definition becomes
 * a LogConfig added by name, and then the document's top-level settings are copied. Last, the
 * diffusion home, config, licence and public keystore locations are copied from the bootstrap
 * configuration into the server configuration. Absent XML values, read as null, leave the existing
 * settings untouched.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.logs.Logs;
import com.dortaria.diffusion.xmlproperties.logs.XmlLogDefinition;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure logging.
 *
 */
@Immutable
final class ApplyLoggingConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = LoggerFactory.getLogger(ApplyLoggingConfiguration.class);

    @Override
    public void configure(final XmlConfigurationLoader loader, ServerConfigImpl serverConfig,
                          BootstrapConfig bootstrapConfig) throws ConfigException {
        // Nothing to do without a file.
        final Logs xmlLogs;
        // When Logs.xml is missing the method returns here, which also skips the four bootstrap
        // location updates at the end.
        try {
            xmlLogs = loader.create(Logs.class, KnownConfigurationTypes.LOGS, "Logs.xml");
        } catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }

        final LoggingConfig loggingConfig = serverConfig.getLogging();
        // configureLog may throw ConfigException, which is not caught, so one bad log stops the
        // remaining logs, the top-level settings and the bootstrap updates.
        for (XmlLogDefinition xmlLog : xmlLogs.getLogs()) {
            configureLog(loggingConfig, xmlLog);
        }

        String stringValue = xmlLogs.getServerLog();
        if (stringValue != null) {
            loggingConfig.setServerLog(stringValue);
        }

        Boolean booleanValue = xmlLogs.isAsyncLogging();
        if (booleanValue != null) {
            loggingConfig.setAsyncLogging(booleanValue);
        }

        Integer integerValue = xmlLogs.getLoggingQueueSize();
        if (integerValue != null) {
            loggingConfig.setLoggingQueueSize(integerValue);
        }

        booleanValue = xmlLogs.isThreadNameLogging();
        if (booleanValue != null) {
            loggingConfig.setLogThreadNames(booleanValue);
        }

        stringValue = xmlLogs.getConsoleLogLevel();
        if (stringValue != null) {
            // A level name that fromString does not recognise gives null and is dropped, so the
            // console keeps its previous level.
            final LogDescription.LogLevel logLevel = LogDescription.LogLevel.fromString(stringValue);
            if (logLevel != null) {
                loggingConfig.setConsoleLogLevel(logLevel);
            }
        }

        stringValue = xmlLogs.getDefaultLogDirectory();
        if (stringValue != null) {
            loggingConfig.setDefaultLogDirectory(stringValue);
        }

        booleanValue = xmlLogs.isLogMessageData();
        if (booleanValue != null) {
            loggingConfig.setLogMessageData(booleanValue);
        }

        // Update values from bootstrap config.
        serverConfig.setDiffusionHome(bootstrapConfig.getDiffusionHome());
        // The bootstrap values are copied without a null check, unlike the XML values above.
        serverConfig.setConfigLocation(bootstrapConfig.getConfigLocation());
        serverConfig.setLicenseLocation(bootstrapConfig.getLicenseLocation());
        serverConfig.setPublicKeystore(bootstrapConfig.getPublicKeystore());
    }

    private void configureLog(LoggingConfig loggingConfig, XmlLogDefinition xmlLog) throws ConfigException {
        // The log is added under its name before its fields are copied.
        final LogConfig logConfig = loggingConfig.addLog(xmlLog.getName());
        Boolean booleanValue;
        Integer integerValue;
        String stringValue;

        booleanValue = xmlLog.isFileAppend();
        if (booleanValue != null) {
            logConfig.setFileAppend(booleanValue);
        }

        booleanValue = xmlLog.isRotateDaily();
        if (booleanValue != null) {
            logConfig.setRotateDaily(booleanValue);
        }

        integerValue = xmlLog.getRotationPeriod();
        final TimeUnit rotationUnit = xmlLog.getRotationUnit();
        // Period and unit are applied as a pair. A period of 1 with a unit of DAYS sets both,
        // while a period with no unit, or a unit with no period, changes nothing.
        if ((integerValue != null) && (rotationUnit != null)) {
            logConfig.setRotationPeriod(integerValue, rotationUnit);
        }

        booleanValue = xmlLog.isXmlFormat();
        if (booleanValue != null) {
            logConfig.setXmlFormat(booleanValue);
        }

        integerValue = xmlLog.getFileCount();
        if (integerValue != null) {
            logConfig.setFileCount(integerValue);
        }

        integerValue = xmlLog.getFileLimit();
        if (integerValue != null) {
            logConfig.setFileLimit(integerValue);
        }

        stringValue = xmlLog.getFilePattern();
        if (stringValue != null) {
            logConfig.setFilePattern(stringValue);
        }

        stringValue = xmlLog.getLevel();
        if (stringValue != null) {
            // This is the same lookup as for the console level, so an unknown level string leaves
            // the log's level as it was.
            final LogDescription.LogLevel logLevel = LogDescription.LogLevel.fromString(stringValue);
            if (logLevel != null) {
                logConfig.setLevel(logLevel);
            }
        }

        stringValue = xmlLog.getLogDirectory();
        if (stringValue != null) {
            logConfig.setLogDirectory(stringValue);
        }
    }
}
