package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.io.nio.NIOHTTPDuplexChannel;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

/**
 * A TCP message channel whose network I/O goes through an NIOHTTPDuplexChannel wrapping the given
 * channel.
 */
public class HTTPDuplexClientMessageChannel extends TCPMessageChannel
{
    /**
     * Constructor.
     *
     * @param theChannel the channel to write to and read from the
     *        network.
     * @param capabilities
     * @param messageParser a parser to use for inbound messages
     * @param threadLocalBuffers the thread local buffers to use
     * @throws NIOException when transport checks fail.
     */
    public HTTPDuplexClientMessageChannel(NIOBufferedChannel theChannel,
                                          ConnectionCapabilities capabilities,
                                          MessageParser messageParser,
                                          ThreadLocalBuffers threadLocalBuffers)
        throws NIOException {
        // This constructor flips the input buffer after construction, so bytes read along with the
        // HTTP headers can be parsed as messages.
        super(new NIOHTTPDuplexChannel(theChannel),
              capabilities,
              messageParser,
              threadLocalBuffers);

        // Allow for headers being read into input buffer.
        getChannel().flipInputBuffer();
    }

    /**
     * Constructor.
     *
     * @param theChannel the channel to write to and read from the
     *        network.
     * @param capabilities
     * @param messageParser a parser to use for inbound messages
     * @param topicAliasMap
     * @throws NIOException when transport checks fail.
     */
    public HTTPDuplexClientMessageChannel(NIOBufferedChannel theChannel,
                                          ConnectionCapabilities capabilities,
                                          MessageParser messageParser,
                                          TopicAliasMap topicAliasMap)
        throws NIOException {
        // The input buffer is left as it is. HTTPDuplexClientOutboundHandshake calls this after
        // readHttpHeaders has already compacted and flipped the buffer.
        super(new NIOHTTPDuplexChannel(theChannel),
              capabilities,
              messageParser,
              topicAliasMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPacketOverhead() {
        return 10;
    }
}
