package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.client.service.ServiceErrorType;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicListener;
import com.dortaria.diffusion.api.internal.InternalServerConnection;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
* A handler for requests and replies for a service.
* <p>This class implements the <code>ServiceTopicHandler</code> interface.
* <p>Requests can be
* {@linkplain #request(String, TopicMessage) created}
* and sent in a single operation,
* or request identifiers can be obtained with {@linkplain #getNextRequestId()}
* and the requests {@linkplain #request(String, String, TopicMessage) sent}
* separately.
* <p>Requests are identified by a Request Id,
* which is used to correlate requests with responses.
*/
public final class ServiceTopicHandlerImpl implements ServiceTopicHandler, TopicListener {
  private static final Logger LOG = I18nLogger.getLogger(ServiceTopicHandlerImpl.class);

  private final InternalServerConnection theConnection;
  private final ServiceTopicListener theListener;
  private final String theTopicName;
  private final String theServiceType;

  private final TopicMessage theServiceData;

  private int theLastRequestNumber = 0;

  /**
   * Constructor.
   * @param pConnection the connection
   * @param pLoadMessage the service load message
   * @param pListener the response listener
   * @throws APIException if an argument is missing or the message is not a service load
   */
  public ServiceTopicHandlerImpl(InternalServerConnection pConnection,
                                 TopicMessage pLoadMessage,
                                 ServiceTopicListener pListener)
      throws APIException {
    theConnection = pConnection;
    theListener = pListener;
    if (pLoadMessage == null)
      throw new APIException("Load message must be specified");
    if (!pLoadMessage.isServiceLoad())
      throw new APIException("The supplied message is not a service load");
    if (pListener == null)
      throw new APIException("Listener not supplied");
    theTopicName = pLoadMessage.getTopicName();
    // The cast depends on the isServiceLoad check above; a service load of any other class would
    // throw ClassCastException here.
    CommandLoadMessage loadMessage = (CommandLoadMessage) pLoadMessage;
    theServiceType = loadMessage.getCommandType();
    // Convert CommandLoadMessage to a Delta Message
    theServiceData = pConnection.createDeltaMessage(theTopicName, loadMessage.length());
    theServiceData.setHeaders(loadMessage.getHeaders());
    theServiceData.put(loadMessage);
    // Listen to response topic
    theConnection.addPriorityTopicListener(theTopicName, this);
  }

  @Override
  public ServerConnection getConnection() {
    return theConnection.getConnectionHandle();
  }

  @Override
  public String getServiceType() {
    return theServiceType;
  }

  @Override
  public TopicMessage getServiceData() {
    return theServiceData;
  }

  @Override
  public String request(String pRequestType,
                        TopicMessage pRequestMessage)
      throws APIException {
    // The identifier is allocated before sending so the caller can match the later response or
    // error to it.
    String requestId = getNextRequestId();
    request(pRequestType, requestId, pRequestMessage);
    return requestId;
  }

  @Override
  public void request(String pRequestType,
                      String pRequestId,
                      TopicMessage pRequestMessage)
      throws APIException {
    // The identifier is required because it travels as header 0 and is the only link between a
    // reply and its request.
    if (pRequestId == null)
      throw new APIException("No request identifier");
    // Convert request message to a command message
    int dataSize = 0;
    if (pRequestMessage != null)
      dataSize = pRequestMessage.size();
    CommandMessage messageToSend = new CommandMessage(50 + dataSize,
            theTopicName,
            -1,
            theConnection.getTopicAliasMap(),
            pRequestType);
    // The request identifier goes first, ahead of the request message's own headers, because
    // replies are read with header 0 as the identifier.
    List<String> headers = new ArrayList<String>();
    headers.add(pRequestId);
    if (pRequestMessage != null)
      headers.addAll(pRequestMessage.getHeaders());
    messageToSend.setHeaders(headers);
    if (pRequestMessage != null)
      messageToSend.put(pRequestMessage);
    // Send the message
    theConnection.send(messageToSend);
  }

  @Override
  public String getNextRequestId() {
    // Synchronized so that concurrent callers never receive the same number. Identifiers are base
    // 36, for example 35 gives "z" and 36 gives "10". After Integer.MAX_VALUE the counter wraps to
    // negative values, which produce identifiers with a leading minus sign.
    synchronized (this) {
      theLastRequestNumber++;
      return Integer.toString(theLastRequestNumber, 36);
    }
  }

  @Override
  public boolean handleTopicMessage(MessageSource pSource, TopicMessage pMessage)
      throws APIException {
    // Messages of other types on the topic are ignored, and true is returned for every message
    // whether it was handled or not.
    if (pMessage instanceof CommandNotificationMessage) {
      CommandNotificationMessage cMessage = (CommandNotificationMessage) pMessage;
      String type = cMessage.getNotificationType();
      String requestId = cMessage.getHeader(0);
      if (requestId == null)
        throw new APIException("Reply has no request identifier");
      // Error replies are recognised only by their notification type, and every other type is
      // passed on as a normal response.
      if (ServiceTopicErrorImpl.ERROR_RESPONSE_TYPE.equals(type))
        handleErrorResponse(cMessage, requestId);
      else
        handleResponse(type, requestId, cMessage);
    }
    return true;
  }

  /**
   * Handle service response message.
   * @param pType Service request type
   * @param pRequestId Service request Id
   * @param pMessage CommandNotificationMessage message
   * @throws APIException if the response message cannot be built
   */
  private void handleResponse(String pType, String pRequestId, CommandNotificationMessage pMessage)
      throws APIException {
    // Convert Command message into a Delta one without the Request Id header
    List<String> headers = pMessage.getHeaders();
    // Drops the request identifier so the listener sees only the responder's own headers. Header 0
    // is known to be present because handleTopicMessage read it.
    headers.remove(0);
    TopicMessage targetMessage = theConnection.createDeltaMessage(theTopicName, pMessage.length());
    targetMessage.setHeaders(headers);
    targetMessage.put(pMessage);
    // Notify listener
    try {
      theListener.serviceResponse(new ServiceTopicResponseImpl(this,
          pRequestId,
          pType,
          targetMessage));
    } catch (Throwable ex) {
      LOG.error("DATA_SERVICE_LISTENER_EXCEPTION", "serviceResponse", theListener, ex);
      if (!(ex instanceof Exception))
        throw ex;
    }
  }

  /**
   * Handle service error reply.
   * @param pMessage CommandNotificationMessage message
   * @param pRequestId Service request Id
   * @throws APIException if the error reply is malformed
   */
  private void handleErrorResponse(CommandNotificationMessage pMessage,
                                   String pRequestId)
      throws APIException {
    // Process the error reply
    // First the error type
    String errorTypeString = pMessage.getHeader(1);
    if (errorTypeString == null)
      throw new APIException("Error reply has no error type "
          + pMessage);
    ServiceErrorType errorType = ServiceErrorType.parse(errorTypeString);
    // Now the error message
    String errorMessage = pMessage.nextField();
    if (errorMessage == null)
      throw new APIException("Error reply has no error message "
          + pMessage);
    ServiceTopicErrorImpl serviceError = new ServiceTopicErrorImpl(this,
                                                                   pRequestId,
                                                                   errorType,
                                                                   errorMessage);
    // Optionally the exception message
    String exceptionMessage = pMessage.nextField();
    if (exceptionMessage != null) {
      serviceError.setExceptionMessage(exceptionMessage);
      // And the additional details
      String additionalDetails = pMessage.nextField();
      if (additionalDetails != null)
        serviceError.setAdditionalDetails(additionalDetails);
    }
    // Notify the error
    try {
      theListener.serviceError(serviceError);
    } catch (Throwable ex) {
      LOG.error("DATA_SERVICE_LISTENER_EXCEPTION", "serviceError", theListener, ex);
      if (!(ex instanceof Exception))
        throw ex;
    }
  }
}
