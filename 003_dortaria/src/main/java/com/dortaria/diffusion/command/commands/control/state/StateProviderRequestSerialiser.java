/*
 * Converts a StateProviderRequest to and from a byte stream. Session and conversation IDs go
 * through the injected sub serialisers, and the topic path goes through EncodedDataCodec. The wire
 * order is session ID, topic path, then conversation ID, and write and readUnchecked must keep
 * that same order or each field would be read from another field's bytes. The instance holds
 * nothing but its two final sub serialisers, so one instance can serve every request.
 */
package com.dortaria.diffusion.command.commands.control.state;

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

import net.jcip.annotations.Immutable;

/**
 * Serialiser for streaming state provision requests
 */
@Immutable
public final class StateProviderRequestSerialiser extends AbstractSerialiser<StateProviderRequest> {

  private final SessionIdSerialiser sessionIdSerialiser;
  private final ConversationIdSerialiser conversationIDSerialiser;

  /**
   * Construct with required sub serialisers
   *
   * @param sessionIdSerialiser the required SessionIdSerialiser
   * @param conversationIDSerialiser the required ConversationIdSerialiser
   */
  public StateProviderRequestSerialiser(SessionIdSerialiser sessionIdSerialiser,
                                        ConversationIdSerialiser conversationIDSerialiser) {
    super(StateProviderRequest.class);
    this.sessionIdSerialiser = sessionIdSerialiser;
    this.conversationIDSerialiser = conversationIDSerialiser;
  }

  @Override
  public StateProviderRequest readUnchecked(InputStream input) throws IOException {
    // Reads mirror write exactly: session ID first, then the topic path string, then the context
    // conversation ID.
    final SessionId sessionID = sessionIdSerialiser.read(input);
    final String topicPath = EncodedDataCodec.readString(input);
    final ConversationId cid = conversationIDSerialiser.read(input);
    return new StateProviderRequest(sessionID, topicPath, cid);
  }

  @Override
  public void write(OutputStream out, StateProviderRequest res) throws IOException {
    // The cast is needed because the session ID sub serialiser writes an InternalSessionId; any
    // other SessionId implementation fails here with a ClassCastException.
    sessionIdSerialiser.write(out, (InternalSessionId) res.getSessionID());
    EncodedDataCodec.writeString(out, res.getTopicPath());
    // The context is written last, matching the final read in readUnchecked.
    conversationIDSerialiser.write(out, res.getContext());
  }

}
