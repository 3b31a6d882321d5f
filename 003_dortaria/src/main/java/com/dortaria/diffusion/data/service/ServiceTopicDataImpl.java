package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.client.service.ServiceErrorType;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.service.ServiceException;
import com.dortaria.diffusion.api.data.service.ServiceHandler;
import com.dortaria.diffusion.api.data.service.ServiceHeader;
import com.dortaria.diffusion.api.data.service.ServiceRequest;
import com.dortaria.diffusion.api.data.service.ServiceResponse;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.data.CommandTopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Implementation of ServiceTopicData - a Topic Data that associates a
 * Service Request-Response model with a Topic. This Restricted Command
 * TopicData implementation fixes the Load Category and allows a Service Type
 * to be saved in the Topic Load value - this allows us to differentiate
 * between different Service Topics (e.g. ones that have different Request,
 * Response and Error messages).
 *
 */
public final class ServiceTopicDataImpl extends CommandTopicDataImpl implements ServiceTopicData {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceTopicDataImpl.class);
    /**
     * Used until setRequestTimeout gets a positive value. The topic definition records only
     * timeouts that differ from it.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT = 5000; /* 5 seconds in ms */

    private final String theServiceType;
    private final ServiceHandler theHandler;
    private String theTargetTopicName = null;
    private TopicMessage theServiceData = null;
    private List<ServiceHeader> theHeaderOptions = new ArrayList<ServiceHeader>();
    private long theRequestTimeout = DEFAULT_REQUEST_TIMEOUT;
    /**
     * Client id to that client's pending requests. An entry is created on the client's first valid
     * request and dropped when the client unsubscribes.
     */
    private Map<String, ClientRequestDetails> theRequestMap = new HashMap<String, ClientRequestDetails>();
    private MNode theMetadata;

    /**
     * Construct a Service Topic Data.
     *
     * @param serviceType    A service type name - this should be a token that
     *                       identifies the type of the Service Topic
     * @param handler        The Service Handler to pass requests to.
     * @throws APIException If not supplied with a Service Type or a Service Handler
     */
    public ServiceTopicDataImpl(String serviceType, ServiceHandler handler) throws APIException {
        super();
        // An empty service type is rejected like a null one, because it becomes the topic load
        // type.
        if ((serviceType == null) || (serviceType.length() == 0)) {
            throw new APIException("Service type not supplied");
        }
        theServiceType = serviceType;
        if (handler == null) {
            throw new APIException("Service handler not supplied");
        }
        theHandler = handler;
    }

    @Override
    public boolean isService() {
        return true;
    }

    @Override
    public String getServiceType() {
        return theServiceType;
    }

    @Override
    public ServiceHandler getServiceHandler() {
        return theHandler;
    }

    @Override
    public TopicDataType getType() {
        return TopicDataType.SERVICE;
    }

    @Override
    public void setTargetTopicName(String topicName) throws APIException {
        if (hasTopic()) {
            throw new APIException("Target Topic name may only be set before TopicData is added to a Topic");
        }
        theTargetTopicName = topicName;
    }

    @Override
    public String getTargetTopicName() {
        return theTargetTopicName;
    }

    @Override
    public void setHeaderOptions(ServiceHeader... headers) {
        // Each call replaces the whole list. Null or no arguments leave it empty, so no option
        // headers are added to requests.
        theHeaderOptions = new ArrayList<ServiceHeader>();
        if (headers != null) {
            for (ServiceHeader header : headers) {
                theHeaderOptions.add(header);
            }
        }
    }

    @Override
    public List<ServiceHeader> getHeaderOptions() {
        return theHeaderOptions;
    }

    @Override
    public void setRequestTimeout(long millis) {
        // Zero or negative values are ignored and the previous timeout is kept.
        if (millis > 0) {
            theRequestTimeout = millis;
        }
    }

    @Override
    public long getRequestTimeout() {
        return theRequestTimeout;
    }

    @Override
    public void setServiceData(TopicMessage data) throws TimeoutException {
        // The data change and the removal of the topic load message happen under the same topic
        // data lock. populateTopicLoad copies this data into a load.
        lock();
        try {
            theServiceData = data;
            removeTopicLoadMessage();
        } finally {
            unlock();
        }
    }

    @Override
    public TopicMessage getServiceData() {
        return theServiceData;
    }

    @Override
    public TopicMessage createDeltaMessage(String... headers) throws APIException {
        // Requires an attached topic. Null headers leave the message headers untouched.
        if (!hasTopic()) {
            throw new APIException("May only be called after TopicData is added to a Topic");
        }
        TopicMessage message = createDeltaMessage();
        if (headers != null) {
            message.setHeaders(headers);
        }
        return message;
    }

    @Override
    public void messageFromClient(CommandMessage commandMessage, TopicClient client) {
        ServiceRequestImpl request = createRequest(client, commandMessage);
        if (request == null) {
            return;
        }
        ServiceResponse response = null;
        try {
            response = theHandler.serviceRequest(request);
        } catch (Throwable ex) {
            // If the Handler threw an exception then we will send an
            // error - instead of a response.
            String requestId = request.getRequestId();
            cancelRequest(client.getClientID(), requestId);
            String errorMessage = ex.getLocalizedMessage();
            // A blank exception text falls back to the exception class name.
            if ((errorMessage == null) || (errorMessage.trim().length() == 0)) {
                errorMessage = ex.getClass().getName();
            }
            /* If it's a General Service Exception (or a User Exception) */
            /* classify this as a User Error */
            ServiceErrorType type = ServiceErrorType.SERVICE;
            // Only a ServiceException with a non-null message counts as a USER error. Anything
            // else thrown counts as SERVICE.
            if ((ex instanceof ServiceException) && (((ServiceException) ex).getMessage() != null)) {
                type = ServiceErrorType.USER;
            }
            handleError(client, requestId, type, errorMessage, ex);
            return;
        }
        if (response != null) {
            try {
                // serviceResponse removes and finishes the request itself.
                this.serviceResponse(response);
            } catch (Exception ex) {
                // If unable to send a response - send an error
                String requestId = request.getRequestId();
                cancelRequest(client.getClientID(), requestId);
                handleError(client, requestId, ServiceErrorType.SERVICE, "Failure sending response", ex);
            }
        } else {
            // If there was no response - then schedule a timeout for
            // this request
            try {
                // The timeout counts from here. If the handler already answered through
                // serviceResponse during its call, the request is complete and no timer starts.
                request.scheduleTimeout(theRequestTimeout);
            } catch (Exception ex) {
                // If unable to schedule the timeout - send an error
                String requestId = request.getRequestId();
                cancelRequest(client.getClientID(), requestId);
                handleError(client, requestId, ServiceErrorType.SERVICE,
                        "Failure scheduling asynchronous timeout", ex);
            }
        }
    }

    /**
     * Create a request - also performs validation of the request Id and the
     * request type.
     *
     * @param client         the client sending the request
     * @param commandMessage the command message that defines the request
     * @return the Service Request
     */
    private ServiceRequestImpl createRequest(TopicClient client, CommandMessage commandMessage) {
        List<String> commandHeaders = commandMessage.getHeaders();
        // The first header is taken as the request id and removed from the list. The headers that
        // remain are the client's own and go after the option headers.
        String requestId = commandHeaders.isEmpty() ? null : commandHeaders.remove(0);
        if ((requestId == null) || (requestId.length() == 0)) {
            // "unknown" stands in as the request id because none was supplied.
            handleError(client, "unknown", ServiceErrorType.INVALID, "Request Id not supplied");
            return null;
        }
        String requestType = commandMessage.getCommand();
        if ((requestType == null) || (requestType.length() == 0)) {
            handleError(client, requestId, ServiceErrorType.INVALID, "Request Type not supplied");
            return null;
        }
        TopicMessage requestMessage;
        try {
            Topic topic = this.getTopic();
            // Without a target topic, the request is a delta for this topic. With one, it is
            // addressed to the target name but still uses this topic's capacity and delta
            // encoding.
            if (theTargetTopicName == null) {
                requestMessage = createDeltaMessage();
            } else {
                requestMessage = topic.getTopicProvider().createDeltaMessage(theTargetTopicName, topic
                        .getDefaultDeltaMessageCapacity());
                requestMessage.setEncoding(getDeltaEncoding());
            }
            requestMessage.setFragmentSize(commandMessage.getFragmentSize());
            requestMessage.setFragmentedMessageLifecycle(commandMessage
                    .getFragmentedMessageLifecycle());
            // Option headers come first, in option order, then the client's headers. Example:
            // options [CLIENT_ID, REQUEST_TYPE], command "buy" and remaining headers ["x"] give
            // [clientId, "buy", "x"].
            ArrayList<String> headers = new ArrayList<String>();
            for (ServiceHeader header : getHeaderOptions()) {
                // CLIENT_ID is tested outside the else-if chain. A header equals only one
                // constant, so each option still adds at most one value.
                if (header == ServiceHeader.CLIENT_ID) {
                    headers.add(client.getClientID());
                }
                if (header == ServiceHeader.REQUEST_ID) {
                    headers.add(requestId);
                }
                else if (header == ServiceHeader.REQUEST_TYPE) {
                    headers.add(requestType);
                }
                else if (header == ServiceHeader.SERVICE_TYPE) {
                    headers.add(this.getServiceType());
                }
            }
            headers.addAll(commandHeaders);
            requestMessage.setHeaders(headers);
            requestMessage.put(commandMessage);
        } catch (Exception ex) {
            handleError(client, requestId, ServiceErrorType.SERVICE, "Request creation failed", ex);
            return null;
        }
        // The request is registered only after its message is built, so a failure above leaves
        // nothing pending. A second request with an id that is still pending is rejected, and the
        // first keeps its slot.
        ClientRequestDetails clientRequestDetails = getOrCreateClientRequestDetails(client);
        ServiceRequestImpl request =
                new ServiceRequestImpl(this, client, requestId, requestType, requestMessage);
        if (!clientRequestDetails.addRequest(request)) {
            handleError(client, requestId, ServiceErrorType.DUPLICATE, "Duplicate request Id");
            return null;
        }
        return request;
    }

    /**
     * Fetch a Client Request Details for a client - if one has not yet been
     * created one is created.
     *
     * @param client the client
     * @return the Client Request Details
     */
    private ClientRequestDetails getOrCreateClientRequestDetails(TopicClient client) {
        String clientId = client.getClientID();
        ClientRequestDetails details = getClientRequestDetails(clientId);
        if (details == null) {
            // The second lookup under the map lock ensures two first requests from one client end
            // up sharing one details object.
            synchronized (theRequestMap) {
                details = getClientRequestDetails(clientId);
                if (details == null) {
                    details = new ClientRequestDetails(client);
                    theRequestMap.put(clientId, details);
                }
            }
        }
        return details;
    }

    /**
     * Fetch a Client Request Details for a client - this may be null if a
     * client has not yet commanded to the Topic.
     *
     * @param client the Id of the client
     * @return the Client Request Details
     */
    private ClientRequestDetails getClientRequestDetails(String client) {
        return theRequestMap.get(client);
    }

    /**
     * Handle a timeout on a request - this is called from the Request when it
     * times out.
     *
     * @param clientId  the id of the client that sent the request
     * @param requestId the request id
     */
    void timeoutRequest(String clientId, String requestId) {
        // Called from the request's timer. TIMEOUT is sent only if this call is the one that
        // completes the request, so a response already sent wins.
        ClientRequestDetails clientRequestDetails = getClientRequestDetails(clientId);
        if (clientRequestDetails != null) {
            ServiceRequestImpl request = clientRequestDetails.removeRequest(requestId);
            if ((request != null) && request.finishRequest()) {
                handleError(clientRequestDetails.getClient(), requestId, ServiceErrorType.TIMEOUT, "Request Timed Out");
            }
        }
    }

    /**
     * Cancel (forget about) a request - e.g. because we failed to schedule
     * its timeout.
     *
     * @param clientId  the id of the client that sent the request
     * @param requestId the request id
     */
    private void cancelRequest(String clientId, String requestId) {
        // Does not call finishRequest. Callers here use it only where no timer has been started.
        ClientRequestDetails clientRequestDetails = getClientRequestDetails(clientId);
        if (clientRequestDetails != null) {
            clientRequestDetails.removeRequest(requestId);
        }
    }

    @Override
    public boolean serviceResponse(ServiceResponse response) throws APIException {
        // Returns false when the client is unknown, the id is not pending, or the request is
        // already finished. Returns true only if client.send accepts the response. A send failure
        // is reported to the client as a SERVICE error.
        ClientRequestDetails clientRequestDetails = getClientRequestDetails(response.getClientId());
        if (clientRequestDetails == null) {
            return false;
        }
        ServiceRequestImpl request = clientRequestDetails.removeRequest(response.getRequestId());
        if (request == null) {
            return false;
        }
        if (!request.finishRequest()) {
            return false;
        }
        TopicClient client = request.getClient();
        try {
            return client.send(createResponseMessage(response));
        } catch (Exception ex) {
            handleError(client, response.getRequestId(), ServiceErrorType.SERVICE,
                    "Failure sending response to Client", ex);
        }
        return false;
    }

    /**
     * Create a response message for a response.
     *
     * @param response the ServiceResponse
     * @return the Response message
     * @throws APIException on error
     */
    private CommandNotificationMessage createResponseMessage(ServiceResponse response)
            throws APIException {
        String responseType = response.getResponseType();
        CommandNotificationMessage responseMessage =
                this.createCommandNotificationMessage(responseType);
        // The request id always leads, followed by the response message's headers. Example: id
        // "r1" with headers ["a","b"] gives ["r1","a","b"]. A null message gives just ["r1"] and
        // no body.
        List<String> headers = new ArrayList<String>();
        headers.add(response.getRequestId());
        TopicMessage message = response.getReponseMessage();
        if (message != null) {
            headers.addAll(message.getHeaders());
        }
        responseMessage.setHeaders(headers);
        if (message != null) {
            responseMessage.setFragmentSize(message.getFragmentSize());
            responseMessage.setFragmentedMessageLifecycle(message.getFragmentedMessageLifecycle());
            responseMessage.put(message);
        }
        return responseMessage;
    }

    @Override
    protected String getLoadCategory() {
        // The category is fixed. The load type carries the service type, which tells service
        // topics of different kinds apart.
        return "0";
    }

    @Override
    protected String getLoadType() {
        return getServiceType();
    }

    @Override
    public void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        // A local copy keeps a concurrent setServiceData from changing the value between the null
        // check and its use.
        TopicMessage serviceData = theServiceData;
        if (serviceData != null) {
            topicLoad.setHeaders(serviceData.getHeaders());
            topicLoad.put(serviceData);
        }
    }

    @Override
    public synchronized void clientUnsubscribed(TopicClient client) {
        // Drops all pending requests of the client. Their timers still fire but find no details,
        // so nothing is sent.
        synchronized (theRequestMap) {
            theRequestMap.remove(client.getClientID());
        }
    }

    @Override
    public boolean serviceError(String clientId, String requestId, String errorMessage,
            Throwable exception) {
        // Always sent as a USER error. Returns false when nothing is pending under that client and
        // id.
        ClientRequestDetails clientRequestDetails = getClientRequestDetails(clientId);
        if (clientRequestDetails == null) {
            return false;
        }
        ServiceRequestImpl request = clientRequestDetails.removeRequest(requestId);
        if (request == null) {
            return false;
        }
        return handleError(clientRequestDetails.getClient(), requestId, ServiceErrorType.USER,
                errorMessage, exception);
    }

    @Override
    public boolean serviceError(ServiceRequest request, String errorMessage, Throwable exception) {
        // A null request is ignored and reported as false.
        if (request == null) {
            return false;
        }
        return this.serviceError(request.getClient().getClientID(), request.getRequestId(),
                errorMessage, exception);
    }

    /**
     * Handle errors - sends an error message on the Topic to the Client.
     *
     * @param client       the client to send the error back to
     * @param requestId    the Request Id
     * @param errorType    the error type identifying the nature of the error
     * @param errorMessage the message (reason) in the error
     * @param exception    (optional) an exception, if an exception other than
     *                     the error message need to be included
     * @return true if message successfully sent
     */
    boolean handleError(TopicClient client, String requestId, ServiceErrorType errorType,
            String errorMessage, Throwable... exception) {
        String fullErrorMessage = errorMessage;
        // A blank reason is sent as "?". The warning log keeps the original text.
        if ((errorMessage == null) || (errorMessage.trim().length() == 0)) {
            fullErrorMessage = "?";
        }
        try {
            CommandNotificationMessage responseMessage =
                    this.createErrorMessage(requestId, errorType, fullErrorMessage, exception);
            // Returns true only if the client accepted the error. A refused send or a thrown
            // exception falls through to a warning log carrying the first exception passed in.
            if (client.send(responseMessage)) {
                return true;
            }
        } catch (Throwable ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to send message to Client {}", client, ex);
            }
        }
        Throwable logEx = null;
        if ((exception != null) && (exception.length > 0)) {
            logEx = exception[0];
        }
        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("DATA_SERVICE_TOPIC_REQUEST_ERROR"),
                    client, this, requestId, errorMessage, logEx);
        }
        return false;
    }

    /**
     * Create an Error message - sent on the Topic to the Client in response to
     * a request.
     *
     * @param requestId    the Request Id (if one has been defined).
     * @param errorType    the error type identifying the nature of the error
     * @param message      the message (reason) in the error
     * @param exception    (optional) an exception, if an exception other than
     *                     the error message need to be included
     * @return the error Message
     * @throws APIException on error
     */
    private CommandNotificationMessage createErrorMessage(String requestId,
            ServiceErrorType errorType, String message, Throwable... exception) throws APIException {
        // Error layout: command "!ERR", headers [requestId, error type code], fields [reason,
        // first exception's localized text when given].
        CommandNotificationMessage errorMessage =
                new CommandNotificationMessage(getTopic().getName(), "!ERR",
                        null, getTopic().getDefaultDeltaMessageCapacity());
        errorMessage.setEncoding(getDeltaEncoding());
        errorMessage.setHeaders(requestId, errorType.getCode());
        if (message != null) {
            errorMessage.putFields(message);
        } else {
            errorMessage.putFields("?");
        }
        if ((exception != null) && (exception.length > 0)) {
            // A failure adding the exception text is ignored, so the error still goes out with
            // just the reason.
            try {
                errorMessage.putFields(exception[0].getLocalizedMessage());
            } catch (Exception ex) {
                // Ignore
            }
        }
        return errorMessage;
    }

    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition) {
        super.updateTopicDefinition(topicDefinition);
        topicDefinition.setProperty(TopicProperty.SERVICE_TYPE, theServiceType);
        topicDefinition.setProperty(TopicProperty.SERVICE_HANDLER_CLASS, theHandler.getClass()
                .getName());
        // The header list is written only when non-empty, and the timeout only when it differs
        // from the default.
        if (!theHeaderOptions.isEmpty()) {
            List<String> codes = new ArrayList<String>();
            for (ServiceHeader serviceHeader : theHeaderOptions) {
                codes.add(serviceHeader.getCode());
            }
            topicDefinition.setListProperty(TopicProperty.SERVICE_HEADERS, codes);
        }
        if (theTargetTopicName != null) {
            topicDefinition.setProperty(TopicProperty.SERVICE_TARGET_TOPIC, theTargetTopicName);
        }
        if (theRequestTimeout != DEFAULT_REQUEST_TIMEOUT) {
            topicDefinition.setProperty(TopicProperty.SERVICE_TIMEOUT, theRequestTimeout);
        }
        topicDefinition.setMetadata(theMetadata);
    }

    @Override
    public MNode getMetadataNode() {
        return theMetadata;
    }

    @Override
    public void setMetadataNode(MNode metadata) throws APIException {
        if (hasTopic()) {
            throw new APIException("Metadata may not be set after TopicData has been attached to Topic");
        }
        theMetadata = metadata;
    }

    @Override
    public boolean isMetadataMandatory() {
        return false;
    }
}
