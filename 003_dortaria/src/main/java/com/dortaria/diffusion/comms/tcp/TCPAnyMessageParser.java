package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CancelFragmentedMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageAck;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.message.TopicStatusMessage;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Parser that is used for all connection from the client.
 * This only supports parsing of messages one at a time.
 * 
 */
public final class TCPAnyMessageParser extends TCPMessageParser {
    /**
     * Not supported by this parser; always throws.
     * 
     * @param aChannel
     *                 channel to parse message from.
     * @return never returns normally.
     * @throws MessageChannelException always
     */
    public List<ChannelMessage> parseMessages(Object aChannel) throws MessageChannelException {
        // Only single-message parsing is offered. Callers must use parseMessage.
        throw new MessageChannelException("Unsupported method", MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    /**
     * Parse a message from an object; note that unlike most parseMessage methods, the byte vector can be a complete message.
     * 
     * @param aChannel channel to parse message from.
     * @return message parsed from channel.
     * @throws MessageChannelException
     */
    public ChannelMessage parseMessage(Object aChannel) throws MessageChannelException {
        // Every failure, including a channel that is not a ByteBuffer and the unrecognised-type
        // exception below, is rewrapped as a PROTOCOL_ERROR, with the original exception as cause.
        try {
            ByteBuffer aBuffer = (ByteBuffer)aChannel;
            //if we are to support fragmention support should
            //be coded into this message parser as the
            //partial message type can be anything
            //but here is pretty hard coded to all messages
            //types from client
            byte aType = FragmentedMessageHelper.getStandardMessageType(this.getMessageType(aBuffer));
            // Delta, topic load, fetch reply, command load and command notification messages get a
            // null second argument. The abort and close request messages are built without reading
            // the buffer.
            if (aType == 21) {
                return new DeltaMessage(aBuffer, null);
            } else if (aType == 20) {
                return new TopicLoadMessage(aBuffer, null);
            } else if (aType == 22) {
                return new TopicAddMessage(aBuffer);
            } else if (aType == 23) {
                return new TopicRemoveMessage(aBuffer);
            } else if (aType == 24) {
                return new ServerPingMessageImpl(aBuffer);
            } else if (aType == 25) {
                return new ClientPingMessageImpl(aBuffer);
            } else if (aType == 28) {
                return new AbortNotificationMessage();
            } else if (aType == 29) {
                return new CloseRequestMessage();
            } else if (aType == 31) {
                return new DeltaMessageAck(aBuffer);
            } else if (aType == 30) {
                return new TopicLoadMessageAck(aBuffer);
            } else if (aType == 32) {
                return new AckMessage(aBuffer);
            } else if (aType == 33) {
                return new FetchMessage(aBuffer);
            } else if (aType == 34) {
                return new FetchReplyMessage(aBuffer, null);
            } else if (aType == 35) {
                return new TopicStatusMessage(aBuffer);
            } else if (aType == 36) {
                return new CommandMessage(aBuffer);
            } else if (aType == 40) {
                return new CommandLoadMessage(aBuffer, null);
            } else if (aType == 41) {
                return new CommandNotificationMessage(aBuffer, null);
            } else if (aType == 48) {
                return new CancelFragmentedMessage(aBuffer);
            }
            // Any other type byte ends the connection with a protocol error.
            throw new MessageChannelException("Unrecognised message type " + aType, MessageChannelClosedReason.PROTOCOL_ERROR);
        } catch (Exception ex) {
            throw new MessageChannelException("Error parsing message", ex, MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
