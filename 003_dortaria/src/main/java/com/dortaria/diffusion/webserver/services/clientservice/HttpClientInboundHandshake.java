/*
 * Adapts an HTTP message channel and its client to the InboundHandshake interface, so handshake
 * outcomes are written back through that channel.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;

public class HttpClientInboundHandshake implements InboundHandshake {
    private final HTTPMessageChannel messageChannel;
    private final ClientImpl client;
    
    
    public HttpClientInboundHandshake(HTTPMessageChannel messageChannel,
                                      ClientImpl client) {
        this.messageChannel = messageChannel;
        this.client = client;
    }
    
    @Override
    public void writeConnectedResponse(boolean reconnected, String ... data)
            throws ConnectionException {
        
        // Only the reconnected flag and this client's ID are sent; any data arguments the caller
        // passes are not forwarded.
        messageChannel.writeConnectedResponse(reconnected, client.getClientID());
    }
    
    @Override
    public void writeConnectFailedResponse(byte responseCode) {
        // A ConnectionException is caught here and its stack trace printed, so callers never see a
        // failed write.
        try {
            messageChannel.writeConnectFailedResponse(responseCode);
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }
}
