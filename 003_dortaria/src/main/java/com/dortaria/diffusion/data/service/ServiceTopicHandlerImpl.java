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
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles requests and responses for a service Topic on the client side.
 */
public final class ServiceTopicHandlerImpl implements ServiceTopicHandler, TopicListener
  {
  /**
   * Used only to report exceptions thrown by the listener, so that they do not propagate back into
   * message delivery.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ServiceTopicHandlerImpl.class);

  /**
   * The connection that represents the remote Server.
   */
  private final ServerConnectionImpl theConnection;

  /**
   * The listener that is notified of responses and errors.
   */
  private final ServiceTopicListener theListener;
  
  /**
   * The name of the service Topic.
   */
  private final String theTopicName;
  
  /**
   * The type of the service.
   */
  private final String theServiceType;
  
  /**
   * The data supplied with the service load.
   */
  private final TopicMessage theServiceData;

  /**
   * Only changed inside getNextRequestId while holding the lock on this. It starts at 0, so the
   * first generated identifier is "1".
   */
  private int theLastRequestNumber = 0;

  /**
   * @param connection the connection to the server
   * @param loadMessage the service LOAD message for this topic
   * @param listener the listener to notify
   * @throws APIException if the operation fails
   */
  public ServiceTopicHandlerImpl(ServerConnectionImpl connection, TopicMessage loadMessage, ServiceTopicListener listener) throws APIException
    {
    // These two are assigned before validation because the null checks below throw out of the
    // constructor anyway.
    theConnection = connection;
    theListener = listener;
  
    if (loadMessage == null)
      {
      throw new APIException("Load message must be specified");
      }
    // Must come before the cast to CommandLoadMessage, which relies on this check.
    if (!loadMessage.isServiceLoad())
      {
      throw new APIException("The supplied message is not a service load");
      }
    if (listener == null)
      {
      throw new APIException("Listener not supplied");
      }
    
    theTopicName = loadMessage.getTopicName();
    CommandLoadMessage serviceLoad = (CommandLoadMessage)loadMessage;
    theServiceType = serviceLoad.getCommandType();
    
    // Copies the load's headers and content into a new delta message, so getServiceData returns
    // this copy rather than the load message.
    theServiceData = connection.createDeltaMessage(theTopicName, serviceLoad.capacity());
    theServiceData.setHeaders(serviceLoad.getHeaders());
    theServiceData.put(serviceLoad);

    //
    // Make sure this listener gets updates for commands on this topic
    theConnection.addPriorityTopicListener(theTopicName, this);
    }

  @Override
  public ServerConnection getConnection()
    {
    return theConnection.getConnection();
    }

  @Override
  public String getServiceType()
    {
    return theServiceType;
    }

  @Override
  public TopicMessage getServiceData()
    {
    return theServiceData;
    }
  
  @Override
  public String request(String requestType, TopicMessage data) throws APIException
    {
    // The generated identifier is returned so the caller can match it against the request
    // identifier of the response or error.
    String requestId = getNextRequestId();
    request(requestType, requestId, data);
    return requestId;
    }

  @Override
  public void request(String requestType, String requestId, TopicMessage data) throws APIException
    {
    if (requestId == null)
      {
      throw new APIException("No request identifier");
      }
    
    // With no data the capacity below is just 50; with data it is the data size plus 50.
    int dataSize = 0;
    if (data != null)
      {
      dataSize = data.size();
      }
    
    CommandMessage message = new CommandMessage(theTopicName, requestType, theConnection.getTopicAliasMap(), dataSize + 50);

    if (data != null)
      {
      message.setFragmentSize(data.getFragmentSize());
      message.setFragmentedMessageLifecycle(data.getFragmentedMessageLifecycle());
      }
    
    // The request identifier must be header 0, ahead of any headers from the data. Replies are
    // matched on header 0 in handleTopicMessage.
    List<String> headers = new ArrayList<String>();
    headers.add(requestId);
    if (data != null)
      {
      headers.addAll(data.getHeaders());
      }
    message.setHeaders(headers);
    if (data != null)
      {
      message.put(data);
      }
    
    theConnection.send(message);
    }

  @Override
  public String getNextRequestId()
    {
    // The lock keeps concurrent callers from getting the same number. Numbers are written in base
    // 32: 1 gives "1", 31 gives "v", 32 gives "10". After Integer.MAX_VALUE the int wraps to a
    // negative value, and the identifier then starts with "-".
    synchronized(this)
      {
      theLastRequestNumber = theLastRequestNumber + 1;
      return Integer.toString(theLastRequestNumber, 32);
      }
    }

  /**
   * This processes messages received from the Server
   * on the corresponding Topic.
   * <P>
   * {@inheritDoc}
   */
  @Override
  public boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException
    {
    // Non-delta messages fall through untouched, and true is returned for every message.
    if (message.isDelta())
      {
      CommandNotificationMessage cMessage = (CommandNotificationMessage)message;
      String type = cMessage.getNotificationType();

      //
      // Get the request identifier
      String requestId = cMessage.getHeader(0);
      // Every reply, whether a response or an error, must carry the request identifier in header
      // 0; a reply without one raises an exception.
      if (requestId == null)
        {
        throw new APIException("Reply has no request identifier");
        }
      
      // The notification type "!ERR" marks an error reply. Any other type is passed to the
      // listener as a normal response type.
      if ("!ERR".equals(type))
        {
        handleErrorResponse(cMessage, requestId);
        }
      else
        {
        handleResponse(type, requestId, cMessage);
        }
      }

    return true;
    }

  /**
   * Handles a response that wasn't an error.
   * 
   * @param type the response type
   * @param requestId the identifier for the request being responded to
   * @param message the message to process
   * @throws APIException if the operation fails
   */
  private void handleResponse(String type, String requestId, CommandNotificationMessage message) throws APIException
    {
    //
    // Get the headers (ignoring the request ID)
    List<String> headers = message.getHeaders();
    // Header 0 is the request identifier. It is removed so the listener only sees the headers the
    // service supplied.
    headers.remove(0);
    
    TopicMessage responseMessage = theConnection.createDeltaMessage(theTopicName, message.capacity());
    responseMessage.setHeaders(headers);
    responseMessage.put(message);

    try
      {
      //
      // Send response to the listener
      theListener.serviceResponse(new ServiceTopicResponseImpl(this, requestId, type, responseMessage));
      }
    catch (Throwable ex)
      {
      // A failure in the listener is only logged. The reply still counts as handled and nothing is
      // rethrown.
      if (LOG.isErrorEnabled())
        {
        LOG.error(I18nUtils.getText("DATA_SERVICE_LISTENER_EXCEPTION"), "serviceResponse", theListener, ex);
        }
      }
    }

  /**
   * Handles an error response.
   * 
   * @param message the message to process
   * @param requestId the identifier of the request
   * @throws APIException if the operation fails
   */
  private void handleErrorResponse(CommandNotificationMessage message, String requestId) throws APIException
    {
    //
    // Get the error type
    String errorTypeString = message.getHeader(1);
    // In an error reply, header 1 holds the error type. The error message and the optional
    // exception message and details then follow as fields, in that order.
    if (errorTypeString == null)
      {
      throw new APIException("Error reply has no error type " + message);
      }
    ServiceErrorType errorType = ServiceErrorType.parse(errorTypeString);
    
    //
    // Get the error message
    String errorMessage = message.nextField();
    if (errorMessage == null)
      {
      throw new APIException("Error reply has no error message " + message);
      }
    
    //
    // Create the error object for the listener
    ServiceTopicErrorImpl serviceError = new ServiceTopicErrorImpl(this, requestId, errorType, errorMessage);

    //
    // Get any exception messages as well
    String exceptionMessage = message.nextField();
    if (exceptionMessage != null)
      {
      //
      // Add the exception message
      serviceError.setExceptionMessage(exceptionMessage);

      // Additional details are only read when an exception message is present, because the fields
      // are positional.
      String additionalDetails = message.nextField();
      if (additionalDetails != null)
        {
        //
        // Add the additional details
        serviceError.setAdditionalDetails(additionalDetails);
        }
      }

    try
      {
      //
      // Send error to the listener
      theListener.serviceError(serviceError);
      }
    catch (Throwable ex)
      {
      // As with responses, a listener failure is logged and not passed on.
      if (LOG.isErrorEnabled())
        {
        LOG.error(I18nUtils.getText("DATA_SERVICE_LISTENER_EXCEPTION"), "serviceError", theListener, ex);
        }
      }
    }

  }
