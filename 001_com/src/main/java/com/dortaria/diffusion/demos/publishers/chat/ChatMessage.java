/*
 * Reads a chat message from the next two fields of an incoming topic message and stamps it with
 * the sender id and the formatted receive time. A missing recipient is rejected, and a broadcast
 * is marked by the literal recipient "Broadcast".
 */
package com.dortaria.diffusion.demos.publishers.chat;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.Date;

public class ChatMessage {

    // The content of the message.
    private String theMessageContent;

    // The time the message was received.
    private String theMessageTime;

    // The id of the client the message is to.
    private String theToClientId = null;

    // The client who sent the message.
    private final String theSenderClientId;

    public ChatMessage(TopicMessage message, String clientId) throws APIException {
        theSenderClientId = clientId;
        theMessageTime = Utils.formatTime(new Date());
        // The recipient must come first in the message, then the content.
        theToClientId = message.nextField();
        if (theToClientId == null) {
            throw new APIException("No 'to' client id for message");
        }
        theMessageContent = message.nextField();
        // Missing content becomes an empty string, so getMessageContent never returns null.
        if (theMessageContent == null) {
            theMessageContent = "";
        }
    }

    /**
     * The comparison is case-sensitive and safe when the recipient is null.
     */
    public boolean isBroadcastMessage() {
        return "Broadcast".equals(theToClientId);
    }

    public String getMessageContent() {
        return theMessageContent;
    }

    public String getToClientId() {
        return theToClientId;
    }

    public String getMessageTime() {
        return theMessageTime;
    }

    public String getSenderClientId() {
        return theSenderClientId;
    }
}
