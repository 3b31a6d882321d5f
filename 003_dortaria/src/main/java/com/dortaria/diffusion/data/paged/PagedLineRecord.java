/*
 * Holds one Record as a line of paged topic data, so that PagedClient can write it into page, add
 * and update notification messages through writeToMessage, while asString gives the record's own
 * text form.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A Record within paged topic data.
 * 
 */
public final class PagedLineRecord extends PagedLine {

    /**
     * The record.
     */
    private final Record theRecord;

    /**
     * Constructor.
     * 
     * @param record
     */
    public PagedLineRecord(final Record record) {
        super();
        theRecord = record;
    }

    /**
     * @see com.dortaria.diffusion.data.paged.PagedLine#writeToMessage(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    protected void
        writeToMessage(final TopicMessage message) throws APIException {

        // Appends the whole record to the message; PagedClient calls this once per line, so a page
        // message holds its records in line order.
        message.putRecords(theRecord);
    }

    /**
     * @see com.dortaria.diffusion.data.paged.PagedLine#asString()
     */
    @Override
    String asString() {
        return theRecord.toString();
    }

    /**
     * @return Returns the record.
     */
    Record getRecord() {
        // Returns the held reference itself, not a copy.
        return theRecord;
    }
}
