/*
 * Decodes one buffer received from a client into a ChannelMessage. TCPMessageParser.getMessageType
 * first screens the header and the size and reads the type byte. That byte is mapped through
 * FragmentedMessageHelper.getStandardMessageType, and an if-chain then picks the message class
 * whose constructor reads the rest of the buffer. Only single-message parsing is supported, and
 * every failure surfaces as a MessageChannelException with PROTOCOL_ERROR.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageAck;
import com.dortaria.diffusion.message.FetchMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicRemoveMessage;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Message parser for messages received from the client.
 */
public final class TCPMessageFromClientParser extends TCPMessageParser {

    /**
     * Always throws, so callers have to hand buffers one at a time to parseMessage.
     */
    @Override
    public List<ChannelMessage> parseMessages(Object sourceObject)
    throws MessageChannelException {
        throw new MessageChannelException("Unsupported method", MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    @Override
    public ChannelMessage parseMessage(Object sourceObject)
    throws MessageChannelException {
        try {
            // A non-ByteBuffer argument raises ClassCastException here, which the catch below
            // turns into a protocol error like any other failure.
            final ByteBuffer buf = (ByteBuffer) sourceObject;
            final byte rawType = getMessageType(buf);
            // Every comparison below uses this mapped value rather than the raw header byte, and
            // each matched message is built directly from the buffer with no fragment reassembly.
            final byte messageType = FragmentedMessageHelper.getStandardMessageType(rawType);

            if (messageType == 21) {
                // Delta and topic load messages get a null alias map here, because this parser is
                // not given one.
                return new DeltaMessage(buf, null);
            } else if (messageType == 31) {
                return new DeltaMessageAck(buf);
            } else if (messageType == 20) {
                return new TopicLoadMessage(buf, null);
            } else if (messageType == 30) {
                return new TopicLoadMessageAck(buf);
            } else if (messageType == 32) {
                return new AckMessage(buf);
            } else if (messageType == 22) {
                return new TopicAddMessage(buf);
            } else if (messageType == 23) {
                return new TopicRemoveMessage(buf);
            } else if (messageType == 24) {
                return new ServerPingMessageImpl(buf);
            } else if (messageType == 25) {
                return new ClientPingMessageImpl(buf);
            } else if (messageType == 26) {
                return new CredentialsMessage(buf);
            } else if (messageType == 33) {
                return new FetchMessage(buf);
            } else if (messageType == 36) {
                return new CommandMessage(buf);
            } else if (messageType == 29) {
                return new CloseRequestMessage();
            } else {
                // This exception is itself caught by the handler below and wrapped, so callers see
                // the generic parse failure with the unrecognised type only in its cause.
                throw new MessageChannelException(
                        "Unrecognised message type " + messageType, MessageChannelClosedReason.PROTOCOL_ERROR);
            }
        } catch (Exception e) {
            throw new MessageChannelException(
                "Unable to parse Client message from input buffer", e,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
