package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A connection to which event streams can be published by a
 * Publisher.
 *
 */
public interface EventConnection extends MessageSource {
    /**
     * Get the name of the corresponding Connector.
     */
    String getConnectorName();

    /**
     * Get the Id of this connection.
     */
    String getId();

    /**
     * Get the protocol version being used with this connection.
     */
    int getProtocolVersion();

    /**
     * This reports only the state at the moment of the call. The connection can close straight
     * afterwards, so a later send may still return false because the message was not forwarded.
     */
    boolean isConnected();

    /**
     * Sends a message to the EventConnection (hence the Publisher that owns it).
     *
     * @param message a TopicMessage
     * @return whether the message has been forwarded to the publisher
     * @throws com.dortaria.diffusion.api.APIException
     */
    boolean send(TopicMessage message) throws APIException;

    /**
     * Closes the event stream.
     */
    void close();

    /**
     * Enable the statistics collection for the connection.
     */
    void startStatistics() throws APIException;

    /**
     * Disable the statistics collection for the connection.
     */
    void stopStatistics() throws APIException;

    /**
     * Determine if the statistic collection for the connection is enabled.
     *
     * @return Boolean true if the statistics collection is enabled, false otherwise.
     */
    boolean isStatisticsEnabled();
}
