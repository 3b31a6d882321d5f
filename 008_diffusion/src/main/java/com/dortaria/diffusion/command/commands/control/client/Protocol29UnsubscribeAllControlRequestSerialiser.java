/*
 * Encodes an unsubscribe-all control request as a selector string followed by a session id.
 * Decoding reads the same two fields in the same order and builds a new request from them. The
 * injected session id serialiser handles the second field in both directions.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link UnsubscribeAllControlRequest} requests.
 */
@CommandSerialiser(
    spec = "protocol29-unsubscribe-all-control-request",
    valueType = UnsubscribeAllControlRequest.class)
public final class Protocol29UnsubscribeAllControlRequestSerialiser
    extends AbstractSerialiser<UnsubscribeAllControlRequest> {
  /** The session id serialiser to use. */
  private final SessionIdSerialiser theSessionIdSerialiser;

  /**
   * Constructor.
   *
   * @param sessionIdSerialiser {@link SessionIdSerialiser}
   */
  public Protocol29UnsubscribeAllControlRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
    theSessionIdSerialiser = sessionIdSerialiser;
  }

  /**
   * The selector is written before the session id, and readUnchecked reads them back in that
   * order, so changing the order on one side alone would misread every request.
   */
  @Override
  public void write(OutputStream outputStream, UnsubscribeAllControlRequest value) throws IOException {
    EncodedDataCodec.writeString(outputStream, value.getSelector());
    theSessionIdSerialiser.write(outputStream, value.getSessionId());
  }

  @Override
  protected UnsubscribeAllControlRequest readUnchecked(InputStream inputStream) throws IOException {
    return new UnsubscribeAllControlRequest(
        EncodedDataCodec.readString(inputStream),
        theSessionIdSerialiser.read(inputStream));
  }
}
