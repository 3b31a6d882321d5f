package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;

/**
 * Defines methods used by Diffusion to get the session ID amongst other things.
 */
public interface InternalServerConnection extends ServerConnection {

    /**
     * @return The Identity of this connection.
     */
    SessionIdentity getIdentity();

    /**
     * @return The topic alias map
     */
    TopicAliasMap getTopicAliasMap();

    /**
     * Sets the connection details for this connection to the supplied value.
     * <p>Used during failover of a connection where we want to preserve
     * the connection details
     *
     * @param connectionDetails The connection details for this connection
     */
    void setConnectionDetails(ConnectionDetails connectionDetails);

    /**
     * Get the current connection details.
     *
     * @return The connection details
     */
    ConnectionDetails getConnectionDetails();

    /**
     * Trigger a reconnect.
     *
     * @throws APIException
     */
    void reconnect() throws APIException;

    /**
     * Remove all listeners from this connection.
     */
    public void removeAllListeners();

    /**
     * Add a topic listener with priority over other listeners.
     */
    void addPriorityTopicListener(String topicPath, TopicListener topicListener);

    /**
     * Used internally to get handle to the SMP ServerConnection instance.
     * <p>Used to pass a connection handle to the callbacks (e.g ServerAckListener)
     * instead of passing internal InternalServerConnectionImpl to the caller.
     *
     * @return The handle to the ServerConnection
     */
    ServerConnection getConnectionHandle();
}
