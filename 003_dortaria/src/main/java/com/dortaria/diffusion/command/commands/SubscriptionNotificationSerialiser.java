/*
 * Encodes a SubscriptionNotification as nothing but its topic info, handing both directions to the
 * TopicInfoSerialiser given at construction, so this wire form changes whenever that serialiser's
 * does.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.info.TopicInfoSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises a {@link SubscriptionNotification}
 */
public final class SubscriptionNotificationSerialiser extends
        AbstractSerialiser<SubscriptionNotification> {
    private final TopicInfoSerialiser theTopicInfoSerialiser;

    public SubscriptionNotificationSerialiser(TopicInfoSerialiser
            topicInfoSerialiser) {
        super(SubscriptionNotification.class);
        theTopicInfoSerialiser = topicInfoSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionNotification notification)
            throws IOException {
        theTopicInfoSerialiser.write(out, notification.getTopicInfo());
    }

    @Override
    protected SubscriptionNotification readUnchecked(InputStream in)
            throws IOException {
        // Read mirrors write: whatever the topic info serialiser consumes is wrapped in a new
        // notification, with no extra fields before or after it.
        return new
                SubscriptionNotification(theTopicInfoSerialiser.read(in));
    }
}
