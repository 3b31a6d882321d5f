package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.io.nio.NetworkChannel;

/**
 * Records that the object holds HTTP connection credentials and can be asked to
 * close from the client end, e.g. by propagating EOF.
 */
public interface HTTPConnectionSession {

    /** @return the client ID of the session */
    String getClientID();

    /**
     * As the HTTP spec doesn't specify what to do if the client closes a
     * connection, we just assume there's some behaviour that allows us not to
     * care.
     *
     * So if we see the client connection drop, we just stop trying to send
     * anything to it; Diffusion's clients always wait for any response, so if
     * the client closes the connection then they're going to assume the same
     * thing anyway.
     *
     * @param closedChannel the channel that was closed
     */
    void httpReadEOF(NetworkChannel closedChannel);
}
