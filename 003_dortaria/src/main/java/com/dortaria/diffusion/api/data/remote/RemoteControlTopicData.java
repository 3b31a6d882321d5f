package com.dortaria.diffusion.api.data.remote;

import java.util.List;

/**
* An extension of RemoteTopicData when acting as the specific form that represents the requesting
* remote control server in the diffusion domain.
* 
*/
public interface RemoteControlTopicData extends RemoteTopicData {

    /** Get the remote service topic data representations defined on the remote control server */
    public List<RemoteServiceTopicData> getServices();

    /**
     * Get the remote service topic data with the requested name
     * 
     * @param name
     *            the unique name of the service
     * @return the specified remote service control topic data
     */
    public RemoteServiceTopicData getService(String name);
}
