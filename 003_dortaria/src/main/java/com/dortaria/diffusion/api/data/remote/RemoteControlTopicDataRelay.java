package com.dortaria.diffusion.api.data.remote;

import com.dortaria.diffusion.api.publisher.Client;

/**
 * An extension to RemoteControlTopicData when acting as the specific remote control topic data when connecting to the
 * relay server in the diffusion domain.
 * 
 */
public interface RemoteControlTopicDataRelay extends RemoteControlTopicData {

    /**
     * Whether there is a connection to an edge server
     * 
     * @return true if there is an active connection, false otherwise
     */
    public boolean isEdgeConnected();

    /** Used by the remote control server to get the Client representation of the edge server */
    public Client getEdgeConnection();
}
