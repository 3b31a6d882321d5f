package com.dortaria.diffusion.api.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;
import com.dortaria.diffusion.queues.MessageQueueFactory;

/**
 * This object specifies the details of any relay server to which the remote control server is to be ultimately
 * published.
 */
public final class RemoteControlRelayDetails {

    /**
     * There is no default. This stays null until it is given by the constructor or the setter, and
     * neither of them rejects null.
     */
    private ServerDetails theServerDetails;
    /**
     * Never null, because setFailPolicy ignores null. RETRY stays in place until another policy is
     * set.
     */
    private PublisherServerConnectionFailPolicy theFailPolicy = PublisherServerConnectionFailPolicy.RETRY;
    /**
     * The default is 5000 ms, i.e. five seconds between attempts. setRetryInterval keeps this
     * value strictly positive.
     */
    private long theRetryInterval = 5000;
    /**
     * null means no explicit choice. The getter then returns the factory's default queue name,
     * looked up again on each call.
     */
    private String theOutboundQueueDefinition = null;

    /**
     * The default constructor
     */
    public RemoteControlRelayDetails() {
    }

    /**
     * The constructor, initialising the server details
     * 
     * @param details
     *            the relay server details
     */
    public RemoteControlRelayDetails(ServerDetails details) {
        theServerDetails = details;
    }

    /**
     * Set the server to which the remote control server must connect to provide a relay to the edge.
     * 
     * @param details
     *            the relay server details
     */
    public void setServerDetails(ServerDetails details) {
        theServerDetails = details;
    }

    /**
     * Get the details of the server to be used as the relay
     * 
     * @return the relay server details
     */
    public ServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * Set the policy to be applied when initially connecting to the relay server, or if it disconnects
     * 
     * @param policy
     *            the retry policy
     */
    public void setFailPolicy(PublisherServerConnectionFailPolicy policy) {
        // A null policy is ignored rather than stored, so the current policy stays in place.
        if (policy != null) {
            theFailPolicy = policy;
        }
    }

    /**
     * Get the reconnection policy
     * 
     * @return the policy
     */
    public PublisherServerConnectionFailPolicy getFailPolicy() {
        return theFailPolicy;
    }

    /**
     * If retrying to connect to the relay, the amount of time to wait in milliseconds between successive connection
     * attempts
     * 
     * @param interval
     *            the retry interval
     * @throws APIException
     */
    public void setRetryInterval(long interval) throws APIException {
        // Zero and negative intervals are rejected and the previous value is kept. For example, 0
        // throws while 1 is accepted.
        if (interval > 0) {
            theRetryInterval = interval;
        } else {
            throw new APIException("Invalid retry interval " + interval);
        }
    }

    /**
     * Get the retry interval
     * 
     * @return the retry interval in milliseconds
     */
    public long getRetryInterval() {
        return theRetryInterval;
    }

    /**
     * The name of the outbound message queue definition to use between the connection with the edge server and the
     * remote control service
     * 
     * @param definitionName
     *            the name of a designated queue definition
     * @throws APIException
     */
    public void setOutboundMessageQueueDefinition(String definitionName) throws APIException {
        // null skips the lookup and resets the field to the default queue. A non-null name must
        // already be known to MessageQueueFactory at the time it is set.
        if (definitionName != null && !MessageQueueFactory.hasQueue(definitionName)) {
            throw new APIException("Queue definition " + definitionName + " is not known");
        }
        theOutboundQueueDefinition = definitionName;
    }

    /**
     * Get the outbound message queue definition name to use between the connection with the edge server and the remote
     * control service
     * 
     * @return the definition name
     */
    public String getOutboundMessageQueueDefinition() {
        if (theOutboundQueueDefinition == null) {
            return MessageQueueFactory.getDefaultQueueName();
        } else {
            return theOutboundQueueDefinition;
        }
    }
}
