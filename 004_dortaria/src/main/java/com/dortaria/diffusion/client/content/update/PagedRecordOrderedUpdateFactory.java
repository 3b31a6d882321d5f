package com.dortaria.diffusion.client.content.update;

import com.dortaria.diffusion.client.content.Record;

/**
 * Factory methods for creating the updates that add, remove or modify
 * ordered collections of records.
 */
@Deprecated
public interface PagedRecordOrderedUpdateFactory extends PagedUpdateFactory {

    /**
     * Creates the update to add the given <code>record</code>.
     *
     * @param record a new record
     * @return a new update to add the record
     * @throws IllegalArgumentException when parameter <code>record</code> is
     *         <code>null</code>
     */
    Update add(Record record) throws IllegalArgumentException;

    /**
     * Creates the update to update the given <code>record</code>.
     *
     * @param record a new record
     * @return a new update to update the record
     * @throws IllegalArgumentException when parameter <code>record</code> is
     *         <code>null</code>
     */
    Update update(Record record) throws IllegalArgumentException;

    /**
     * Creates the update to remove the given <code>record</code>.
     *
     * @param record the record to remove
     * @return a new update to remove the record
     * @throws IllegalArgumentException when parameter <code>record</code> is
     *         <code>null</code>
     */
    Update remove(Record record) throws IllegalArgumentException;
}
