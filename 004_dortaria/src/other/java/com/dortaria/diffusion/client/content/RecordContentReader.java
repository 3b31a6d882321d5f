package com.dortaria.diffusion.client.content;

import java.nio.charset.Charset;

/**
 * Reads records in order. nextRecord returns null once none remain, so check hasMore or the
 * result. The charset must match the one used when the content was built.
 */
public interface RecordContentReader extends ContentReader {

    /**
     * Retrieves the next Record associated with the list.
     * @returns Record instance or null if no more records present.
     */
    public Record nextRecord();

    /**
     * Access the next field to this Record as a String value.
     *
     * @return the value of the field as a string.
     */
    public String nextField();

    /**
     * Defer to the list for the end of stream condition.
     *
     * @return true if more records are present.
     */
    public boolean hasMore();

    /**
     * Set the stream decoding Charset.
     *
     * @param charset
     * @throws IllegalArgumentException if charset is null
     */
    public void charset(Charset charset) throws IllegalArgumentException;

    public void reset();
}
