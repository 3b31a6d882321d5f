package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

/**
 * An exception thrown when a Message is received with an unknown Topic alias.
 */
public class UnknownAliasException extends MessageException {

    /**
     * Exception serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception that a message has been received with an unknown
     * Topic alias.
     *
     * @param topicAlias the topic alias for the message.
     */
    public UnknownAliasException(String topicAlias) {
        super(String.format("Message received with unknown Topic alias: %s",
            topicAlias));
    }
}
