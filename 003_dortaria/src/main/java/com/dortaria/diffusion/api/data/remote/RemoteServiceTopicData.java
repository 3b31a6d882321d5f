package com.dortaria.diffusion.api.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A topic data for a given remote service.
 * 
 */
public interface RemoteServiceTopicData extends RemoteTopicData {

    /** Get the name of the remote service */
    public String getRemoteServiceName();

    /**
     * Get the control topic data representation for the remote control server that this service is attached to
     * 
     * @return the remote control topic data
     */
    public RemoteControlTopicData getControlData();

    /**
     * If this instance is the remote control server side, i.e. the one registered on by the remote control server and
     * connected to the edge, then this enables the remote control server to send a request message to the remote
     * service.
     * 
     * @param message
     *            the message request details
     * @return true if the request message has been added to the queue for processing, false otherwise
     * @throws APIException
     */
    public boolean sendMessageToService(TopicMessage message) throws APIException;
}
