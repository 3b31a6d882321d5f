package com.dortaria.diffusion.client.content.update;

import com.dortaria.diffusion.client.content.Record;

import java.util.Collection;

/**
 * Factory methods for creating the updates that add or remove unordered
 * collections of records.
 */
@Deprecated
public interface PagedRecordUnorderedUpdateFactory extends PagedUnorderedUpdateFactory {

    /**
     * Creates the update to add the given <code>records</code>.
     * <p>
     * The added <code>records</code> use indices higher than any existing
     * elements - for example, if there are existing elements with indices
     * <code>0,1,..,5</code> and <code>records</code> contains 2 records then
     * the new records will use indices <code>6</code> and <code>7</code>.
     *
     * @param records the array of new records to apply
     * @return a new update that adds all the specified records
     * @throws IllegalArgumentException when parameter <code>records</code> is
     *         <code>null</code> or any of the <code>records</code> is
     *         <code>null</code>
     */
    Update add(Record... records) throws IllegalArgumentException;

    /**
     * Creates the update to add the given collection of
     * <code>records</code>.
     * <p>
     * The added <code>records</code> use indices higher than any existing
     * elements - for example, if there are existing elements with indices
     * <code>0,1,..,5</code> and <code>records</code> contains 2 records then
     * the new records will use indices <code>6</code> and <code>7</code>.
     *
     * @param records the collection of new records to apply
     * @return a new update that adds all the specified records
     * @throws IllegalArgumentException when parameter <code>records</code> is
     *         <code>null</code> or any of the <code>records</code> is
     *         <code>null</code>
     */
    Update add(Collection<Record> records) throws IllegalArgumentException;

    /**
     * Creates the update to insert the given <code>records</code>.
     * <p>
     * The <code>records</code> must be inserted at <code>index</code>.
     * The existing elements from <code>index</code> to the end must be
     * "shifted" by length of <code>records</code>.
     *
     * @param index starting index
     * @param records the array of new records to apply
     * @return a new update that inserts all the specified records
     * @throws IllegalArgumentException when parameter <code>records</code> is
     *         <code>null</code> or any of the <code>records</code> is
     *         <code>null</code>
     */
    Update insert(int index, Record... records) throws IllegalArgumentException;

    /**
     * Creates the update to insert the given <code>collection</code>
     * of <code>records</code>.
     * <p>
     * The <code>records</code> must be inserted at <code>index</code>.
     * The existing elements from <code>index</code> to the end must be
     * "shifted" by length of <code>records</code>.
     *
     * @param index starting index
     * @param records the collection of new records
     * @return a new update that inserts all the specified records
     * @throws IllegalArgumentException when parameter <code>records</code> is
     *         <code>null</code> or any of the <code>records</code> is
     *         <code>null</code>
     */
    Update insert(int index, Collection<Record> records) throws IllegalArgumentException;

    /**
     * Creates the update to update record at the position specified by
     * <code>index</code> with the content of the given <code>record</code>.
     *
     * @param index index of record to update
     * @param record a new value of record
     * @return a new update to update the record
     * @throws IllegalArgumentException when parameter <code>record</code> is
     *         <code>null</code>
     * @throws IndexOutOfBoundsException when index is out of range
     */
    Update update(int index, Record record) throws IndexOutOfBoundsException, IllegalArgumentException;
}
