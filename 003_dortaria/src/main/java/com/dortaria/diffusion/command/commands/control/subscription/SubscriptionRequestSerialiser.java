/*
 * Encodes a SubscriptionRequest as its session ID followed by its topic selector, each through an
 * injected sub serialiser. Decoding reads them back in the same order into a new
 * SubscriptionRequest.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.serialisers.TopicSelectorSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SubscriptionRequestSerialiser extends AbstractSerialiser<SubscriptionRequest> {

  private final SessionIdSerialiser sSerialiser;
  private final TopicSelectorSerialiser tSerialiser;

  public SubscriptionRequestSerialiser(SessionIdSerialiser sSerialiser, TopicSelectorSerialiser tSerialiser) {
    super(SubscriptionRequest.class);
    this.sSerialiser = sSerialiser;
    this.tSerialiser = tSerialiser;
  }

  @Override
  public void write(OutputStream out, SubscriptionRequest req) throws IOException {
    // This cast and the next require the internal implementations, InternalSessionId and
    // InternalTopicSelector, which the sub serialisers write; any other implementation throws
    // ClassCastException.
    sSerialiser.write(out, (InternalSessionId) req.getSessionId());
    tSerialiser.write(out, (InternalTopicSelector) req.getTopicSelector());
  }

  @Override
  protected SubscriptionRequest readUnchecked(InputStream in) throws IOException {
    // The order must mirror write: session ID before selector, or each sub serialiser would
    // consume the other's bytes.
    final SessionId sessionId = sSerialiser.read(in);
    final TopicSelector selector = tSerialiser.read(in);
    return new SubscriptionRequest(sessionId, selector);
  }
}
