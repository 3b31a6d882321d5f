package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.session.Session;

/**
 * A listener for remote server connected and disconnected events.
 *
 */
public interface RemoteServerListener {

    /**
     * A remote server is connected.
     *
     * @param remoteServerName the remote server name.
     * @param session corresponding to the connection to the remote server.
     */
    void onRemoteServerConnected(final String remoteServerName, Session session);

    /**
     * A remote server has disconnected.
     *
     * @param remoteServerName the remote server name.
     */
    void onRemoteServerDisconnected(final String remoteServerName);
}
