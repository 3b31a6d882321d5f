package com.dortaria.diffusion.api.message;

/**
 * A ServerPingResponseListener must be registered with a {@link TopicClient} in order to be
 * notified when a Diffusion Client pings the
 * Diffusion Server. If the Server does not respond to a ping then the client's session will close.
 *
 */
public interface ServerPingResponseListener {
    /**
     * Called when a ServerPingMessage is received by a Topic Client.
     *
     * @param sessionId  the id of the clients session.
     * @param pingResponse the response.
     */
    public void serverPingResponse(String sessionId, ServerPingMessage pingResponse);
}
