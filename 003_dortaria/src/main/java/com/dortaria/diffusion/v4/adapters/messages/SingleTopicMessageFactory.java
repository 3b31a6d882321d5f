package com.dortaria.diffusion.v4.adapters.messages;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A message factory which always produces messages for the same topic.
 *
 */
@Immutable
@ThreadSafe
public final class SingleTopicMessageFactory implements ServiceAdapter.MessageFactory {
    private final Topic topic;

    /**
     * @param topic the topic for which this factory instance produces messages
     */
    public SingleTopicMessageFactory(final Topic topic) {
        this.topic = topic;
    }

    @Override
    public TopicMessage create() {
        try {
            // Every call creates a new delta message for the same topic. The checked
            // MessageException is rethrown unchecked because create() declares none.
            return topic.createDeltaMessage();
        } catch (final MessageException e) {
            throw new IllegalStateException("Unable to produce a Topic Message", e);
        }
    }
}
