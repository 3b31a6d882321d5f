/*
 * Holds one pending service request and makes sure it finishes once. The owning topic data
 * schedules a timeout on it when the handler returns no immediate response. Both a response and a
 * firing timeout go through finishRequest, and the object lock plus the complete flag let only the
 * first of them reply to the client.
 */
package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.service.ServiceRequest;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Service Request implementation.
 *
 */
public final class ServiceRequestImpl implements ServiceRequest, RunnableTask {
    private final ServiceTopicDataImpl theTopicData;
    private final TopicClient theClient;
    private final String theRequestId;
    private final String theRequestType;
    private final TopicMessage theRequestMessage;
    /**
     * Non-null only while a timeout is scheduled and not yet cancelled; finishRequest cancels and
     * clears it.
     */
    private ScheduledFuture<?> theTimeout = null;
    /**
     * Set once by finishRequest and never reset; scheduleTimeout and run both check it.
     */
    private boolean thisIsComplete = false;

    /**
     * Constructor - requires a Topic Client, Request Id, Request Type and
     * message to be supplied - the Request Message can be null.
     *
     * @param topicData      the Topic Data
     * @param client         the Topic client that made the Request
     * @param requestId      the request id
     * @param requestType    the request type
     * @param requestMessage the request message
     */
    public ServiceRequestImpl(
            ServiceTopicDataImpl topicData,
            TopicClient client,
            String requestId,
            String requestType,
            TopicMessage requestMessage) {
        theTopicData = topicData;
        theClient = client;
        theRequestId = requestId;
        theRequestType = requestType;
        theRequestMessage = requestMessage;
    }

    @Override
    public TopicClient getClient() {
        return theClient;
    }

    @Override
    public String getRequestId() {
        return theRequestId;
    }

    @Override
    public String getRequestType() {
        return theRequestType;
    }

    @Override
    public TopicMessage getRequestMessage() {
        return theRequestMessage;
    }

    @Override
    public ServiceTopicData getTopicData() {
        return theTopicData;
    }

    @Override
    public TopicMessage createResponseMessage(String... headers) throws APIException {
        return theTopicData.createDeltaMessage(headers);
    }

    /**
     * Does nothing once the request is complete, so a request already answered before its timeout
     * was scheduled gets no timer.
     */
    synchronized void scheduleTimeout(long millis) throws APIException {
        if (!thisIsComplete) {
            theTimeout = ThreadService.schedule(this, millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns true only to the first caller; callers send a reply only on true, so a response and
     * a timeout cannot both answer the client. cancel(false) does not interrupt a timeout task
     * that has already started.
     */
    synchronized boolean finishRequest() {
        if (thisIsComplete) {
            return false;
        }
        thisIsComplete = true;
        ScheduledFuture<?> timeout = theTimeout;
        if (timeout != null) {
            timeout.cancel(false);
            theTimeout = null;
        }
        return true;
    }

    /**
     * Runs on the thread service when the timeout fires. The topic data then removes the request
     * and, if finishRequest still succeeds, sends a TIMEOUT error to the client.
     */
    @Override
    public synchronized void run() {
        if (!thisIsComplete) {
            theTopicData.timeoutRequest(theClient.getClientID(), theRequestId);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Service Request ").append(theClient.getClientID()).append(" : ").append(theRequestId).append(
            ", type=").append(theRequestType).append(", message=").append(theRequestMessage);
        return sb.toString();
    }
}
