/*
 * Writes either kind of routing response as a conversation ID followed by a topic path string,
 * with an empty string marking a deferred response. The concrete class is never written; reading
 * chooses it from whether that string is empty.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RoutingSubscriptionResponseSerialiser extends AbstractSerialiser<RoutingSubscriptionResponse> {

  private ConversationIdSerialiser cSerialiser;

  public RoutingSubscriptionResponseSerialiser(ConversationIdSerialiser cSerialiser) {
    super(RoutingSubscriptionResponse.class);
    this.cSerialiser = cSerialiser;
  }

  @Override
  public void write(OutputStream out, RoutingSubscriptionResponse res) throws IOException {
    cSerialiser.write(out, res.getConversationId());
    // Only routing responses carry a target path; deferred responses return null for it, so an
    // empty string is written in its place.
    if (res.isRouting()) {
      EncodedDataCodec.writeString(out, res.getTargetTopicPath());
    }
    else {
      EncodedDataCodec.writeString(out, "");
    }
  }

  @Override
  protected RoutingSubscriptionResponse readUnchecked(InputStream in) throws IOException {
    final ConversationId cid = cSerialiser.read(in);
    final String topicPath = EncodedDataCodec.readString(in);
    // An empty path decodes as deferred; any other value becomes a route response to that path,
    // for example "a/b" gives a RoutingSubscriptionRouteResponse targeting "a/b".
    if (topicPath.isEmpty()) {
      return new RoutingSubscriptionDeferResponse(cid);
    }
    return new RoutingSubscriptionRouteResponse(cid, topicPath);
  }

}
