package com.dortaria.diffusion.io;

/**
 * Represents a buffered connection over a network
 */
public interface NetworkBufferedChannel extends BufferedChannel {

    /**
     * Get the remote address (tcp address perhaps) of this channel
     *
     * @return String describing remote address
     */
    public String getRemoteAddress();

}
