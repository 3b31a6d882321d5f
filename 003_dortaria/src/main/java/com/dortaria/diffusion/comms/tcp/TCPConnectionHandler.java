package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;
import com.dortaria.diffusion.comms.connection.ClientConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.eventpublisher.EventPublisher;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.Connector;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOServerTaskHandler;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.io.nio.NIOTaskResume;
import com.dortaria.diffusion.io.nio.NIOTaskSwitchHandler;
import com.dortaria.diffusion.logs.I18nUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for connections on the TCP port.
 * Reads the connection header to identify
 * what type of connection the message channel is.
 *
 */
public final class TCPConnectionHandler extends NIOServerTaskHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TCPConnectionHandler.class);
    /**
     * True until a message channel is built for a client or event publisher connection.
     */
    private boolean thisIsConnecting = true;

    /**
     * Constructor for the TCPConnectionHandler.
     *
     * @param aConnector Connector
     * @param aChannel channel that success was on
     */
    public TCPConnectionHandler(Connector aConnector, NIOBufferedChannel aChannel) {
        super(aConnector, aChannel);
    }

    /** {@inheritDoc} */
    public final boolean isConnecting() {
        return thisIsConnecting;
    }

    /** {@inheritDoc} */
    public final NIOTaskControl handleInputBuffer(NIOBufferedChannel aChannel) throws MessageChannelException {
        Connector connector = getConnector();

        ByteBuffer aBuffer = aChannel.getInputBuffer();

        //look from the end of the buffer back down to 0
        //to try to find the terminating zero byte, if we cant
        //find it then wait for some more bytes
        int i = aBuffer.limit() - 1;
        // Scans backwards from the limit for a zero terminator byte. Any zero in the buffer counts
        // as found.
        while (i >= 0) {
            if (aBuffer.get(i) == (byte)0) {
                break;
            }
            i--;
        }

        if (i < 0) {
            // Keep reading
            aBuffer.position(aBuffer.limit());
            aBuffer.limit(aBuffer.capacity());
            return new NIOTaskResume();
        }

        //almost certainly have all the data to decode
        //the header
        aBuffer.rewind();
        TCPConnectionInfo info = null;
        try {
            // Parses the header from index 0. Any failure, including a bad protocol byte, short
            // message or malformed credentials, is reported as an invalid connection with
            // PROTOCOL_ERROR.
            info = new TCPConnectionInfo(aChannel);
            // compact then flip drops the bytes the header parse consumed and leaves whatever
            // follows readable from index 0.
            aBuffer.compact();
            aBuffer.flip();
        } catch (Throwable ex) {
            throw new MessageChannelException("Invalid connection",
                new InboundConnectionException(aChannel, ex.getLocalizedMessage()), MessageChannelClosedReason.PROTOCOL_ERROR);
        }

        if (info.getConnectionType().isCategory(ConnectionCategory.EVENT)) {
            if (connector.handlesEventPublishers()) {
                return handleEventConnection(info);
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_TCP_UNSUPPORTED_EVENT_PUBLISHER_CONNECTION"), getConnectorName());
                }
            }
        } else {
            if (connector.handlesClients()) {
                return handleClientConnection(info);
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_TCP_UNSUPPORTED_CLIENT_CONNECTION"), getConnectorName());
                }
            }
        }

        // Reached only when this connector does not accept the connection's category. No handshake
        // response is written and no handler switch happens.
        return null;
    }

    /**
     * Method to handle the connection as it is a CLIENT connection.
     *
     * @param info connection info
     * @return NIOTaskControl
     * @throws MessageChannelException
     */
    private NIOTaskControl handleClientConnection(TCPConnectionInfo info) throws MessageChannelException {
        // Set-up inbound handshake;
        InboundHandshake handshake = new TCPInboundHandshake(getChannel());

        try {
            ClientConnectionInfo connectionInfo = new ClientConnectionInfo(info);

            // Housekeeping
            ClientImpl client = null;
            boolean reconnecting = false;

            // Check for reconnection attempts
            String clientId = connectionInfo.getClientId();
            Connector connector = getConnector();
            if (clientId != null) {
                // Reconnection attempt
                long keepAlivePeriod = connector.getConfig().getReconnect().getKeepAlive();
                // A keep-alive of zero or less disables reconnection. The client id is ignored and
                // a new client is created below.
                if (keepAlivePeriod <= 0) {
                    // Reconnection not supported
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Attempt to reconnect to Client '{}' but Connector '{}' does not support reconnection." , clientId, getConnector().getName());
                    }
                } else {
                    // Try to get the existing Client
                    client = tryReconnect(clientId);
                    if (client != null) {
                        reconnecting = true;
                    } else {
                        // Don't tell the client
                        connectionInfo.setClientID(null);
                    }
                }
            }

            // Not reconnecting
            if (!reconnecting) {
                // Create and initialise the client
                client = ClientManagerInstance.INSTANCE.createClient(getConnector().getConfig());
            }

            // Add to the client
            TCPMessageChannel msgChannel = new TCPMessageChannel(
                                               getChannel(),
                                               connectionInfo.getCapabilities(),
                                               new TCPMessageFromClientParser(),
                                               connector.getThreadLocalOutputBuffers());

            // TCP connection has finished connection stage and now is connected
            thisIsConnecting = false;

            try {
                // Only a started client takes over the NIO task. A false result falls through to
                // return null without a failure response.
                boolean started = client.acceptConnection(connectionInfo, msgChannel, reconnecting, handshake);
                if (started) {
                    // Log connectedness
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("TCP Client connection was started on connector '{}'", getConnector().getName());
                    }

                    // Take over the task for the client
                    return new NIOTaskSwitchHandler(msgChannel);
                } else {
                    // Log failed connectedness
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("TCP Client connection was not started on connector '{}'", getConnector().getName());
                    }
                }
            } catch (ConnectionException ce) {
                // Connection rejected
            }
        } catch (Throwable ex) {
            // Send client connect response
            if (LOG.isDebugEnabled()) {
                if (getConnector() != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("TCP Client connection failure on connector '{}'", getConnector().getName(), ex);
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("TCP Client connection failure", ex);
                    }
                }
            }

            // Fallback failure response, written for any other Throwable, including failures
            // creating the client or channel.
            handshake.writeConnectFailedResponse((byte) 127);
        }

        // Nothing doing
        return null;
    }

    /**
     * Attempt to re-connect.
     *
     * @param clientId clientId of the connection that is attempting to re-connect.
     * @return ClientImpl or null if cant re-connect that client ID
     */
    private ClientImpl tryReconnect(String clientId) {
        ClientImpl client = ClientManagerInstance.INSTANCE.getClient(clientId);
        if (client != null) {
            return client;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempt to reconnect to Client '{}' which does not exist - probably timed out (connector='{}')", clientId, getConnector().getName());
            }
            return null;
        }
    }

    /**
     * Method to handle the connection as it is a EVENT connection.
     *
     * @param info connection info
     * @return NIOTaskControl
     * @throws MessageChannelException
     */
    private NIOTaskControl handleEventConnection(TCPConnectionInfo info) throws MessageChannelException {
        // Set-up inbound handshake
        InboundHandshake handshake = new TCPInboundHandshake(getChannel());

        try {
            // Used to identify the publisher
            Connector connector = getConnector();
            EventPublisher publisher = new EventPublisher(connector.getConfig());
            // Each event publisher gets its own alias map, shared by its parser and channel.
            final TopicAliasMap topicAliases = new TopicAliasMap();
            TCPMessageChannel channel = new TCPMessageChannel(
                                            getChannel(),
                                            ConnectionCapabilities.ALL_CAPABILITIES,
                                            new TCPMessageFromEventPublisherParser(topicAliases),
                                            topicAliases,
                                            connector.getThreadLocalOutputBuffers());

            // Accept the connection
            publisher.acceptConnection(info, channel);

            // TCP connection has finished connection stage and now is connected
            thisIsConnecting = false;

            // Writer response
            handshake.writeConnectedResponse(false, publisher.getId());

            // Take over the task for the EventPublisher
            return new NIOTaskSwitchHandler(channel);
        } catch (Throwable ex) {
            // Determine the response
            if (ex instanceof ConnectionException) {
                ConnectionException ce = (ConnectionException) ex;
                // A ConnectionException that carries a response code sends that code. Everything
                // else gets the fallback byte below.
                if (ce.hasConnectionResponse()) {
                    // Determined response
                    byte response = ce.getConnectionResponse();
                    handshake.writeConnectFailedResponse(response);

                    // Log failed connectedness
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("TCP Event Publisher connection rejected with '{}' response on connector '{}'", Byte.valueOf(response), getConnector().getName());
                    }

                    return null;
                }
            }

            // Send client connect response
            if (LOG.isDebugEnabled()) {
                LOG.debug("TCP Event Publisher connection failure on connector '" + getConnector().getName() + "'", ex);
            }

            handshake.writeConnectFailedResponse((byte) 127);
        }

        // Nothing doing
        return null;
    }
}
