/*
 * Encodes a routing subscription control request as callback conversation id, context conversation
 * id, session id and topic path string. Reading takes the same four values in the same order and
 * rebuilds the request. Both conversation ids go through the one conversation id serialiser, and
 * the path uses EncodedDataCodec's string encoding.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises and deserialises {@link RoutingSubscriptionControlRequest}s.
 */
@CommandSerialiser(
    spec = "routing-subscription-control-request",
    valueType = RoutingSubscriptionControlRequest.class
)
public class RoutingSubscriptionControlRequestSerialiser extends
    AbstractSerialiser<RoutingSubscriptionControlRequest> {

    private final ConversationIdSerialiser cSerialiser;
    private final SessionIdSerialiser sSerialiser;

    public RoutingSubscriptionControlRequestSerialiser(
        ConversationIdSerialiser cSerialiser,
        SessionIdSerialiser sSerialiser) {
        super(RoutingSubscriptionControlRequest.class);
        this.cSerialiser = cSerialiser;
        this.sSerialiser = sSerialiser;
    }

    @Override
    public void write(OutputStream out, RoutingSubscriptionControlRequest req) throws IOException {
        cSerialiser.write(out, req.getCallbackId());
        // The context goes second on the wire, although it is the last constructor argument;
        // readUnchecked must take it from this same position.
        cSerialiser.write(out, req.getContext());
        sSerialiser.write(out, req.getSessionId());
        EncodedDataCodec.writeString(out, req.getTopicPath());
    }

    @Override
    protected RoutingSubscriptionControlRequest readUnchecked(InputStream in) throws IOException {
        ConversationId callbackId = cSerialiser.read(in);
        // This second conversation id is the context, which is why it is passed as the fourth
        // constructor argument below rather than the second.
        ConversationId cid = cSerialiser.read(in);
        InternalSessionId sessionId = sSerialiser.read(in);
        String topicPath = EncodedDataCodec.readString(in);
        return new RoutingSubscriptionControlRequest(
            callbackId,
            sessionId,
            topicPath,
            cid);
    }

}
