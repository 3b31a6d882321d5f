package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOHTTPDuplexChannel;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

/**
 * An implementation of {@link TCPMessageChannel} that supports HTTP Duplex
 * connections.
 */
public class HTTPDuplexClientMessageChannel extends TCPMessageChannel {

  /**
   * Constructor.
   *
   * @param inputChannel incoming {@link NIOBufferedChannel} that may be
   * read from
   * @param capabilities the {@link ConnectionCapabilities}
   * @param messageParser the {@link MessageParser} to use
   * @param threadLocalBuffers {@link ThreadLocalBuffers} for this reader thread
   */
  public HTTPDuplexClientMessageChannel(
      NIOBufferedChannel inputChannel,
      ConnectionCapabilities capabilities,
      MessageParser messageParser,
      ThreadLocalBuffers threadLocalBuffers) {

    // The raw input channel is wrapped in an NIOHTTPDuplexChannel before it reaches the TCP
    // message channel, so all TCP message handling reads through the HTTP duplex wrapper rather
    // than from the socket directly.
    super(
        new NIOHTTPDuplexChannel(inputChannel),
        capabilities,
        messageParser,
        threadLocalBuffers);
  }

  /**
   * Constructor.
   *
   * @param inputChannel incoming {@link NIOBufferedChannel} that may be
   * read from
   * @param capabilities the {@link ConnectionCapabilities}
   * @param messageParser the {@link MessageParser} to use
   * @param topicAliasMap the {@link TopicAliasMap} used by the parser
   * @param threadLocalBuffers {@link ThreadLocalBuffers} for this reader thread
   */
  public HTTPDuplexClientMessageChannel(
      NIOBufferedChannel inputChannel,
      ConnectionCapabilities capabilities,
      MessageParser messageParser,
      TopicAliasMap topicAliasMap,
      ThreadLocalBuffers threadLocalBuffers) {

    // Same wrapping as the other constructor; this form also hands the topic alias map to the
    // superclass.
    super(
        new NIOHTTPDuplexChannel(inputChannel),
        capabilities,
        messageParser,
        topicAliasMap,
        threadLocalBuffers);
  }

  /**
   * The reported overhead is a fixed 10 for this channel type, whatever the message size or
   * content.
   */
  @Override
  public int getPacketOverhead() {
    return 10;
  }
}
