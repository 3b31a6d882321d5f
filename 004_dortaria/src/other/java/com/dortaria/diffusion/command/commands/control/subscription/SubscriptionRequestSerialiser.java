/*
 * Writes a subscription request as a session id followed by a topic selector, and reads the two
 * back in that order into a new request. Each field is handed to its injected serialiser. The
 * layout has the same two fields in the same order as the missing topic propagation request
 * serialiser's layout.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.serialisers.TopicSelectorSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for subscription requests.
 */
@CommandSerialiser(
        spec = "subscription-request",
        valueType = SubscriptionRequest.class)
public class SubscriptionRequestSerialiser extends
    AbstractSerialiser<SubscriptionRequest> {

    private final SessionIdSerialiser sSerialiser;
    private final TopicSelectorSerialiser tSerialiser;

    public SubscriptionRequestSerialiser(
        SessionIdSerialiser sSerialiser,
        TopicSelectorSerialiser tSerialiser) {

        super(SubscriptionRequest.class);
        this.sSerialiser = sSerialiser;
        this.tSerialiser = tSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionRequest req)
        throws IOException {

        sSerialiser.write(out, req.getSessionId());
        tSerialiser.write(out, req.getTopicSelector());
    }

    @Override
    protected SubscriptionRequest readUnchecked(InputStream in)
        throws IOException {

        // The order must mirror write; swapping these two reads would feed the selector's bytes to
        // the session id serialiser and leave the stream misaligned.
        InternalSessionId sessionId = sSerialiser.read(in);
        InternalTopicSelector selector = tSerialiser.read(in);
        return new SubscriptionRequest(sessionId, selector);
    }

}
