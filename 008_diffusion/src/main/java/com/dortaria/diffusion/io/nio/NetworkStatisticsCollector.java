package com.dortaria.diffusion.io.nio;

/**
 * Receives the number of bytes each network channel reads and writes.
 */
public interface NetworkStatisticsCollector {

    /**
     * @param bytesReceived the number of bytes read from the network
     */
    void updateNetworkInbound(int bytesReceived);

    /**
     * @param bytesSent the number of bytes written to the network
     */
    void updateNetworkOutbound(int bytesSent);
}
