package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A line within paged topic data.
 * 
 */
public abstract class PagedLine {

    /**
     * Write this object to the message.
     * 
     * @param message - message to write to
     * @throws APIException
     */
    protected abstract void writeToMessage(final TopicMessage message) throws APIException;

    /**
     * Write this object to a string.
     * 
     * @return string
     */
    abstract String asString();
}
