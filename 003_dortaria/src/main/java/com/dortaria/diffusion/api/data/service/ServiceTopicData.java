package com.dortaria.diffusion.api.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.CommandTopicData;
import com.dortaria.diffusion.api.data.TopicDataWithMetadata;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Extension of {@link CommandTopicData}, which allows the receipt of
 * service requests and the sending of responses to clients.
 * <P>
 * Requests are passed to the {@link ServiceHandler} of this instance.
 */
public interface ServiceTopicData extends CommandTopicData, TopicDataWithMetadata {

  /**
   * Name of the service type of this ServiceTopicData instance.
   * @return the service type
   */
  public String getServiceType();

  /**
   * Method to get the current service handler for this topic data.
   * @return the ServiceHandler
   */
  public ServiceHandler getServiceHandler();

  /**
   * Method to set a target topic name for a service.
   * @param targetTopicName the topic to target requests to.
   * @throws APIException thrown if the topic name is invalid.
   */
  public void setTargetTopicName(String targetTopicName) throws APIException;

  /**
   * Method to retrieve the current target topic name.
   * @return the target topic name
   */
  public String getTargetTopicName ();

  /**
   * Method to set the set of standard headers to be sent with service requests.
   * @param theHeaders the standard headers to include in the request
   * messages passed to the service handler.
   */
  public void setHeaderOptions(ServiceHeader... theHeaders);
  
  /**
   * Counterpart of setHeaderOptions(ServiceHeader...). Returns the standard headers that are
   * included in request messages passed to the service handler. The codes for these headers can be
   * resolved with ServiceHeader.fromCode(String).
   */
  public List<ServiceHeader> getHeaderOptions();
  
  /**
   * Method used to set the duration after which a request
   * will time out if a response is not received.
   * @param theTimeout duration in milliseconds
   */
  public void setRequestTimeout(long theTimeout);

  /**
   * Gets the set request timeout.
   * @return the request timeout
   */
  public long getRequestTimeout();

  /**
   * Method used to set the message/data for the service.
   * @param theData the data for the service.
   * @throws TimeoutException
   * @see #createDeltaMessage(String...)
   */
  public void setServiceData(TopicMessage theData) throws TimeoutException;

  /**
   * Get the service data.
   * @return the current state of the service data.
   */
  public TopicMessage getServiceData();
  
  
  /**
   * A service handler should call this to send a response to a request received
   * from a client.
   * @param theResponse details of the response being sent back to the client.
   * @return true if the client exists, false if not.
   */
  public boolean serviceResponse (ServiceResponse theResponse) throws APIException;

  /**
   * Method used if an error occurs while trying to process a request
   * sent by a client. The error message will be sent back to that client
   * (if it exists).
   * @param theClientId client this response should be sent to
   * @param theRequestId the request id as provided in the request message's headers. Used to match this
   * response to the corresponding request.
   * @param theError a message describing the error
   * @param theCause if known, the cause of the error (e.g. the corresponding exception), else null
   * @return true if the client exists, false if not.
   */
  public boolean serviceError (String theClientId, String theRequestId, String theError, Throwable theCause);

  /**
   * Method used if an error occurs while trying to process a request
   * sent by a client. The error message will be sent back to that client
   * (if it exists).
   * @param theRequest details of the client request.
   * @param theError a message describing the error
   * @param theCause if known, the cause of the error (e.g. the corresponding exception), else null
   * @return true if the client exists, false if not.
   */
  public boolean serviceError (ServiceRequest theRequest, String theError, Throwable theCause);

  /**
   * Method which creates a delta message.
   * @param theHeaderPairs name value pairs of headers
   * @return the delta message
   * @throws APIException 
   */
  public TopicMessage createDeltaMessage(String... theHeaderPairs) throws APIException;
}
