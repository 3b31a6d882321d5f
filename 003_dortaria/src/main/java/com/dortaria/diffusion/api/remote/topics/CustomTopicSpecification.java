package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;

public final class CustomTopicSpecification extends TopicSpecification
{
    /**
     * Never null once constructed; the constructor rejects null.
     */
    private final String theHandlerClassName;

    /**
     * Constructs a new specification for a custom topic provided by the
     * Diffusion relay. The "handlerClassName" specifies the composite class that is
     * used to do the work associated with handling the custom topic.
     * @param handlerClassName The name of the class used to process these
     * topic messages.
     * @throws APIException Thrown in case of error.
     */
    public CustomTopicSpecification( String handlerClassName ) throws APIException
    {
        // Only null is rejected; an empty name is accepted, and nothing here checks that the class
        // can be loaded.
        if( handlerClassName == null )
        {
            throw new APIException( "Handler class name must be specified" );
        }
        theHandlerClassName = handlerClassName;
    }

    public Type getType()
    {
        return Type.CUSTOM;
    }

    public String getHandlerClassName()
    {
        return theHandlerClassName;
    }
}
