/*
 * Message handler that drops every message unread, so no per-message work is done.
 */
package com.dortaria.diffusion.stresstest.testconnector;

import com.dortaria.diffusion.api.message.TopicMessage;

public class SimpleMessageHandler implements MessageHandler {

    public void handleMessage(TopicMessage aString) {
        // ignore it
    }
}
