package com.dortaria.diffusion.api.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;

/**
 * An extension to RemoteControlTopicData when acting as the specific remote control topic data when connecting to the
 * edge server in the diffusion domain.
 *
 */
public interface RemoteControlTopicDataEdge extends RemoteControlTopicData {

    /** Set the relay details for this remote control server */
    public void setRelay(RemoteControlRelayDetails details) throws APIException;

    /** Get whether the topic data has defined a relay */
    public boolean hasRelay();

    /** Get the relay details for this remote control server */
    public RemoteControlRelayDetails getRelayDetails();

    /**
     * Get the session connecting this remote control server to a relay
     *
     * @return the relay connection
     */
    public PublisherServerConnection getRelayConnection();

    /**
     * Add the metadata against the handler for the given service name
     *
     * @param serviceName
     *            the name of the service
     * @param metadata
     *            the metadata to be associated to the handler for the service
     * @throws APIException
     */
    public void addMetadata(String serviceName, MNode metadata) throws APIException;

    /**
     * Get the metadata for a particular service, if known, if not an empty metadata object is returned.
     *
     * @param serviceName
     *            the name of the service
     * @return the metadata associated with the given service
     */
    public MNode getMetadata(String serviceName);

    /**
     * Removed the metadata for a particular service, if known.
     *
     * @param serviceName
     * @return the metadata that was associated with the given service, if any
     */
    public MNode removeMetadata(String serviceName);

    /**
     * Register an event listener for this remote control server instance. Listeners for remote events defined in the
     * domain by remote control server.
     *
     * @param listener
     *            the event listener to add
     */
    public void addListener(RemoteControlTopicDataListener listener);

    /**
     * Remove the event listener previously added against this remote control server.
     *
     * @param listener
     *            the event listener to remove
     * @return true if the given listener had been registered and removed, false otherwise.
     */
    public boolean removeListener(RemoteControlTopicDataListener listener);
}
