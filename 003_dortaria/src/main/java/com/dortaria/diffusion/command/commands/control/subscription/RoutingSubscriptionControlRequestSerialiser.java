/*
 * Encodes a RoutingSubscriptionControlRequest as callback conversation ID, context conversation
 * ID, session ID and topic path, and decodes the same four fields in the same order. Both
 * conversation IDs share the one ConversationIdSerialiser, so only their position tells them
 * apart. Swapping the two writes or the two reads would silently exchange callback and context
 * without any error.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RoutingSubscriptionControlRequestSerialiser extends AbstractSerialiser<RoutingSubscriptionControlRequest>{

  private final ConversationIdSerialiser cSerialiser;
  private final SessionIdSerialiser sSerialiser;

  public RoutingSubscriptionControlRequestSerialiser(
      ConversationIdSerialiser cSerialiser, SessionIdSerialiser sSerialiser) {
    super(RoutingSubscriptionControlRequest.class);
    this.cSerialiser = cSerialiser;
    this.sSerialiser = sSerialiser;
  }

  @Override public void write(OutputStream out, RoutingSubscriptionControlRequest req) throws IOException {
    // The callback ID must come before the context ID, because readUnchecked relies on that
    // position to pass each to the right constructor argument.
    cSerialiser.write(out, req.getCallbackId());
    cSerialiser.write(out, req.getContext());
    // The cast requires an InternalSessionId, the type the session sub serialiser writes; other
    // implementations throw ClassCastException.
    sSerialiser.write(out, (InternalSessionId) req.getSessionId());
    EncodedDataCodec.writeString(out, req.getTopicPath());
  }

  @Override protected RoutingSubscriptionControlRequest readUnchecked(InputStream in) throws IOException {
    final ConversationId callbackId = cSerialiser.read(in);
    final ConversationId cid = cSerialiser.read(in);
    final SessionId sessionId = sSerialiser.read(in);
    final String topicPath = EncodedDataCodec.readString(in);
    // Uses the four-argument constructor so the decoded context is kept, where the three-argument
    // one would set it to null.
    return new RoutingSubscriptionControlRequest(callbackId, sessionId, topicPath, cid);
  }

}
