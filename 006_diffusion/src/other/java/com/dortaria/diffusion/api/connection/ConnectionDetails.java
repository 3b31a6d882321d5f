package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.Collection;
import java.util.List;

/**
 * Container interface for all connection information including
 * server details and detail listener.
 *
 */
public interface ConnectionDetails {

    /**
     * Set the connection timeout for all servers.
     *
     * @param connectionTimeout the connection timeout
     */
    void setConnectionTimeout(long connectionTimeout);

    /**
     * Gets the connection timeout.
     *
     * @return the connection timeout
     */
    long getConnectionTimeout();

    /**
     * Sets the credentials to be authenticated with.
     * <p>
     * These credentials will be used if specific credentials are not provided
     * with the server details.
     *
     * @param credentials the credentials to set
     */
    void setCredentials(Credentials credentials);

    /**
     * Gets the credentials to be authenticated with.
     *
     * @return the credentials
     */
    Credentials getCredentials();

    /**
     * Specifies a list of top level topic sets to subscribe to.
     * <p>
     * These topic sets will be used if specific topic sets are not provided
     * with the server details.
     *
     * @param topicSet the topic set to subscribe to
     */
    void setTopics(TopicSet topicSet);

    /**
     * Specifies a list of top level paths to subscribe to.
     * <p>
     * These paths will be used if specific paths are not provided with the
     * server details.
     *
     * @param topicPaths the paths to subscribe to
     */
    void setTopics(String... topicPaths);

    /**
     * Gets the topics to subscribe to.
     *
     * @return the top level topic paths to subscribe to.
     */
    TopicSet getTopics();

    /**
     * Specifies whether or not to send acknowledgements to the server.
     * <p>
     * This setting will be used if specific acknowledgement behaviour is not
     * set in each server's server details.
     *
     * @param doAck whether or not to auto acknowledge
     */
    void setAutoAcknowledging(boolean doAck);

    /**
     * Tells you whether or not automatic acknowledgements will be sent
     * to the server.
     *
     * @return whether auto acknowledging is enabled or not
     */
    boolean isAutoAcknowledging();

    /**
     * Specifies that we want to cascade through the list of servers if a
     * connection fails.
     * <p>
     * This setting will be used if specific cascading behaviour is not
     * set in each server's server details.
     *
     * @param cascading whether or not to cascade through all the servers
     */
    void setCascading(boolean cascading);

    /**
     * Tells you whether or not we will cascade through the list of servers if
     * a connection fails.
     *
     * @return whether or not we will cascade through the list of servers
     */
    boolean isCascading();

    /**
     * Specify whether or not we want to act on the heartbeat from the server
     * to stop the server sending messages until the Failover service is ready.
     *
     * @param autoFailover whether or not this connection should respond to
     *            heartbeats
     */
    void setAutoFailover(boolean autoFailover);

    /**
     * Tells you if we will respond to Failover service heartbeats or not.
     *
     * @return whether or not this connection will respond to heartbeats
     */
    boolean isAutoFailover();

    /**
     * Specifies whether or not a new connection will be established once the
     * redirect event takes place.
     *
     * @param loadBalancing whether or not to load balance the connections
     */
    void setLoadBalancing(boolean loadBalancing);

    /**
     * Tells you if load balancing is global and set for all connections.
     *
     * @return whether or not connection will be established when redirect
     *         event takes place
     */
    boolean isLoadbalancing();

    /**
     * Allows you to set a whole list of server details in one hit.
     *
     * @param serverDetails specifies a list of servers to connect to
     */
    void setServerDetails(Collection<ServerDetails> serverDetails);

    /**
     * Returns the list of server details.
     *
     * @return the server details
     */
    List<ServerDetails> getServerDetails();

    /**
     * Sets the listener to invoke when connection events happen.
     * <p>
     * This will be used if a listener is not specified for any of the servers
     * in the server details.
     *
     * @param listener the listener to invoke for connection events
     */
    void setListener(ConnectionDetailsListener listener);

    /**
     * Returns the connection listener that's set for the server details.
     *
     * @return the default connection listener
     */
    ConnectionDetailsListener getListener();

}
