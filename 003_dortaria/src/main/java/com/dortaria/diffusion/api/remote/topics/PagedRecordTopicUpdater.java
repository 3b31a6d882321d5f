package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;

import java.util.List;

/**
 * Interface for updating paged record topics
 */
public interface PagedRecordTopicUpdater extends PagedTopicUpdater
{
    /**
     * Add a record to the end of the topic. For a.m. and o.m. topics, this increments
     * the topic version.For snapshot and timeseries, the version is unchanged.
     * @param record The record to add
     * @throws APIException
     */
    void add( Record record ) throws APIException;

    /**
     * Add a record to a position in the topic. For a.m. and o.m. topics, this increments
     * the topic version. For snapshot and timeseries, the version is unchanged.
     * @param index The index at which to add the record
     * @param record The record to add
     * @throws APIException
     */
    void add( int index, Record record ) throws APIException;

    /**
     * Add a bulk set of records to the end of the topic. For a.m. and o.m. topics,
     * the topic version is increased by the number of added records. For snapshot
     * and timeseries, the version is unchanged.
     * @param records The list of records to add
     * @throws APIException
     */
    void add( List<Record> records ) throws APIException;

    /**
     * Add a bulk set of records at an index to the topic. For a.m. and o.m. topics,
     * the topic version is increased by the number of added records. For snapshot
     * and timeseries, the version is unchanged.
     * @param index The index at which to add the records
     * @param records The list of records to add
     * @throws APIException
     */
    void add( int index, List<Record> records ) throws APIException;

    /**
     * Update a record in the topic. The topic version always increments.
     * @param index The index of the record to update
     * @param record The new record data
     * @throws APIException
     */
    void update( int index, Record record ) throws APIException;

    /**
     * Update a set of records in the topic. The topic version always increments.
     * For this to characterized an entire replacement of the stream, the updated
     * records must be in positions beginning with index 0.
     * @param records The new records
     * @throws APIException
     */
    void update( List<Record> records ) throws APIException;

    /**
     * Update a stream of records in the topic with this replacing the entire
     * stream. The topic version always increments.
     * @param record The new record stream data. The index is taken position
     * in the List, i.e. with element 0 being at position index 0.
     * @throws APIException
     */
    void update( Record record ) throws APIException;


    /**
     * Remove the specified record from the topic. For only valid for a.m. and o.m.
     * topics. The topic version increases by 1.
     * @param record The record to remove
     * @throws APIException
     */
    void remove( Record record ) throws APIException;

    /**
     * Remove the specified records from the topic. This is only valid for a.m. and
     * o.m. topics. The topic version increases by the number of records removed.
     * @param records The records to remove
     * @throws APIException
     */
    void remove( List<Record> records ) throws APIException;

}
