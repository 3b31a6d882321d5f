/*
 * Intercepts subscription requests for a routing topic and maps each client onto a target topic
 * that supplies its data. A client that is already mapped is accepted at once. Otherwise the
 * routing handler picks the target, and the routing data's subscribe records the mapping and
 * subscribes the client itself; a null target leaves the request deferred.
 */
package com.dortaria.diffusion.data.routing;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.data.routing.RoutingTopicDataSubscriptionHandler;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to convert topic subscription into a proxy subscription
 * 
 *
 */
public final class RoutingTopicDataHelper implements TopicSubscriptionHandler
{
    /**
     * Logger
     */
    private final static Logger LOG = LoggerFactory.getLogger(RoutingTopicDataHelper.class);

    /**
     * The routing handler
     */
    private final RoutingTopicDataSubscriptionHandler theHandler;


    /**
     * Constructor
     * 
     * @param theHandler
     *            the routing handler
     */
    public RoutingTopicDataHelper(RoutingTopicDataSubscriptionHandler theHandler)
    {
        super();

        this.theHandler = theHandler;
    }


    /**
     * @see com.dortaria.diffusion.api.topic.TopicSubscriptionHandler#clientSubscriptionRequest(com.dortaria.diffusion.api.topic.TopicClient,
     *      com.dortaria.diffusion.api.topic.Topic)
     */
    @Override
    public boolean clientSubscriptionRequest(
        TopicClient client,
        Topic topic) throws AuthorisationException
    {
        // The cast holds because RoutingTopicDataImpl installs this helper on its own topic when
        // it is attached.
        RoutingTopicDataImpl data = (RoutingTopicDataImpl)topic.getData();
        // A non-null mapping means a resubscribe, so the handler is not asked again and true is
        // returned.
        Topic mappedTopic = data.getTopicForClient(client.getClientID());
        if(mappedTopic != null)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("Resubscribing '{}' to '{}'", client, data);
            }
            return true;
        }

        // The handler may return null to defer the subscription.
        mappedTopic = theHandler.clientSubscriptionRequest(client, data);
        if(mappedTopic != null)
        {
            try
            {
                // Failures here, such as a client already mapped to another topic or a target
                // without publishing data, are logged rather than thrown.
                data.subscribe(client, mappedTopic);
            }
            catch(Exception e)
            {
                if(LOG.isWarnEnabled())
                {
                    LOG.warn(
                        I18nUtils.getText("DATA_ROUTING_UNABLE_TO_SUBSCRIBE"),
                        client,
                        data.getTopic(),
                        e);
                }
            }
        }
        else if(LOG.isTraceEnabled())
        {
            LOG.trace("Deferred subscription of '{}' to '{}'", client, data);
        }

        // False is returned for both a new mapping and a deferral; in the mapped case subscribe
        // has already subscribed the client.
        return false;
    }
}
