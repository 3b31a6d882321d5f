package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;

/**
 * Connection to an external server for use by Publishers.
 * 
 */
public interface PublisherServerConnection extends ServerConnection {

    /**
     * Default value for interval between retries when the server is not
     * available.
     */
    long DEFAULT_RETRY_INTERVAL = 5000;

    /**
     * @return the policy applied upon failure
     */
    PublisherServerConnectionFailPolicy getFailPolicy();

    /**
     * @param policy
     *            to apply upon failure
     */
    void setFailPolicy(PublisherServerConnectionFailPolicy policy);

    /**
     * @return time in between retries
     */
    long getRetryInterval();

    /**
     * @param retryInterval
     *            milliseconds between retries
     * @throws APIException
     */
    void setRetryInterval(long retryInterval) throws APIException;

    /**
     * @param queueName
     *            the outbound message queue definition
     * @throws APIException
     */
    void setOutboundMessageQueueDefinition(String queueName) throws APIException;

    /**
     * associates messages being sent in this connection with a particular
     * queue.
     * 
     * @return queue definition
     */
    String getOutboundMessageQueueDefinition();
}
