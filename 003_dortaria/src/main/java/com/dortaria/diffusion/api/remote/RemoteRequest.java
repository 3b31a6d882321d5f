package com.dortaria.diffusion.api.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.message.TopicMessage;

//----------------------------------------------------------------------------

/**
 * This interface represents a request (coming from a client) that needs a
 * timely response.
 */
public interface RemoteRequest
{
    //----------------------------------------------------------------------------

    /**
     * Returns the remote service that this request is associated with.
     *
     * @return The remote service.
     *
     */
    RemoteService getRemoteService();

    /**
     * Returns the ClientDetails object that represents the requesting client.
     *
     * @return The ClientDetails object that represents the requesting client.
     *
     */
    ClientDetails getClientDetails();

    /**
     * Returns the request service type. This is the value used to register for
     * service requests. This value can be considered analogous to a fully
     * qualified function name; eg, you might use something like
     * 'service.stockquote'.
     *
     * @return The service type the request has been sent to.
     *
     */
    String getServiceType();

    /**
     * Returns the requested type of service. This is a user definable value,
     * which in general will be dependant on the functions supplied by the
     * particular service (examples may be 'snap', 'subscribe', 'update').
     *
     * @return The type of service request.
     *
     */
    String getRequestType();

    /**
     * Returns the identifier assigned to this request.
     *
     * @return The identifier.
     *
     */
    String getRequestId();

    /**
     * Returns the name of the topic that contains the request arguments.
     *
     * @return The name of the request arguments topic.
     *
     */
    String getRequestTopicName();

    /**
     * Returns the TopicMessage that contains the request arguments. The type of
     * message object depends on the type of the topic named by
     * "getRequestTopicName()".
     *
     * @return The message that contains the request arguments.
     *
     */
    TopicMessage getRequestMessage();

    /**
     * Sends the response to the client that sent the request. A response type
     * (along with the request type) may be considered analogous to a return
     * type; you may define functions that return a single data value, or
     * multiple data values in order to mimic the functionality of your server
     * implementation.
     *
     * @param responseType The type of response.
     *
     * @param responseMessage The message that contains the response data.
     *
     * @throws APIException Thrown in case of error.
     *
     */
    void serviceResponse( String responseType,
                          TopicMessage responseMessage ) throws APIException;
}

//----------------------------------------------------------------------------
