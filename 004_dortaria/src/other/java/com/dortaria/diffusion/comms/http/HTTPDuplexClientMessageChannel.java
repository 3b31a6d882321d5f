/*
 * Adapts the TCP message channel to an HTTP duplex connection. Message traffic goes through the
 * duplex channel handed to the superclass, while getRawChannel returns the separate underlying
 * network channel given at construction, and the space reserved per message is ten bytes more than
 * the TCP channel would reserve.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.HTTPDuplexNetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.message.InternalMessage;

/**
 * MessageChannel for HTTP duplex channels with the client sending
 *
 */
public final class HTTPDuplexClientMessageChannel extends TCPMessageChannel {

  /**
   * The underlying channel returned for raw writes.
   */
  private final NetworkChannel rawChannel;

  /**
   * Constructor.
   */
  public HTTPDuplexClientMessageChannel(
      NetworkChannel rawChannel,
      HTTPDuplexNetworkChannel channel,
      ConnectionInfo connectionInfo,
      ByteBufferDeserialiser<InternalMessage> messageDeserialiser,
      int outputBufferSize) {
    super(
        channel,
        connectionInfo,
        messageDeserialiser,
        outputBufferSize);
    this.rawChannel = rawChannel;
  }

  @Override
  protected int messageSpace(int maximumMessageSize) {
    // For example, if the superclass reserves 100 bytes for a given maximum, this channel reserves
    // 110.
    return super.messageSpace(maximumMessageSize) + 10;
  }

  @Override
  protected WritableNetworkChannel getRawChannel() {
    return rawChannel;
  }
}
