package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.concurrent.CompletionStage;

/**
 * A failed append throws, while appendAsync reports its outcome through the returned stage.
 */
public interface PersistenceLogger {
    /**
     * Appends given record to the log.
     *
     * @param persistenceRecord
     *            record to be added to the log.
     *
     * @throws PersistenceException
     *             thrown when {@link PersistenceRecord} can not be persisted because a problem occurred with the
     *             underlying storage.
     */
    void append(PersistenceRecord persistenceRecord) throws PersistenceException;

    /**
     * Appends the given record to the log, asynchronously.
     *
     * @param persistenceRecord the record to be added to the log.
     *
     * @return a completion stage for the outcome of the append operation.
     */
    CompletionStage<?> appendAsync(PersistenceRecord persistenceRecord);
}
