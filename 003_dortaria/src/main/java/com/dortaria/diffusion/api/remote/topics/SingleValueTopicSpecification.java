/*
 * Specifies a single-value topic either by field metadata or by a metadata name. The field
 * metadata is supplied directly or built from a data type by MetadataFactory. Each constructor
 * fills exactly one of the two fields and throws APIException on missing input.
 */
package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;

public final class SingleValueTopicSpecification extends TopicSpecification
{
    private final MField theMetadata;
    private final String theMetadataName;


    public SingleValueTopicSpecification( MField field) throws APIException
    {
        if ( field == null )
        {
            throw new APIException( "field must be specified" );
        }
        // Runs after the null test, so getDataType is never called on null. A field of type
        // CUSTOM_STRING is refused even though it is non-null.
        if ( field.getDataType() == MDataType.CUSTOM_STRING )
        {
            throw new APIException( "Custom fields not supported" );
        }
        theMetadata = field;
        theMetadataName = null;
    }

    public SingleValueTopicSpecification( MDataType dataType ) throws APIException
    {
        if ( dataType == null )
        {
            throw new APIException( "dataType must be specified" );
        }
        theMetadata = MetadataFactory.newFieldMetadata( dataType );
        theMetadataName = null;
    }

    public SingleValueTopicSpecification( String metadataName ) throws APIException
    {
        // A name of only whitespace, such as three spaces, trims to length zero and is rejected
        // like null. An accepted name is stored untrimmed.
        if ( ( metadataName == null ) || ( metadataName.trim().length() == 0 ) )
        {
            throw new APIException( "Metadata name not specified" );
        }
        theMetadataName = metadataName;
        theMetadata = null;
    }

    public Type getType()
    {
        return Type.SINGLE_VALUE;
    }

    public MField getMetadata()
    {
        return theMetadata;
    }

    public String getMetadataName()
    {
        return theMetadataName;
    }

    /**
     * True only for the two field-based constructors; the name-based one leaves the metadata null.
     */
    public boolean hasMetadata()
    {
        return ( theMetadata != null );
    }
}
