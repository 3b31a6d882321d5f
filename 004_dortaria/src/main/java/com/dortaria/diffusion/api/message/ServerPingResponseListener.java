package com.dortaria.diffusion.api.message;

/**
 * Interface to be implemented by server classes
 * <P>
 * 
 * @see TopicServer
 */
@Deprecated
public interface ServerPingResponseListener
{
    /**
     * Process a ping from a server, e.g. Server->Server or Proxy->Master.
     */
    void serverPingResponse(String connectionId, ServerPingMessage message);
}
