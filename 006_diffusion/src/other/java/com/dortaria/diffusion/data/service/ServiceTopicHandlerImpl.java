package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.client.service.ServiceErrorType;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicListener;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ServiceTopicHandler}.
 * 
 */
public final class ServiceTopicHandlerImpl
    implements ServiceTopicHandler, TopicListener  {

  /**
   * Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ServiceTopicHandlerImpl.class);

  /**
   * The connection.
   */
  private final ServerConnectionImpl theConnection;

  /**
   * The event listener.
   */
  private final ServiceTopicListener theListener;

  /**
   * The topic name.
   */
  private final String theTopicName;

  /**
   * The service type.
   * 
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      getServiceType()
   */
  private final String theServiceType;
  
  /**
   * The service data.
   * 
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      getServiceData()
   */
  private final TopicMessage theServiceData;

  /*
   * For generating request IDs.
   */
  private int theLastRequestNumber = 0;

  /**
   * Constructor.
   * 
   * @param connection
   *          the connection, not null.
   * @param loadMessage
   *          the service load command message received from notifying server,
   *          not null.
   * @param listener
   *          the service action event listener, not null.
   * @throws APIException
   *           if {@code loadMessage} is not a service-related topic load
   *           command message.
   */
  public ServiceTopicHandlerImpl(ServerConnectionImpl connection,
      TopicMessage loadMessage,
      ServiceTopicListener listener) throws APIException {

    theConnection = connection;
    theListener = listener;
    
    // Check the service-related load command message details.
    if (loadMessage == null) {
      throw new APIException("Load message must be specified");
    }
    // This check must come before the cast to CommandLoadMessage below, which relies on it.
    if (!loadMessage.isServiceLoad()) {
      throw new APIException("The supplied message is not a service load");
    }

    // Check the listener is supplied.
    if (listener == null) {
      throw new APIException("Listener not supplied");
    }

    /*
     * Store details.
     */
    theTopicName = loadMessage.getTopicName();
    CommandLoadMessage serviceLoad = (CommandLoadMessage) loadMessage;
    theServiceType = serviceLoad.getCommandType();

    // Create a (mutable) copy of the service data.
    theServiceData = connection.createDeltaMessage(theTopicName,
                                                   serviceLoad.capacity());
    // The headers and body are copied into a new delta message sized to the load's capacity. The
    // stored service data is therefore a separate message from the one received.
    theServiceData.setHeaders(serviceLoad.getHeaders());
    theServiceData.put(serviceLoad);

    // Register this topic listener for the topic.
    theConnection.addPriorityTopicListener(theTopicName, this);
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      getConnection().
   */
  @Override
  public ServerConnection getConnection() {
    return theConnection.getConnection();
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      getServiceType()
   */
  @Override
  public String getServiceType() {
    return theServiceType;
  }
  
  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      getServiceData()
   */
  @Override
  public TopicMessage getServiceData() {
    return theServiceData;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      request(java.lang.String,
   *      com.dortaria.diffusion.api.message.TopicMessage)
   */
  @Override
  public String request(String requestType, TopicMessage data) throws APIException {
    // The id is generated before sending and returned, so the caller can match the later response
    // or error against it.
    String requestId = getNextRequestId();
    request(requestType, requestId, data);
    return requestId;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      request(java.lang.String, java.lang.String,
   *      com.dortaria.diffusion.api.message.TopicMessage)
   */
  @Override
  public void request(String requestType,
      String requestId, TopicMessage data) throws APIException {
    // Replies are matched on header 0, so a request without an id could never be answered.
    if (requestId == null) {
      throw new APIException("No request identifier");
    }
    int dataSize = 0;
    if (data != null) {
      dataSize = data.size();
    }
    // The capacity is the data size plus 50. For example, 200 bytes of data give 250, and no data
    // gives 50.
    CommandMessage message =
        new CommandMessage(theTopicName,
                           requestType, 
                           theConnection.getTopicAliasMap(),
                           dataSize + 50);

    // Fragmentation follows the caller's data. With no data, the message keeps its own defaults.
    if (data != null) {
      // Set fragmentation size i.e. and any message lifecycle to same as data.
      message.setFragmentSize(data.getFragmentSize());
      message.setFragmentedMessageLifecycle(data.getFragmentedMessageLifecycle());
    }
    
    // Create header containing request identifier and any data supplied.
    List<String> headers = new ArrayList<String>();
    // The request id must be the first header. Replies carry it back in header 0, and the caller's
    // own headers follow it, shifted by one.
    headers.add(requestId);
    if (data != null) {
      headers.addAll(data.getHeaders());
    }
    message.setHeaders(headers);
        
    if (data != null) {
      message.put(data);
    }
    
    theConnection.send(message);
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicHandler.
   *      getNextRequestId()
   */
  @Override
  public String getNextRequestId() {
    // The lock stops concurrent callers from getting the same id.
    synchronized (this) {
      theLastRequestNumber++;
      // Ids are base 32, so 31 gives "v" and 32 gives "10". After Integer.MAX_VALUE the counter
      // wraps to negative, giving ids that start with "-".
      return Integer.toString(theLastRequestNumber, 32);
    } 
  }

  /**
   * @see com.dortaria.diffusion.api.topic.TopicListener#handleTopicMessage(
   *      MessageSource, com.dortaria.diffusion.api.message.TopicMessage)
   */
  @Override
  public boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException {

    // Only delta messages are handled as responses or errors. Any other message is ignored.
    if (message.isDelta()) {
      // Handle delta message (response or error message).
      CommandNotificationMessage cMessage =
          (CommandNotificationMessage) message;

      // Read request ID (header 0).
      String type = cMessage.getNotificationType();
      String requestId = cMessage.getHeader(0);
      if (requestId == null) {
        throw new APIException("Reply has no request identifier");
      }

      // Notification type "!ERR" selects the error path. Any other type is passed on as a normal
      // response of that type.
      if (ServiceTopicErrorImpl.ERROR_RESPONSE_TYPE.equals(type)) {
        // Manage error response.
        handleErrorResponse(cMessage, requestId);
      } else {
        // Response delta received.
        handleResponse(type, requestId, cMessage);
      }
    }

    // Returns true for every message, including the ignored ones.
    return true;
  }

  /**
   * Handle an non-error response received for the topic.
   *
   * @param type the response type.
   * @param requestId the request ID.
   * @param message The delta message received.
   * @throws APIException if the message is invalid. 
   */
  private void handleResponse(String type,
                              String requestId,
                              CommandNotificationMessage message) throws APIException {

    // Copy headers across from notification message skipping first header (request ID).
    List<String> headers = message.getHeaders();
    // The request id is header 0 and is known to be present, so it can be removed. The remaining
    // headers move down to start at index 0.
    headers.remove(0);

    // Create a (mutable) copy of the message.
    TopicMessage responseMessage =
        theConnection.createDeltaMessage(theTopicName, message.capacity());
    responseMessage.setHeaders(headers);
    responseMessage.put(message);

    // Publish the response to the listener.
    try {
      // Exceptions from the listener are logged and not rethrown, so they never escape
      // handleTopicMessage.
      theListener.serviceResponse(new ServiceTopicResponseImpl(this,
                                                               requestId,
                                                               type,
                                                               responseMessage));
    } catch (Throwable ex) {
      if (LOG.isErrorEnabled()) {
        LOG.error(I18nUtils.getText("DATA_SERVICE_LISTENER_EXCEPTION"),
                  "serviceResponse",
                  theListener,
                  ex);
      }
    }
  }

  /**
   * Handle an error response received for the topic.
   * 
   * @param message
   *          The delta message received.
   * @param requestId
   *          The request ID.
   * @throws APIException
   *           if the message is invalid.
   */
  private void handleErrorResponse(CommandNotificationMessage message,
      String requestId) throws APIException {

    // Read the error-specific fields.
    String errorTypeString = message.getHeader(1);
    // Header 1 holds the error type.
    if (errorTypeString == null) {
      throw new APIException("Error reply has no error type "
          + message);
    }
    ServiceErrorType errorType =
        ServiceErrorType.parse(errorTypeString);

    // Field 2,  Contains the error message.
    String errorMessage = message.nextField();
    // Fields are read in a fixed order with nextField: error message, then exception, then
    // additional details. Reordering these reads changes which field lands where.
    if (errorMessage == null) {
      throw new APIException("Error reply has no error message "
          + message);
    }

    // Construct the error.
    ServiceTopicErrorImpl serviceError =
        new ServiceTopicErrorImpl(this,
            requestId,
            errorType,
            errorMessage);

    // Field 3. Contains exception details if present.
    String exceptionMessage = message.nextField();
    // Additional details are only read when an exception message is present, so details with no
    // exception are never picked up.
    if (exceptionMessage != null) {
      serviceError.setExceptionMessage(exceptionMessage);

      // Field 4. Contains any additional details.
      String additionalDetails = message.nextField();
      if (additionalDetails != null) {
        serviceError.setAdditionalDetails(additionalDetails);
      }
    }

    // Publish the error to the listener.
    try {
      // As with responses, a failing listener is logged and not rethrown.
      theListener.serviceError(serviceError);
    } catch (Throwable ex) {
      if (LOG.isErrorEnabled()) {
        LOG.error(I18nUtils.getText("DATA_SERVICE_LISTENER_EXCEPTION"),
                  "serviceError",
                  theListener,
                  ex);
      }
    }
  }

}
