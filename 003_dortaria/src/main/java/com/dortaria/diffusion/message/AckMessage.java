package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Acknowledges receipt of a message that required acknowledgement. Its single
 * fixed header is the ack id of the acknowledged message.
 */
public final class AckMessage extends ControlMessage {

  /**
   * The id of the acknowledged message.
   */
  private String theAckId;

  /**
   * Constructor for unpacking from a buffer.
   * @param buffer the buffer, positioned at the start of the message
   * @throws MessageException if unable to unpack the headers
   */
  public AckMessage(ByteBuffer buffer) throws MessageException {
    super(MessageTypes.ACK, buffer);
  }

  /**
   * Constructor.
   * @param ackId the id of the message to acknowledge
   */
  public AckMessage(String ackId) {
    super(MessageTypes.ACK);
    theAckId = ackId;
    setFixedHeaders(ackId);
  }

  @Override
  protected void applyFixedHeaders(List<String> fixedHeaders,
                                   MessageHeaderTransformer headerTransformer) {
    theAckId = fixedHeaders.get(0);
  }

  @Override
  protected int getNumberOfFixedHeaders() {
    return 1;
  }

  @Override
  public boolean isAckMessage() {
    return true;
  }

  @Override
  public String getAckId() {
    return theAckId;
  }
}
