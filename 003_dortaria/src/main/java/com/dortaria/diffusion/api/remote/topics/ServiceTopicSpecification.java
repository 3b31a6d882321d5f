/*
 * Specifies a service topic by a required service type and an optional request timeout in
 * milliseconds.
 */
package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;

public final class ServiceTopicSpecification extends TopicSpecification
{
    private final String theServiceType;

    private long theRequestTimeout = -1;

    public ServiceTopicSpecification( String serviceType ) throws APIException
    {
        if ( serviceType == null )
        {
            throw new APIException( "Null service type" );
        }
        theServiceType = serviceType;
    }

    public Type getType()
    {
        return Type.SERVICE;
    }

    public String getServiceType()
    {
        return theServiceType;
    }

    /**
     * Ignores zero and negative values, so a positive timeout cannot be cleared back to -1. For
     * example, calling this with 500 and then with 0 leaves 500.
     */
    public void setRequestTimeout( long millis )
    {
        if ( millis > 0 )
        {
            theRequestTimeout = millis;
        }
    }

    public long getRequestTimeout()
    {
        return theRequestTimeout;
    }
}
