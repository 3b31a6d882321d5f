/*
 * Encodes a SubscriptionNotification as nothing but its topic info, using an injected
 * TopicInfoSerialiser in both directions, under the spec "subscription-notification".
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.info.TopicInfoSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialise subscription notifications.
 */
@CommandSerialiser(
        spec = "subscription-notification",
        valueType = SubscriptionNotification.class
)
public final class SubscriptionNotificationSerialiser extends AbstractSerialiser<SubscriptionNotification> {
    /**
     * The caller supplies this serialiser, so this class's wire form is whatever that serialiser
     * writes for the topic info.
     */
    private final TopicInfoSerialiser theTopicInfoSerialiser;

    /**
     * Constructor.
     * @param topicInfoSerialiser required
     */
    public SubscriptionNotificationSerialiser(TopicInfoSerialiser topicInfoSerialiser) {
        super(SubscriptionNotification.class);
        theTopicInfoSerialiser = topicInfoSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionNotification request) throws IOException {

        // No header or length precedes the topic info, so readUnchecked must hand the stream
        // straight to the same serialiser.
        theTopicInfoSerialiser.write(out, request.getTopicInfo());
    }

    @Override
    protected SubscriptionNotification readUnchecked(InputStream in) throws IOException {
        return new SubscriptionNotification(theTopicInfoSerialiser.read(in));
    }
}
