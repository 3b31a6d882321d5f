/*
 * Keeps one client's handle and its pending service requests, keyed by request id, so a reply can
 * later be matched back to the request it answers.
 */
package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.HashMap;
import java.util.Map;

final class ClientRequestDetails {
    private final TopicClient theClient;
    private Map<String, ServiceRequestImpl> theRequests = new HashMap<String, ServiceRequestImpl>();

    ClientRequestDetails(TopicClient client) {
        theClient = client;
    }

    public TopicClient getClient() {
        return theClient;
    }

    /**
     * Returns false and leaves the existing entry in place when the id is already pending; the
     * caller reports that as a duplicate.
     */
    synchronized boolean addRequest(ServiceRequestImpl request) {
        String requestId = request.getRequestId();
        if (theRequests.containsKey(requestId)) {
            return false;
        }
        theRequests.put(requestId, request);
        return true;
    }

    synchronized ServiceRequestImpl removeRequest(String requestId) {
        return theRequests.remove(requestId);
    }
}
