package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A view, defined by a single introspector client, onto the introspected
 * Diffusion server.
 * <P>
 * Each view belongs to one client and has a name and a set of topic
 * selectors.
 * <P>
 * Messages are sent on the view's topic whenever any topic matching one of
 * the current topic selectors is added, removed or updated.
 */
final class IntrospectorClientView
{
    private IntrospectorClient theClient;

    private String theName;

    /**
     * Insertion order is kept, so the constructor's selector always iterates first, and
     * sendInitialNotifications relies on that. A selector equal to one already held is not added
     * twice.
     */
    private Set<TopicSelector> theSelectors =
        new LinkedHashSet<TopicSelector>();

    /** This view's topic. */
    private Topic theTopic;

    /**
     * Constructor.
     */
    IntrospectorClientView(
        IntrospectorClient client,
        String name,
        String selectorPattern)
        throws APIException
    {
        theClient = client;
        theName = name;
        // This is the first selector in the set, so it is the one sendInitialNotifications uses.
        theSelectors.add(TopicSelector.parse(selectorPattern));
        theTopic = client.getTopic().addTopic(name);
        // The topic must exist before the client can subscribe to it, which is why this follows
        // addTopic.
        client.getClient().subscribe(theTopic, true);
    }

    /**
     * Gets the name.
     */
    String getName()
    {
        return theName;
    }

    /**
     * Gets the topic.
     */
    Topic getTopic()
    {
        return theTopic;
    }

    /**
     * Returns a comma separated list of topic selectors.
     */
    String getSelectorString()
    {
        StringBuilder sb = new StringBuilder(100);
        // A comma goes before every selector except the first, e.g. "a,b,c". An empty set gives
        // "".
        boolean delimiter = false;
        for (TopicSelector selector : theSelectors)
        {
            if (delimiter)
            {
                sb.append(",");
            }
            else
            {
                delimiter = true;
            }
            sb.append(selector.toString());
        }
        return sb.toString();
    }

    /**
     * Adds topic selector to an existing view. Any pre-existing topics
     * matching this selector will be sent to the client immediately.
     */
    synchronized void addSelector(String selectorPattern)
        throws APIException
    {
        TopicSelector selector =
            TopicSelector.parse(selectorPattern);
        theSelectors.add(selector);
        // Only topics matching the new selector are sent, so topics already matched by an earlier
        // selector may be sent to the client again.
        sendSelectorNotifications(selector);
    }

    /**
     * Removes topic selector from an existing view. Subsequent topic
     * operations that match this selector will not send a message to the
     * introspector client.
     */
    synchronized void  removeSelector(String selectorPattern)
        throws APIException
    {
        TopicSelector selector =
            TopicSelector.parse(selectorPattern);
        // If no equal selector is held, nothing changes.
        theSelectors.remove(selector);
    }

    /**
     * Sends a message to the client with entries for all preexisting
     * topics on the server using just the first selector.
     *
     * @throws APIException
     */
    void sendInitialNotifications()
        throws APIException
    {
        // With no selectors, nothing is sent at all.
        if (theSelectors.size() > 0)
        {
            TopicSelector firstSelector = null;
            for (TopicSelector selector : theSelectors)
            {
                firstSelector = selector;
                // Stops at the earliest-added selector. Any others are ignored here.
                break;
            }
            
            if (firstSelector != null)
            {
                sendSelectorNotifications(firstSelector);
            }
        }
    }

