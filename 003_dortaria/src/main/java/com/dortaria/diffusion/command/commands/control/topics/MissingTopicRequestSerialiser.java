/*
 * Encodes a MissingTopicRequest as session ID, topic path and context conversation ID, and decodes
 * them in that order. Only these three fields go on the wire. A decoded request is therefore built
 * with the session-ID constructor and has null session properties and server names, whatever the
 * written request held.
 */
package com.dortaria.diffusion.command.commands.control.topics;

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
 * Serialiser for missing topic request messages
 */
@Immutable
public final class MissingTopicRequestSerialiser extends AbstractSerialiser<MissingTopicRequest> {

  private final SessionIdSerialiser sessionIdSerialiser;
  private final ConversationIdSerialiser conversationIDSerialiser;

  /**
   * Construct with required serialisers
   *
   * @param sessionIdSerialiser the required SessionIdSerialiser
   * @param conversationIdSerialiser the required ConversationIdSerialiser
   */
  public MissingTopicRequestSerialiser(SessionIdSerialiser sessionIdSerialiser,
                                       ConversationIdSerialiser conversationIdSerialiser) {
    super(MissingTopicRequest.class);
    this.sessionIdSerialiser = sessionIdSerialiser;
    this.conversationIDSerialiser = conversationIdSerialiser;
  }

  @Override
  public MissingTopicRequest readUnchecked(InputStream in) throws IOException {
    final SessionId sessionId = sessionIdSerialiser.read(in);
    final String topicPath = EncodedDataCodec.readString(in);
    final ConversationId cid = conversationIDSerialiser.read(in);
    // The three-argument constructor keeps the decoded context, which the two-argument one would
    // set to null.
    return new MissingTopicRequest(sessionId, topicPath, cid);
  }

  @Override
  public void write(OutputStream out, MissingTopicRequest request) throws IOException {
    // The cast requires the session ID to be an InternalSessionId, the type the session sub
    // serialiser writes.
    sessionIdSerialiser.write(out, (InternalSessionId) request.getSessionId());
    EncodedDataCodec.writeString(out, request.getTopicPath());
    // The context is written last to match the final read in readUnchecked.
    conversationIDSerialiser.write(out, request.getContext());
  }
}
