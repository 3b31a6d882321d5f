/*
 * Represents one client request made to a remote service. It keeps the service, the client, the
 * service and request types, the request id and the request message. Getters read these values
 * back. serviceResponse wraps a reply as a SERVICE_RESPONSE command message and sends it through
 * the same service that received the request.
 */
package com.dortaria.diffusion.api.internal.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.remote.RemoteRequest;
import com.dortaria.diffusion.api.remote.RemoteService;
import com.dortaria.diffusion.message.CommandMessage;

/*
 * An implementation of the 'RemoteRequest' interface.
 */

public final class RemoteRequestImpl implements RemoteRequest {

    /**
     * The concrete service is kept so that contractTopicName, convertMessageToCommand and doSend
     * can be called on it. getRemoteService still returns it as the interface type.
     */
    private final RemoteServiceImpl theService;

    private final ClientDetails theClientDetails;

    private final String theServiceType;

    private final String theRequestType;

    /**
     * Sent back in every response, so the response carries the id of the request that caused it.
     */
    private final String theRequestId;

    private final TopicMessage theRequestMessage;

    public RemoteRequestImpl(RemoteServiceImpl service, ClientDetails clientDetails,
            String serviceType, String requestType, String requestId, TopicMessage requestMessage) {

        theService = service;
        theClientDetails = clientDetails;
        theServiceType = serviceType;
        theRequestType = requestType;
        theRequestId = requestId;
        theRequestMessage = requestMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getRemoteService()
     */
    @Override
    public RemoteService getRemoteService() {
        return theService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getClientDetails()
     */
    @Override
    public ClientDetails getClientDetails() {
        return theClientDetails;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getServiceType()
     */
    @Override
    public String getServiceType() {
        return theServiceType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getRequestType()
     */
    @Override
    public String getRequestType() {
        return theRequestType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getRequestId()
     */
    @Override
    public String getRequestId() {
        return theRequestId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getRequestMessage()
     */
    @Override
    public TopicMessage getRequestMessage() {
        return theRequestMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteRequest#getRequestTopicName()
     */
    @Override
    public String getRequestTopicName() {
        // Returns the message's topic in contracted form, using the owning service's rules.
        return theService.contractTopicName(theRequestMessage.getTopicName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dortaria.diffusion.api.remote.RemoteRequest#serviceResponse(java
     * .lang.String, com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    public void serviceResponse(String responseType, TopicMessage responseMessage)
            throws APIException {

        // A null message is refused before any topic work.
        if (responseMessage == null) {
            throw new APIException("Response message must be supplied");
        }

        // Note: the topic name is contracted before sending
        String topicName = theService.contractTopicName(responseMessage.getTopicName());

        // A null response type is sent as empty
        String respType = responseType;
        if (respType == null) {
            respType = "";
        }

        // Builds the SERVICE_RESPONSE command from the reply, adding the requesting client's id,
        // the contracted topic, the original request id and the response type.
        CommandMessage commandMessage = theService.convertMessageToCommand(RemoteControl.SERVICE_RESPONSE,
            responseMessage, null, theClientDetails.getClientID(), topicName, theRequestId,
            respType);

        // Sent through the service's doSend, so it goes out on the service's own connection. Any
        // APIException from the send reaches the caller.
        theService.doSend(commandMessage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Both parts use their own toString, giving "<client> : <message>".
        sb.append(theClientDetails).append(" : ").append(theRequestMessage);

        return sb.toString();
    }
}
