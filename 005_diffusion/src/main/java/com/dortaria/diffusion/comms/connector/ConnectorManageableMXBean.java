package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.metrics.Counter;
import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;

import java.io.IOException;

import javax.management.MBeanException;

/**
 * JMX management bean interface for a connector.
 *
 */
@DocumentedMBean(
    type = "Connector",
    objectNameFormat = "com.dortaria.diffusion:type=Connector,name=\"name\",server=\"server_name\"")
@Description("Management interface to a connector")
public interface ConnectorManageableMXBean extends PrometheusMBean {
    /**
     * The time this connector has been running as a formatted string, or 0 if the connector is not running.
     */
    @Description("The time this connector has been running as a formatted string, or 0 if the connector is not running")
    String getUptime();

    /**
     * The time this connector has been running in milliseconds, or 0 if the connector is not running.
     */
    @Description("The time this connector has been running in milliseconds, or 0 if the connector is not running")
    @Gauge("millis")
    long getUptimeMillis();

    /**
     * The number of connections accepted since the connector was started.
     */
    @Description("The number of connections accepted since the connector was started")
    @Counter
    long getTotalNumberOfConnections();

    /**
     * Start the connector.
     *
     * @throws IOException when unable to start listening on the server socket
     */
    @Description("Start the connector")
    @Impact(1)
    void start() throws IOException;

    /**
     * Stop the connector. Allows it to be restarted.
     */
    @Description("Stop the connector. Allows it to be restarted.")
    @Impact(1)
    void stop();

    /**
     * Remove the connector. It will not be possible to restart the connector again (until system restart).
     */
    @Description("Remove the connector. It will not be possible to restart the connector again (until system restart).")
    @Impact(1)
    void remove();

    /**
     * The number of acceptors.
     */
    @Description("The number of acceptors")
    @Gauge
    int getNumberOfAcceptors();

    /**
     * @return The queue definition
     */
    @Description("The queue definition")
    String getQueueDefinition();

    /**
     * Set the queue definition.
     *
     * @param definition the definition
     * @throws MBeanException when the definition cannot be set
     *
     * @deprecated this method has no effect
     */
    @Deprecated
    @Description("The queue definition")
    void setQueueDefinition(String definition) throws MBeanException;

    /**
     * @return The time in milliseconds that an unexpectedly disconnected client is kept alive before closing.
     */
    @Description("The time in milliseconds that an unexpectedly disconnected client is kept alive before closing")
    @Gauge
    long getKeepAliveTime();

    /**
     * Set the keep alive time.
     *
     * @param keepAliveTime the time in milliseconds that an unexpectedly disconnected client is kept alive before
     * closing.
     * @throws MBeanException when the keep alive time cannot be set
     */
    @Description("The time in milliseconds that a unexpectedly disconnected client is kept alive before closing")
    void setKeepAliveTime(long keepAliveTime) throws MBeanException;

    /**
     * @return The maximum queue depth that is used for clients in the keep-alive state.
     */
    @Description("The maximum queue depth used for clients in the keep-alive state")
    @Gauge
    int getKeepAliveQueueMaximumDepth();

    /**
     * Sets the maximum queue depth that is used for clients in the keep-alive state.
     *
     * @param depth the depth to set
     * @throws MBeanException if the value cannot be set
     */
    @Description("The maximum queue depth used for clients in the keep-alive state")
    void setKeepAliveQueueMaximumDepth(int depth) throws MBeanException;
}
