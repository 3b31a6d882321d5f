/*
 * Adapts ConnectorImpl to the connector management bean. Uptime, connection counts, acceptor count
 * and the start, stop and remove operations delegate to the connector. The keep-alive properties
 * read and write the connector's reconnect configuration, turning rejected values into
 * MBeanException.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.utils.string.ServerStringUtils;

import java.io.IOException;

import javax.management.MBeanException;

final class ConnectorManageable implements ConnectorManageableMXBean {
    private final ConnectorImpl theConnector;

    /**
     * Constructor.
     *
     * @param connector a connector
     */
    ConnectorManageable(ConnectorImpl connector) {
        theConnector = connector;
    }

    @Override
    public String getUptime() {
        // Formats the millisecond uptime, so a stopped connector shows a zero duration.
        return ServerStringUtils.formatDuration(getUptimeMillis());
    }

    @Override
    public long getUptimeMillis() {
        return theConnector.getUptimeMillis();
    }

    @Override
    public long getTotalNumberOfConnections() {
        return theConnector.getTotalNumberOfConnections();
    }

    @Override
    public void start() throws IOException {
        theConnector.start();
    }

    @Override
    public void stop() {
        theConnector.stop();
    }

    @Override
    public void remove() {
        theConnector.remove();
    }

    @Override
    public int getNumberOfAcceptors() {
        return theConnector.getNumberOfAcceptors();
    }

    @Override
    public String getQueueDefinition() {
        return theConnector.getConfig().getQueueDefinition();
    }

    @Override
    public void setQueueDefinition(String name) throws MBeanException {
        // Do nothing
    }

    @Override
    public long getKeepAliveTime() {
        return theConnector.getConfig().getReconnect().getKeepAlive();
    }

    @Override
    public void setKeepAliveTime(long keepAliveTime) throws MBeanException {
        try {
            // A ConfigException raised for a rejected value is converted by wrap so it reaches the
            // management client as an MBeanException.
            theConnector.getConfig().getReconnect().setKeepAlive(keepAliveTime);
        }
        catch (ConfigException ex) {
            throw wrap(ex);
        }
    }

    @Override
    public int getKeepAliveQueueMaximumDepth() {
        return theConnector.getConfig().getReconnect().getMaximumQueueDepth();
    }

    @Override
    public void setKeepAliveQueueMaximumDepth(int depth) throws MBeanException {
        try {
            theConnector.getConfig().getReconnect().setMaximumQueueDepth(depth);
        }
        catch (ConfigException ex) {
            throw wrap(ex);
        }
    }

    @Override
    public String toString() {
        return theConnector.getName();
    }

    /**
     * The cause is rebuilt as a plain Exception with the original message and stack trace, so it
     * carries only standard types.
     */
    private static MBeanException wrap(Exception ex) {
        final Exception cause = new Exception(ex.getMessage());
        cause.setStackTrace(ex.getStackTrace());
        return new MBeanException(cause, ex.getMessage());
    }
}
