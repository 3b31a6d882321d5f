/*
 * Holds one string as a line of paged topic data; writeToMessage puts it into a notification
 * message as a field, and asString returns it unchanged.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A string within paged topic data.
 * 
 */
public final class PagedLineString extends PagedLine {

    /**
     * The string.
     */
    private String theValue;

    /**
     * Constructor.
     * 
     * @param value
     */
    public PagedLineString(final String value) {
        super();
        theValue = value;
    }

    /**
     * @see com.dortaria.diffusion.data.paged.PagedLine#writeToMessage(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    protected void
        writeToMessage(final TopicMessage message) throws APIException {

        // Each line becomes one field, so a page of n string lines adds n fields in the order
        // PagedClient writes them.
        message.putFields(theValue);
    }

    /**
     * @see com.dortaria.diffusion.data.paged.PagedLine#asString()
     */
    @Override
    String asString() {
        return theValue;
    }
}
