package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.internal.remote.RemoteServiceImpl;
import com.dortaria.diffusion.api.internal.remote.topics.PagedRecordTopicUpdaterImpl;
import com.dortaria.diffusion.api.remote.RemoteService;

/**
 * The paged record topic specification
 */
public final class PagedRecordTopicSpecification extends PagedTopicSpecification
{
    private final MRecord theMetadata;
    private final String theMetadataName;

    /**
     * Creates a paged record topic specification with metadata created on the
     * fly.
     * @param metadata - the metadata for each record in the topic
     */
    public PagedRecordTopicSpecification( MRecord metadata )
    {
        // None of the constructors check for null, and at most one of metadata and metadata name
        // is set.
        theMetadata = metadata;
        theMetadataName = null;
    }

    /**
     * Creates a paged record topic specification with a metadata name.
     * @param metadataName - the metadata name
     */
    public PagedRecordTopicSpecification( String metadataName )
    {
        // hasMetadata is false for this form, even though the spec names its metadata.
        theMetadataName = metadataName;
        theMetadata = null;
    }

    /**
     * Creates a paged record topic specification with no metadata.
     */
    public PagedRecordTopicSpecification()
    {
        // Neither metadata nor a name is set, so hasMetadata is false and getMetadataName returns
        // null.
        theMetadataName = null;
        theMetadata = null;
    }

    public Type getType()
    {
        return Type.PAGED_RECORD;
    }

    public MRecord getMetadata()
    {
        return theMetadata;
    }

    public String getMetadataName()
    {
        return theMetadataName;
    }

    public boolean hasMetadata()
    {
        return ( theMetadata != null );
    }

    /**
     * Creates an updater for the named topic managed by the given remote service.
     */
    public PagedRecordTopicUpdater createUpdater( String topicName, RemoteService remoteService ) throws APIException
    {
        // The cast means only a RemoteServiceImpl is accepted; any other RemoteService
        // implementation causes a ClassCastException.
        return new PagedRecordTopicUpdaterImpl( topicName, this, (RemoteServiceImpl) remoteService );
    }
}
