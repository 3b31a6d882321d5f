/*
 * Describes a Protocol Buffers topic by a proto class name and a message name, both required at
 * construction. It also holds an update mode and a deletion value, which start at defaults and can
 * be replaced through setters.
 */
package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.pb.PBTopicData;

/**
 * This class encapsulates topics whose content is provided by Google's Protocol Buffers.
 */
public final class PBTopicSpecification extends TopicSpecification
{
    private final String theProtoClassName;
    private final String theMessageName;

    /**
     * Starts as PARTIAL and can never become null, because setUpdateMode rejects null.
     */
    private PBTopicData.UpdateMode theUpdateMode = PBTopicData.UpdateMode.PARTIAL;
    private String theDeletionValue = "<DEL>";

    /**
     * Checks the proto class name before the message name, so when both are null the exception
     * names the proto class.
     */
    public PBTopicSpecification(String protoClassName, String messageName) throws APIException
    {
        if ( protoClassName == null )
        {
            throw new APIException("Proto class name must be supplied");
        }
        theProtoClassName = protoClassName;

        if ( messageName == null )
        {
            throw new APIException("Message name must be supplied");
        }
        theMessageName = messageName;
    }

    @Override
    public Type getType()
    {
        return Type.PROTOCOL_BUFFER;
    }

    public String getProtoClassName()
    {
        return theProtoClassName;
    }

    public String getMessageName()
    {
        return theMessageName;
    }

    /**
     * A rejected call throws before assigning, so the previous mode stays in place.
     */
    public void setUpdateMode(PBTopicData.UpdateMode updateMode) throws APIException
    {
        if ( updateMode == null )
        {
            throw new APIException("Update mode cannot be null");
        }
        theUpdateMode = updateMode;
    }

    public PBTopicData.UpdateMode getUpdateMode()
    {
        return theUpdateMode;
    }

    /**
     * Rejects null with an APIException and otherwise replaces the default deletion value.
     */
    public void setDeletionValue(String deletionValue) throws APIException
    {
        if ( deletionValue == null )
        {
            throw new APIException("Deletion value may not be null");
        }
        theDeletionValue = deletionValue;
    }

    public String getDeletionValue()
    {
        return theDeletionValue;
    }
}
