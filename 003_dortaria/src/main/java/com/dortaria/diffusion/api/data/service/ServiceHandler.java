package com.dortaria.diffusion.api.data.service;

/**
 * Interface used to implement a handler of service requests sent to a service
 * topic.
 * <P>
 * A service handler should retain enough detail to be able to send a
 * {@link ServiceTopicData#serviceResponse(ServiceResponse) response} to the passed request.
 */
public interface ServiceHandler {

  /**
   * A callback whereby a service request is passed
   * to the handler.
   * 
   * @param theRequest the request instance for this request
   * @return the response to the request
   * @throws ServiceException thrown if the handler could not process
   * the request (e.g. it was malformed).
   */
  public ServiceResponse serviceRequest(ServiceRequest theRequest) throws ServiceException;
}
