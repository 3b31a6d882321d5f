package com.dortaria.diffusion.api.client.paging;

import com.dortaria.diffusion.api.message.Record;

import java.util.List;

/**
 * Represents, within a page of content, the lines of data.
 */
public interface Lines {

    /**
     * True if the lines of data are strings.
     * 
     * @return boolean
     */
    public boolean isString();

    /**
     * True if the lines of data are in record format.
     * 
     * @return boolean
     */
    public boolean isRecord();

    /**
     * Returns the lines of data in String format.
     * 
     * @return List of Strings.
     */
    public List<String> lines();

    /**
     * Returns the lines of data in Record format.
     * 
     * @return List of Records.
     */
    public List<Record> records();
}
