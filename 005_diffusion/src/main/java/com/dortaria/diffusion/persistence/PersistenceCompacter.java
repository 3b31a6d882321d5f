package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.List;

/**
 * Keeps a compacted view of persistence records: specifications and live topics, with earlier
 * topic records folded into them.
 */
public interface PersistenceCompacter {
    /**
     * Feeds every record from the iterator into the compaction state.
     */
    void load(PersistenceRecordsIterator records) throws PersistenceException;

    /**
     * Compact a single record into the controlled set of records.
     *
     * @param record
     *            the record to compact.
     * @throws PersistenceException
     *             If there's a problem compacting a record.
     */
    void compact(PersistenceRecord record) throws PersistenceException;

    /**
     * Reduces the number of persisted log records to such a number that can be used to recreate the current state of all
     * topics and their specifications at the time that the compaction occurs.
     * <p/>
     * Things that are not recorded <ul><li>Removed topics</li>
     * <li>Topics conflicting with a specification that isn't the latest</li>
     * <li>Sequential updates to topics which can be merged to a single update</li></ul>
     *
     * @return the compressed set of records.
     */
    List<PersistenceRecord> compactedRecords();

    /**
     * Queries the time series held at the path in the compacted state.
     */
    RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters);
}
