/*
 * Specifies a record topic by either an MMessage metadata object or a metadata name, never both.
 * Each constructor rejects a null argument, sets one field and leaves the other null.
 */
package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MMessage;

public final class RecordTopicSpecification extends TopicSpecification
{
    private final MMessage theMetadata;
    private final String theMetadataName;

    public RecordTopicSpecification( MMessage metadata ) throws APIException
    {
        if ( metadata == null )
        {
            throw new APIException( "Null metadata" );
        }
        theMetadata = metadata;
        theMetadataName = null;
    }

    public RecordTopicSpecification( String metadataName ) throws APIException
    {
        if ( metadataName == null )
        {
            throw new APIException( "Null metadata name" );
        }
        theMetadataName = metadataName;
        theMetadata = null;
    }

    public Type getType()
    {
        return Type.RECORD;
    }

    public MMessage getMetadata()
    {
        return theMetadata;
    }

    public String getMetadataName()
    {
        return theMetadataName;
    }

    /**
     * True only when built from an MMessage; a specification built from a name returns false even
     * though getMetadataName is then non-null.
     */
    public boolean hasMetadata()
    {
        return ( theMetadata != null );
    }
}
