/*
 * Adapts one Connector to the management interface. Every operation delegates to the wrapped
 * connector, or to its config object and that config's reconnect section, so no state is held here
 * and each read shows the connector's current values. Config setters turn a checked
 * ConfigException into an IllegalArgumentException. The management identity pairs the fixed type
 * "Connector" with the connector's own name.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.io.nio.Connector;

/**
 *
 * The management interface to Connectors.
 *
 */
public final class ConnectorManageable implements Manageable, ConnectorManageableMBean {

    /**
     * The only field; all getters, setters and lifecycle actions go through it.
     */
    private final Connector theConnector;

    /**
     * Constructor for the connector.
     *
     * @param connector the connector to expose.
     */
    public ConnectorManageable(Connector connector) {
        theConnector = connector;
    }

    @Override
    public String getManagementType() {
        return "Connector";
    }

    @Override
    public String getManagementName() {
        return theConnector.getName();
    }

    @Override
    public String getUptime() {
        return theConnector.getUptime();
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
    public void start() throws Exception {
        theConnector.start();
    }

    @Override
    public void stop() {
        theConnector.stop();
    }

    @Override
    public void remove() throws Exception {
        theConnector.remove();
    }

    @Override
    public int getNumberOfAcceptors() {
        return theConnector.getNumberOfAcceptors();
    }

    @Override
    public void setNumberOfAcceptors(int numberOfAcceptors) throws Exception {
        theConnector.setNumberOfAcceptors(numberOfAcceptors);
    }

    @Override
    public String getQueueDefinition() {
        // Queue definition, keep alive time and keep alive queue depth live in the connector's
        // config, not on the connector itself, so changes land there.
        return theConnector.getConfig().getQueueDefinition();
    }

    @Override
    public void setQueueDefinition(String name) {
        try {
            theConnector.getConfig().setQueueDefinition(name);
        }
        catch (ConfigException ex) {
            // The MBean setter declares no checked exception, so the config failure is rethrown
            // unchecked with the same message and cause; the other config setters follow this
            // pattern.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public long getKeepAliveTime() {
        return theConnector.getConfig().getReconnect().getKeepAlive();
    }

    @Override
    public void setKeepAliveTime(long keepAliveTime) {
        try {
            theConnector.getConfig().getReconnect().setKeepAlive(keepAliveTime);
        }
        catch (ConfigException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public int getKeepAliveQueueMaximumDepth() {
        return theConnector.getConfig().getReconnect().getMaximumQueueDepth();
    }

    @Override
    public void setKeepAliveQueueMaximumDepth(int depth) {
        try {
            theConnector.getConfig().getReconnect().setMaximumQueueDepth(depth);
        }
        catch (ConfigException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * @return the string form of this object
     */
    @Override
    public final String toString() {
        // For example, a connector named "Client Connector" gives "Connector : Client Connector".
        return getManagementType() + " : " + getManagementName();
    }
}
