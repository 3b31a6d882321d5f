package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.remote.RemoteServiceImpl;
import com.dortaria.diffusion.api.internal.remote.topics.PagedStringTopicUpdaterImpl;
import com.dortaria.diffusion.api.remote.RemoteService;

/**
 * The paged string topic specification
 */
public final class PagedStringTopicSpecification extends PagedTopicSpecification
{
    public Type getType()
    {
        return Type.PAGED_STRING;
    }

    /**
     * Creates an updater for the named topic managed by the given remote service.
     */
    public PagedStringTopicUpdater createUpdater( String topicName, RemoteService remoteService ) throws APIException
    {
        // Only a RemoteServiceImpl works here; any other implementation fails the cast with
        // ClassCastException.
        return new PagedStringTopicUpdaterImpl( topicName, this, (RemoteServiceImpl) remoteService );
    }
}
