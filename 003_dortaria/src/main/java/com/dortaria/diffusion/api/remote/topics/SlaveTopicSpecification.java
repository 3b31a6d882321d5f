/*
 * Specifies a slave topic by the name of its master topic. The constructor requires that name to
 * be non-null, and it cannot change afterwards.
 */
package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;

public final class SlaveTopicSpecification extends TopicSpecification
{
    private final String theMasterTopicName;

    public SlaveTopicSpecification( String masterTopicName ) throws APIException
    {
        if(masterTopicName == null )
        {
            throw new APIException( "Master topic name not supplied" );
        }
        theMasterTopicName = masterTopicName;
    }

    public Type getType()
    {
        return Type.SLAVE;
    }

    public String getMasterTopicName()
    {
        return theMasterTopicName;
    }
}
