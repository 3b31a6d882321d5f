package com.dortaria.diffusion.demos.publishers.chat;

import com.dortaria.diffusion.api.Utils;

import java.util.Date;

/**
 * A group chat message which will hold the client alias, the time the message was received
 * and the content of the message.
 *
 */
public class GroupChatMessage {

    private String theMessageContent;

    private String theMessageTime;

    private final String theSenderClientID;

    GroupChatMessage(String message, String alias) {
        theSenderClientID = alias;
        theMessageTime = Utils.formatTime(new Date());
        theMessageContent = message;
    }

    public String getMessageContent() {
        return theMessageContent;
    }

    public String getMessageTime() {
        return theMessageTime;
    }

    public String getSenderClientId() {
        return theSenderClientID;
    }
}
