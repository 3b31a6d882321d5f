/*
 * Encodes both kinds of routing subscription reply in one layout: the conversation id, then a
 * topic path string that is empty for a non-routing reply. On read, whether the path is empty
 * alone decides which class is rebuilt, so no separate type tag is written.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises and deserialises the {@link RoutingSubscriptionResponse}
 * implementations.
 */
@CommandSerialiser(
    spec = "routing-subscription-response",
    valueType = RoutingSubscriptionResponse.class)
public class RoutingSubscriptionResponseSerialiser extends
    AbstractSerialiser<RoutingSubscriptionResponse> {

    private ConversationIdSerialiser cSerialiser;

    public RoutingSubscriptionResponseSerialiser(
        ConversationIdSerialiser cSerialiser) {
        super(RoutingSubscriptionResponse.class);
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, RoutingSubscriptionResponse res)
        throws IOException {

        cSerialiser.write(out, res.getConversationId());
        // isRouting picks the branch, so a non-routing reply's getTargetTopicPath is never called;
        // an empty string is written instead.
        if (res.isRouting()) {
            EncodedDataCodec.writeString(out, res.getTargetTopicPath());
        } else {
            EncodedDataCodec.writeString(out, "");
        }
    }

    @Override
    protected RoutingSubscriptionResponse readUnchecked(InputStream in)
        throws IOException {

        ConversationId cid = cSerialiser.read(in);
        String topicPath = EncodedDataCodec.readString(in);
        // An empty path yields a deferred reply and any other path a routing reply. A routing
        // reply written with an empty target path would therefore read back as deferred.
        if (topicPath.isEmpty()) {
            return new RoutingSubscriptionDeferResponse(cid);
        } else {
            return new RoutingSubscriptionRouteResponse(cid, topicPath);
        }
    }

}
