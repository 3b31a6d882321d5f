package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.clients.manager.ClientManagerPingHelper;
import com.dortaria.diffusion.io.IOConfig;
import com.dortaria.diffusion.io.nio.Connector;
import com.dortaria.diffusion.io.nio.ConnectorListener;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages connector definitions.
 *
 *
 */
final class ConnectorManagerImpl implements ConnectorListener {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorManagerImpl.class);

    /**
     * Our exposed connector collection.
     */
    private Map<String, ConnectorManageable> theConnectorManageables = new LinkedHashMap<String, ConnectorManageable>();

    /**
     * The NIO connectors.
     */
    private Map<String, Connector> theConnectors = new HashMap<String, Connector>();

    /**
     * Ping futures to allow graceful shutdown
     */
    private List<ScheduledFuture<?>> thePingFutures = new ArrayList<ScheduledFuture<?>>();

    /**
     * Creates a new Manager.
     */
    ConnectorManagerImpl() {
    }

    /**
     * Start the connector manager. Loads the configured connectors.
     *
     * @throws ConfigException on error
     */
    void start() throws ConfigException {
        // pre-load the connectors defined in the configuration

        ServerConfig serverConfig = ConfigManager.getServerConfig();
        List<ConnectorConfig> connectors = serverConfig.getConnectors();
        for (ConnectorConfig connector : connectors) {
            loadConnector(connector);
        }

    }

    /**
     * Creates, starts and registers a connector, and schedules its system ping if configured.
     *
     * @param config the connector config
     */
    private void loadConnector(ConnectorConfig config) {
        // Load the connector and log any exception
        String connectorName = config.getName();
        try {
            Connector connector = createConnector(config);
            ConnectorManageable manageable = new ConnectorManageable(connector);
            connector.start();
            // register the connector with the management service
            ManagementService.registerAnnotated(manageable, ConnectorManageableMBean.class);
            // store the connector by name
            theConnectorManageables.put(connectorName, manageable);
            theConnectors.put(connectorName, connector);
        }
        catch (Throwable ex) {
            if (isPermissionException(ex)) {
                if (LOG.isWarnEnabled()) {
                    // No stack trace for a permission failure
                    LOG.warn(I18nUtils.getText("COMMS_CONNECTOR_UNABLE_TO_START_PERMISSION_DENIED"), connectorName);
                }
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_CONNECTOR_UNABLE_TO_START"), connectorName, ex);
                }
            }
        }
        Long frequency = config.getSystemPingFrequency();
        if (frequency != null && frequency > 0) {
            try {
                ScheduledFuture<?> future = ThreadService.schedule(
                        new ClientManagerPingHelper(connectorName), frequency, frequency, TimeUnit.MILLISECONDS, false);
                thePingFutures.add(future);
            }
            catch (APIException ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Helper to check if an exception is caused by lack of relevant privileges.
     *
     * @param ex exception to check
     * @return whether caused by lack of relevant privileges.
     */
    private boolean isPermissionException(Throwable ex) {
        for (Throwable currentEx = ex; currentEx != null; currentEx = currentEx.getCause()) {
            String message = currentEx.getLocalizedMessage();
            if (message != null && message.contains("Permission")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param config the connector config
     * @return the connector
     *
     * @throws DiffusionException on error
     */
    private Connector createConnector(ConnectorConfig config) throws DiffusionException {
        String connectorName = config.getName();
        Connector connector = new Connector(config, this);
        IOConfig.setAcceptorTaskHandler(connectorName,
                                        "com.dortaria.diffusion.comms.NIOConnectionAcceptor");
        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("COMMS_CONNECTOR_CONNECTOR_CREATED"), connectorName, config.getType());
        }
        return connector;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.io.nio.ConnectorListener#connectorRemoved(com.dortaria.diffusion.io.nio.Connector)
     */
    @Override
    public void connectorRemoved(Connector connector) {
        // De-register the mbean.
        ConnectorManageable wrapper = theConnectorManageables.remove(connector.getName());
        theConnectors.remove(connector.getName());
        if (wrapper != null) {
            ManagementService.unregister(wrapper);
        }
    }

    /**
     * Stops the connector manager and all connectors.
     */
    void close() {
        // Cancel the ping threads so we don't try and ping connectors being shut down
        for (ScheduledFuture<?> future : thePingFutures) {
            future.cancel(true);
        }
        // Iterate over a copy not the collection itself as the manager modifies this collection when stopping a
        // connector
        List<ConnectorManageable> connectors = new ArrayList<ConnectorManageable>(theConnectorManageables.values());
        for (ConnectorManageable connector : connectors) {
            connector.stop();
        }
    }

    /**
     * @param name the connector name
     *
     * @return the connector
     */
    Connector getConnector(String name) {

        return theConnectors.get(name);
    }

}
