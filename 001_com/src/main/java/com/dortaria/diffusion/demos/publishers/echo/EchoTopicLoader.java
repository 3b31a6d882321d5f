/*
 * Builds the initial-load message for the echo topic from a message list it shares with the
 * server, which appends each client message and then marks this loader dirty.
 */
package com.dortaria.diffusion.demos.publishers.echo;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.CachedTopicLoader;

import java.util.ArrayList;

/**
 *
 * Topic Loader
 *
 */
public class EchoTopicLoader extends CachedTopicLoader {

    private ArrayList<String> theMessages;

    /**
     *
     * Constructor.
     * @param messages the content of the topic
     */
    EchoTopicLoader(ArrayList<String> messages) {
        this.theMessages = messages;
    }

    @Override
    protected void populateMessage(TopicMessage message) throws APIException {
        message.setHeaders("Header1", "Header2", "Header3");

        for (String chatMessage : theMessages) {
            // Each stored message becomes its own record, in the order it was added, starting with
            // the welcome text.
            message.putRecord(chatMessage);
        }
    }
}
