package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of details about an HTTP service.
 */
public class HTTPServiceDetailsImpl implements HTTPServiceDetails {

    /**
     * The Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPServiceDetailsImpl.class);

    /**
     * The name of the web server for which this details instance is defined.
     */
    private String theWebServerName;

    /**
     * The name of the HTTP service for which this details instance is defined.
     */
    private String theName;

    /**
     * The LogWriter for this HTTP service.
     */
    private LogWriter theLogger;

    /**
     * The list of properties.
     */
    private Properties theProperties;

    /**
     * The boolean indicating if debugging should be used for this HTTP service.
     */
    private boolean thisIsDebug;

    /**
     * Constructor.
     * 
     * @param config
     *            The HTTPServiceConfig from which to initialise this HTTP Service Details.
     * @throws DiffusionException
     *             When fatal exception occurs during initialisation.
     */
    public HTTPServiceDetailsImpl(HTTPServiceConfig config) throws DiffusionException {
        // The configuration must name its web server; a null here throws out of the constructor.
        theWebServerName = config.getWebServer().getName();
        theName = config.getName();

        String log = config.getLog();
        // With no log configured, getLogger returns null.
        if (log != null) {
            try {
                // If creation fails, a warning is logged, the logger stays null, and construction
                // carries on.
                theLogger = Logs.createLog(log);
            } catch (APIException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("WEBSERVER_SERVICES_UNABLE_TO_CREATE_LOG"), this, ex);
                }
            }
        }

        theProperties = new Properties();
        // A later property with the same name overwrites an earlier one. A null name or value
        // makes Properties throw NullPointerException.
        for (PropertyConfig property : config.getProperties()) {
            theProperties.put(property.getName(), property.getValue());
        }

        // Read once at construction, so a later configuration change does not affect this service.
        thisIsDebug = config.isDebug();
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getWebServerName() {
        return theWebServerName;
    }

    @Override
    public LogWriter getLogger() {
        return theLogger;
    }

    @Override
    public Properties getProperties() {
        // Returns the live Properties, so a caller's changes show up in getProperty.
        return theProperties;
    }

    @Override
    public String getProperty(String key) {
        if (theProperties != null) {
            return theProperties.getProperty(key);
        }
        return null;
    }

    @Override
    public boolean isDebug() {
        return thisIsDebug;
    }
}
