package com.dortaria.diffusion.api.internal.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.remote.RemoteServiceImpl;
import com.dortaria.diffusion.api.remote.RemoteService;
import com.dortaria.diffusion.api.remote.topics.PagedTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PagedTopicUpdater;
import com.dortaria.diffusion.message.CommandMessage;

/**
 * Implementation of <code>PagedTopicUpdater</code>
 *
 */
public class PagedTopicUpdaterImpl
        implements PagedTopicUpdater {

    private final String theTopicName;
    private final PagedTopicSpecification theTopicSpecification;
    private final RemoteServiceImpl theRemoteService;



    /**
     * Constructor.
     *
     * @param topicName
     *            the topic name for this topic updater
     * @param topicSpecification
     *            the specification of the paged topic
     * @param remoteService
     *            the remote service the topic updater is attached to
     *            it is already registered with a Server.
     *
     * @throws APIException
     *          if the remoteService is not set or not registered
     *          if the topicSpecification is not set
     */
    public PagedTopicUpdaterImpl(String topicName,
            PagedTopicSpecification topicSpecification,
            RemoteServiceImpl remoteService
            ) throws APIException {
        super();

        // Establish remote service
        if (remoteService == null) {
            // The service is checked first, since it is needed below to shorten the topic name.
            throw new APIException("remoteService must be supplied"); //$NON-NLS-1$
        }
        if (!remoteService.isRegistered()) {
            throw new APIException("remoteService must be registered"); //$NON-NLS-1$
        }
        // Paged topic data needs server protocol version 3 or later
        if (remoteService.getServerProtocolVersion() < 3) {
            throw new APIException("remoteService is connected to a server that does not support paged topic data"); //$NON-NLS-1$
        }
        theRemoteService = remoteService;

        // Hold the topic name in its short form
        theTopicName = remoteService.shortTopicName(topicName);

        // Set a topic specification
        if (topicSpecification == null) {
            throw new APIException("topicSpecification must be supplied"); //$NON-NLS-1$
        }
        theTopicSpecification = topicSpecification;
    }



    @Override
    public final String getTopicName() {
        return theTopicName;
    }



    @Override
    public final PagedTopicSpecification getTopicSpecification() {
        return theTopicSpecification;
    }



    @Override
    public final RemoteService getRemoteService() {
        return theRemoteService;
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedTopicUpdater#remove(int, int)
     */
    @Override
    public final void remove(int index, int number) throws APIException {

        // Registration is checked again at call time, because the service may unregister after
        // construction.
        if (!theRemoteService.isRegistered()) {
            throw new APIException("Service not registered"); //$NON-NLS-1$
        }
        if (index < 0) {
            throw new APIException("Invalid index"); //$NON-NLS-1$
        }
        // At least one line must be removed; the count is sent as text together with the start
        // index.
        if (number < 1) {
            throw new APIException("Invalid number of lines to remove"); //$NON-NLS-1$
        }
        // Positional removal uses the same command as removal by content in the subclasses, but
        // with index and count parameters.
        CommandMessage message = theRemoteService.createCommandMessage(
                "PGX", //$NON-NLS-1$
                theTopicName,
                Integer.toString(index),
                Integer.toString(number));
        theRemoteService.doSend(message);
    }


    /**
     * @return <code>true</code> if the topic data is ordered
     */
    final boolean isOrdered() {
        // Read from the specification on each call, so subclasses get no cached copy.
        return theTopicSpecification.isOrdered();
    }
}
