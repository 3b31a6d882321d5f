package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;

import javax.management.MBeanOperationInfo;

/**
 * Management interface to a Connector.
 *
 */
@Description("Management interface to a Connector")
@DocumentedMBean
public interface ConnectorManageableMBean {

    /**
     * @return a pretty printed string of the time this connector has been running, or 0 if not
     */
    @Description("a pretty printed string of the time this connector has been running, or 0 if not")
    public String getUptime();

    /**
     * @return the milliseconds this connector has been running, or 0 if not
     */
    @Description("the milliseconds this connector has been running, or 0 if not")
    public long getUptimeMillis();

    /**
     * @return the total number of connections accepted by this connector since it was started
     */
    @Description("number of connections accepted since the Connector was started")
    public long getTotalNumberOfConnections();

    /**
     * Start the connector.
     *
     * @throws Exception on error
     */
    @Description("Start the connector.")
    @Impact(MBeanOperationInfo.ACTION)
    void start() throws Exception;


    /**
     * Stops the connector. It may be restarted.
     */
    @Description("Stop the connector. Allows it to be restarted.")
    @Impact(MBeanOperationInfo.ACTION)
    void stop();


    /**
     * Removes the connector. It is not possible to restart the connector until the system has been restarted.
     *
     * @throws Exception on error
     */
    @Description("Remove the Connector. It will not be possible to restart the Connector again (until system restart).")
    @Impact(MBeanOperationInfo.ACTION)
    void remove() throws Exception;

    /**
     * @return The number of acceptors being used
     */
    @Description("the number of Acceptors")
    public int getNumberOfAcceptors();

    /**
     * @param numberOfAcceptors the number of acceptors to support
     *
     * @throws Exception on error
     */
    @Description("sets the number of Acceptors on this Connector")
    public void setNumberOfAcceptors(int numberOfAcceptors) throws Exception;

    /**
     * @return The queue definition
     */
    @Description("the queue definition")
    public String getQueueDefinition();

    /**
     * @param name the queue definition
     */
    @Description("the queue definition")
    public void setQueueDefinition(final String name);

    /**
     * @return The keep alive time in milliseconds
     */
    @Description("the time in milliseconds that a unexpectedly disconnected client should be kept alive before closing")
    public long getKeepAliveTime();

    /**
     * @param keepAliveTime The keep alive time in milliseconds
     */
    @Description("the time in milliseconds that a unexpectedly disconnected client should be kept alive before closing")
    public void setKeepAliveTime(final long keepAliveTime);

    /**
     * @return The depth of the keep alive queue
     */
    @Description("the maximum queue depth used for clients in the keep alive state")
    public int getKeepAliveQueueMaximumDepth();

    /**
     * @param depth The depth of the keep alive queue
     */
    @Description("the maximum queue depth used for clients in the keep alive state")
    public void setKeepAliveQueueMaximumDepth(final int depth);
}
