package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;

/**
 * Source of client info.
 */
public interface ClientInfoSource {

    /**
     * Returns a {@link ClientInfo} given a {@link SessionToken}.
     */
    ClientInfo getClientInfo(SessionToken token);
}