    /**
     * Sends a message to the client with entries for all preexisting
     * topics on the server that match the given selector.
     *
     * @throws APIException
     */
    synchronized void sendSelectorNotifications(TopicSelector selector)
        throws APIException
    {
        Set<Topic> topics =
            Publishers.getTopicTree().getTopics(selector);

        TopicMessage message = theTopic.createLoadMessage();
        // Fragmenting at LARGE_MESSAGE_SIZE lets a large topic tree be split across several
        // fragments.
        message.setFragmentSize(Introspector.LARGE_MESSAGE_SIZE);
        message.setFragmentedMessageLifecycle(new FragmentedMessageLifecycle(0));
        // This uses the same "A" header as topicAdded, so the client can read the initial load and
        // live additions the same way.
        message.setHeaders("A");

        // One record is added per topic. With no matching topics, a message with only the header
        // is still sent.
        for (Topic topic : topics)
        {
            message.putRecords(createTopicAddedRecord(topic));
        }

        message.setEncoding(Encoding.COMPRESS);
        theClient.getClient().send(message);
    }

    /**
     * Creates a record for a newly created topic.
     */
    private Record createTopicAddedRecord(Topic topic)
    {
        // This assumes every topic's provider is a Publisher. Any other provider fails here with
        // ClassCastException.
        Publisher publisher = (Publisher)topic.getTopicProvider();

        // These defaults apply when the topic has no data, or when its data is not
        // PublishingTopicData.
        String dataType = TopicDataType.NONE.getTypeCode();
        String lastUpdateTime = "";
        if (topic.hasData())
        {
            TopicData data = topic.getData();
            TopicDataType topicDataType = data.getType();
            if (topicDataType != null)
            {
                dataType = topicDataType.getTypeCode();
            }
            if (data instanceof PublishingTopicData)
            {
                PublishingTopicData pubTopicData =
                    (PublishingTopicData)data;
                lastUpdateTime = pubTopicData.getLastUpdateTimeMillis() + "";
            }
        }

        String topicReference = topic.getReference();
        if (topicReference == null)
        {
            topicReference = "";
        }

        // Field order is fixed: name, publisher, type code, reference, creation millis, last
        // update millis, introspection mask. The client reads fields by position.
        return new Record(
            topic.getName(),
            publisher.getPublisherName(),
            dataType,
            topicReference,
            Long.toString(topic.getCreationTimeMillis()),
            lastUpdateTime,
            Byte.toString(topic.getIntrospectionMask()));
    }

    /**
     * Sends an added topic message if the given topic name matches this view.
     */
    synchronized void topicAdded(Topic topic)
        throws APIException
    {
        String topicName = topic.getName();
        for (TopicSelector selector : theSelectors)
        {
            if (selector.matches(topicName))
            {
                TopicMessage message =
                    theTopic.createDeltaMessage(Introspector.SMALL_MESSAGE_SIZE);
                message.setHeaders("A");
                message.putRecords(createTopicAddedRecord(topic));
                message.setEncoding(Encoding.COMPRESS);
                theClient.getClient().send(message);
                // At most one message is sent per event, even if several selectors match.
                break;
            }
        }
    }

    /**
     * Sends a topic update message if the given topic name matches this view.
     */
    synchronized void topicUpdate(Topic topic)
        throws APIException
    {
        String topicName = topic.getName();
        for (TopicSelector selector : theSelectors)
        {
            if (selector.matches(topicName))
            {
                TopicMessage message = theTopic.createDeltaMessage();
                // The topic name goes in the header and the body holds only the reference, which
                // is "" when none is set.
                message.setHeaders("U", topicName);
                String reference = topic.getReference() ;
                if (reference == null)
                {
                    reference = "";
                }
                message.putFields(reference);
                message.setEncoding(Encoding.COMPRESS);
                theClient.getClient().send(message);
                break;
            }
        }
    }

    /**
     * Sends a removed topic message if the given topic name matches this view.
     */
    synchronized void topicRemoved(String topicName)
        throws APIException
    {
        for (TopicSelector selector : theSelectors)
        {
            if (selector.matches(topicName))
            {
                TopicMessage message = theTopic.createDeltaMessage();
                // A removal carries only the header. No body is added and no encoding is set.
                message.setHeaders("R", topicName);
                theClient.getClient().send(message);
                break;
            }
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return theClient.toString() + ":" + theName;
    }
}
