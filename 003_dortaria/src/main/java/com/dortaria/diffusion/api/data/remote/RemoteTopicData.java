package com.dortaria.diffusion.api.data.remote;

import com.dortaria.diffusion.api.data.CommandTopicData;

/**
 * Represents a abstract model of the data associated with the remote extension components
 * of the platform.
 *
 */
public interface RemoteTopicData extends CommandTopicData {

    /** Whether this object supports the shared control interface */
    public boolean isRemoteControl();

    /**
     * Whether this object supports the relayed service interface
     *
     * @return <code>true</code> if this is a relayed service, otherwise <code>false</code>
     */
    public boolean isRemoteService();

    /**
     * Whether this object supports the edge services interface
     *
     * @return <code>true</code> if this is implemented on an edge server, otherwise <code>false</code>
     */
    public boolean isEdge();

    /**
     * Whether this object supports the relay services interface
     * 
     * @return <code>true</code> if this is implemented on a relay server, otherwise <code>false</code>
     */
    public boolean isRelay();
}
