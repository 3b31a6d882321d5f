/*
 * Turns one client HTTP request into channel messages. parseMessages reads the command code
 * through ClientHTTPRequestHelper and builds one message per code. Code 5 carries a batched body,
 * which unpack splits into length-prefixed frames and hands to a TCP client parser. parseMessage
 * returns only the first result. The two fields are set once from MessageUtils and are read only
 * by unpack, so an instance keeps no per-request state.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.comms.tcp.TCPMessageFromClientParser;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageAck;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.webserver.services.clientservice.ClientHTTPRequestHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for taking HTTP Requests from clients and turning them into messages.
 *
 *
 */
public final class HTTPMessageFromClientParser implements MessageParser {

    /**
     * Message length size.
     */
    private final int theMessageLengthSize;

    /**
     * The Static header length.
     */
    private final int theStaticHeaderLength;

    /**
     * Instantiates a new hTTP request parser.
     */
    public HTTPMessageFromClientParser() {
        // unpack uses these sizes to decide whether the buffer holds a full length prefix and
        // whether a declared frame length is at least a minimal header.
        this.theMessageLengthSize = MessageUtils.getMessageLengthSize();
        this.theStaticHeaderLength = MessageUtils.getStaticHeaderLength();
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessages(java.lang.Object)
     */
    @Override
    public List<ChannelMessage> parseMessages(Object messageSource) throws MessageChannelException {

        List<ChannelMessage> listChannelMessages = new ArrayList<ChannelMessage>();

        try {

            // A source that is not an HTTPRequestImpl throws ClassCastException here, and the
            // catch below turns it into a PROTOCOL_ERROR MessageChannelException.
            final HTTPRequestImpl request = (HTTPRequestImpl) messageSource;

            // The command is narrowed to a byte, so a value outside -128..127 wraps; for example,
            // 261 becomes 5 and would take the batched branch.
            byte messageType = (byte) ClientHTTPRequestHelper.getCommand(request);

            switch (messageType) {
                case 33:
                    listChannelMessages.add(new FetchMessage(
                        ClientHTTPRequestHelper.getTopics(request),
                        ClientHTTPRequestHelper.getUserHeaderList(request)));
                    break;
                case 5:
                    HTTPTopicMessage message = new HTTPTopicMessage(messageType, request);
                    // wrap gives position 0 and a limit and capacity both equal to the body
                    // length, so unpack's limit checks measure the whole body.
                    ByteBuffer messagesBatched = ByteBuffer.wrap(message.getData());
					unpack(messagesBatched, listChannelMessages);
                    break;
                case 31:
                    listChannelMessages.add(new DeltaMessageAck(
                        new HTTPTopicMessage(messageType, request))
                    );
                    break;
                case 2:
                    // The HTTPTopicMessage built in either branch carries the substituted type
                    // byte (31 or 21), not the received 2.
                    if (ClientHTTPRequestHelper.getAckID(request) != null) {
                        //This is a delta message with and ackID > send a delta ack
                        listChannelMessages.add(new DeltaMessageAck(
                            new HTTPTopicMessage((byte) 31, request))
                        );
                    } else {
                        //This is a delta message without ackID > send a regular delta
                        listChannelMessages.add(new DeltaMessage(
                            new HTTPTopicMessage((byte) 21, request))
                        );
                    }
                    break;
                case 20:
                    listChannelMessages.add(new TopicLoadMessage(new HTTPTopicMessage(messageType, request)));
                    break;
                case 30:
                    listChannelMessages.add(new TopicLoadMessageAck(new HTTPTopicMessage(messageType, request)));
                    break;
                case 29:
                    listChannelMessages.add(new CloseRequestMessage());
                    break;
                case 36:
                    listChannelMessages.add(new CommandMessage(new HTTPTopicMessage(messageType, request)));
                    break;
                case 26:
                    listChannelMessages.add(new CredentialsMessage(ClientHTTPRequestHelper.getCredentials(request)));
                    break;
                case 24:
                    final List<String> userHeaders = ClientHTTPRequestHelper.getUserHeaderList(request);
                    // Only the first user header is read, as a decimal long; an empty header list
                    // or a non-numeric value throws, and the catch below reports it as a
                    // PROTOCOL_ERROR.
                    final long creationTime1 = Long.parseLong(userHeaders.get(0));
                    listChannelMessages.add(new ServerPingMessageImpl(creationTime1, 0));
                    break;
                case 25:
                    final List<String> userHeaderList = ClientHTTPRequestHelper.getUserHeaderList(request);
                    final long creationTime = Long.parseLong(userHeaderList.get(0));
                    listChannelMessages.add(new ClientPingMessageImpl(creationTime));
                    break;
                case 22:
                    listChannelMessages.add(new TopicAddMessage(ClientHTTPRequestHelper.getTopics(request)));
                    break;
                case 32:
                    listChannelMessages.add(new AckMessage(ClientHTTPRequestHelper.getAckID(request)));
                    break;
                case 23:
                    listChannelMessages.add(new TopicRemoveMessage(ClientHTTPRequestHelper.getTopics(request)));
                    break;
                default:
                    // This exception is raised inside the try, so the catch below wraps it, and
                    // callers see the generic parse message with this one as the cause.
                    throw new MessageChannelException(
                        "Unrecognised message type " + messageType, MessageChannelClosedReason.PROTOCOL_ERROR);
            }

        } catch (Exception e) {
            //We really don't know what we received but it ended up being broken.
            throw new MessageChannelException("Unable to parse Client message from HTTP request: ",
                e, MessageChannelClosedReason.PROTOCOL_ERROR);
        }

        // Every branch adds exactly one message except code 5, which adds one per complete frame
        // and can add none when the body is shorter than a length prefix.
        return listChannelMessages;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessage(java.lang.Object)
     */
    @Override
    public ChannelMessage parseMessage(Object messageSource) throws MessageChannelException {
        // For a batch, only the first parsed message is returned; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return parseMessages(messageSource).get(0);
    }

    /**
     * Unpack.
     *
     * @param aBuffer the a buffer
     * @throws MessageChannelException
     */
    private void unpack(ByteBuffer aBuffer, List<ChannelMessage> listChannelMessages)
        throws MessageChannelException {
        // Each pass reads one frame starting at index 0, parses it, and then shifts the rest of
        // the buffer to the front. Example: a 30-byte body with frames of 12 and 18 bytes. The
        // first pass parses 12 bytes, sets position 12, and compact plus flip leave 18 bytes at
        // 0..18. The second pass parses those 18 bytes, has nothing remaining, and stops.
        boolean finishedProcessing = false;
        int messageSize = 0;

        TCPMessageFromClientParser theParser = new TCPMessageFromClientParser();

        while (!finishedProcessing) {
            // The limit, not remaining(), is compared here because after each compact and flip the
            // next frame starts at index 0, so the limit equals the number of unread bytes.
            if (aBuffer.limit() >= theMessageLengthSize) {
                messageSize = MessageUtils.getMessageLength(aBuffer);
                // A declared length below the static header length cannot hold a valid frame, so
                // parsing stops with INBOUND_MESSAGE_SIZE_ERROR and a hex dump of the first bytes
                // for diagnosis.
                if (messageSize < theStaticHeaderLength) {
                    throw new MessageChannelException(
                            "Message length " + messageSize
                                    + " less than " + theStaticHeaderLength + " (" + Utils.byteBufferToHex(aBuffer, 10)
                                    + ")", MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
                }

                if (aBuffer.limit() >= messageSize) {
					// The TCP parser reads from this shared buffer; the position is then set
					// explicitly from messageSize, so the next frame start does not depend on
					// where the parser stopped.
					listChannelMessages.add(theParser.parseMessage(aBuffer));

                    // position at start of next message
                    aBuffer.position(messageSize);

                    if (!aBuffer.hasRemaining()) {
                        // we have now got to limit of the buffer - exit
                        finishedProcessing = true;
                        // clear resets position to 0 and limit to capacity once every byte has
                        // been consumed.
                        aBuffer.clear();
                    } else {
                        // compact the buffer
                        aBuffer.compact();
                        // compact copies the unread bytes to index 0 and leaves position at their
                        // count; flip then makes that count the limit, with position 0.
                        aBuffer.flip();
                    }
                } else {
                    // incomplete message
                    // check for too large for buffer to be reassembled
                    if (messageSize > aBuffer.capacity()) {
                        // Only a frame longer than the whole body is an error; a declared length
                        // within capacity but beyond the limit ends the loop without one.
                        throw new MessageChannelException("Message of size " + messageSize
                                + " received but inbound buffer size is only "
                                + aBuffer.capacity() + " (" + Utils.byteBufferToHex(aBuffer, 10) + ")",
                                MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
                    }
                    // need to wait for more - we have read to limit of buffer
                    // reset position and limit ready for reading more data
                    aBuffer.position(aBuffer.limit());
                    // The partial frame stays unparsed, and the frames already added remain in the
                    // caller's list.
                    aBuffer.limit(aBuffer.capacity());

                    finishedProcessing = true;
                }

            } else {
                // need to wait for more - we have read to limit of buffer
                // reset position and limit ready for reading more data
                aBuffer.position(aBuffer.limit());
                // A tail shorter than a length prefix ends the loop the same way, and earlier
                // frames stay in the list.
                aBuffer.limit(aBuffer.capacity());

                finishedProcessing = true;
            }
        }
    }
}
