package com.dortaria.diffusion.api.message;

/**
 * ServerPingMessage extends {@link PingMessage}
 * <P>
 * Additional ping information contained in the message relates to the server.
 * The queue size value is for the servers queue for the client
 * 
 */
@Deprecated
public interface ServerPingMessage extends PingMessage
{
    /**
     * @return number of messages queued for sending to the client
     */
    int getQueueSize();
}
