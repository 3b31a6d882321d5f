/*
 * Turns one frame payload received from a WebSocket client into a typed ChannelMessage.
 * parseMessage reads the first byte, normalises it with
 * FragmentedMessageHelper.getStandardMessageType and switches on the result. Some types wrap the
 * rest of the buffer in a WebSocketTopicMessage; the others decode the remaining bytes as text in
 * the platform default charset and build a topic set, ping values, credentials, fetch headers or
 * an ack id from it. Any exception is rethrown as a MessageChannelException with PROTOCOL_ERROR,
 * and parseMessages always throws, so each payload must go through parseMessage on its own.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.topic.TopicSet;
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
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicRemoveMessage;
import com.dortaria.diffusion.message.WebSocketTopicMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A message parser for messages received from web socket clients
 */
public class WebSocketMessageFromClientParser
    implements MessageParser
{
    /**
     * Not supported; always throws.
     *
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessages(java.lang.Object)
     * 
     * @param buffer a ByteBuffer
     * @return never returns
     */
    @Override
    public List<ChannelMessage> parseMessages(Object buffer)
        throws MessageChannelException
    {
        // Batch parsing is refused; callers must pass one payload at a time to parseMessage.
        throw new MessageChannelException("Unsupported method", MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    /**
     * 
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessage(java.lang.Object)
     * 
     * @param buffer A ByteBuffer
     * @return A Message
     */
    @Override
    public ChannelMessage parseMessage(Object buffer)
        throws MessageChannelException
    {
        // Everything that can fail here, such as a non-ByteBuffer argument, a buffer underflow or
        // a number that does not parse, is caught below and turned into a protocol error.
        try
        {
            // The first byte is the message type
            ByteBuffer wrapped = (ByteBuffer)buffer;
            byte rawType = wrapped.get();
            // The raw byte is still passed to WebSocketTopicMessage, while the normalised type
            // chooses the case.
            byte messageType = FragmentedMessageHelper.getStandardMessageType(rawType);
            switch(messageType)
            {
                case 21:
                    // The position is already past the type byte, so the wrapped message sees only
                    // the rest of the payload.
                    return new DeltaMessage(new WebSocketTopicMessage(rawType, wrapped));
                case 20:
                    return new TopicLoadMessage(new WebSocketTopicMessage(rawType, wrapped));
                case 31:
                    return new DeltaMessageAck(new WebSocketTopicMessage(rawType, wrapped));
                case 30:
                    return new TopicLoadMessageAck(new WebSocketTopicMessage(rawType, wrapped));
                case 22:
                    // The whole remainder becomes the topic set text; an empty payload gives an
                    // empty string.
                    byte[] addMessageData = new byte[wrapped.remaining()];
                    wrapped.get(addMessageData);
                    TopicSet topicSetAdd = new TopicSet(new String(addMessageData));
                    return new TopicAddMessage(topicSetAdd);
                case 23:
                    byte[] removeMessageData = new byte[wrapped.remaining()];
                    wrapped.get(removeMessageData);
                    TopicSet topicSet = new TopicSet(new String(removeMessageData));
                    return new TopicRemoveMessage(topicSet);
                case 24:
                    byte[] serverPingData = new byte[wrapped.remaining()];
                    wrapped.get(serverPingData);
                    String tmp = new String(serverPingData);
                    int fsIndex = tmp.indexOf(2);
                    int rsIndex = tmp.indexOf(1);
                    if(rsIndex == -1)
                    {
                        rsIndex = tmp.length();
                    }

                    String millis;
                    String qsize="0";

                    if(fsIndex != -1)
                    {
                        millis = tmp.substring(0, fsIndex);
                        qsize = tmp.substring(fsIndex+1, rsIndex);
                    }
                    else
                    {
                        millis = tmp.substring(0, rsIndex);
                    }
                    return new ServerPingMessageImpl(Long.parseLong(millis), Integer.parseInt(qsize));
                case 25:
                    // The last byte is left out of the number and consumed next; an empty payload
                    // gives a negative array size, which surfaces as a protocol error.
                    byte[] clientPingData = new byte[wrapped.remaining()- 1];
                    wrapped.get(clientPingData);
                    wrapped.get(); // Get the rs
                    return new ClientPingMessageImpl(Long.parseLong(new String(clientPingData)));
                case 26:
                    byte[] credentialsData = new byte[wrapped.remaining()];
                    wrapped.get(credentialsData);

                    String creds = new String(credentialsData);
                    // The limit of -1 keeps trailing empty fields, so a payload ending in the
                    // delimiter still yields two tokens with an empty password; any other token
                    // count leaves both user name and password empty.
                    String[] tokens = creds.split(Message.FIELD_DELIMITER_STRING, -1); // Don't skip blanks
                    String userName = "";
                    String password = "";
                    if(tokens.length == 2)
                    {
                        userName = tokens[0];
                        password = tokens[1];
                    }
                    return new CredentialsMessage(new Credentials(userName, password));
                case 33:
                    byte[] data = new byte[wrapped.remaining()];
                    wrapped.get(data);
                    String headerString = new String(data);
                    // The first field is the topic set and every later field is a header; without
                    // a limit, split drops trailing empty fields, so "a<d>b<d>" gives topic set
                    // "a" and one header "b".
                    String[] headerData = headerString.split(MessageUtils.FIELD_DELIMITER_STRING);
                    List<String> headers = new ArrayList<String>();
                    for(int i = 1; i < headerData.length; i++)
                    {
                        headers.add(headerData[i]);
                    }
                    return new FetchMessage(new TopicSet(headerData[0]), headers);
                case 36:
                    return new CommandMessage(new WebSocketTopicMessage(rawType, wrapped));
                case 32:
                    // As with the client ping, the last byte is dropped and the bytes before it
                    // form the ack id.
                    byte[] ackMessageData = new byte[wrapped.remaining()-1];
                    wrapped.get(ackMessageData);
                    wrapped.get();
                    String ackId = new String(ackMessageData);
                    return new AckMessage(ackId);
                case 29:
                    // Any bytes after the type byte are ignored.
                    return new CloseRequestMessage();
                default:
                    throw new MessageChannelException("Unrecognised message type " + messageType,
                                                            MessageChannelClosedReason.PROTOCOL_ERROR);
            }

        }
        catch(Exception e)
        {
            // The original exception is kept as the cause.
            throw new MessageChannelException("Unable to parse message from web socket client buffer",
                                              e,
                                              MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
