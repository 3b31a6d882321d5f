package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.List;

/**
 * INTERNAL API: Handler for compaction failures.
 * <p>
 * This is called where an unexpected exception was encountered.
 *
 */
public interface CompactionFailureHandler {

    /**
     * Handle a compaction failure.
     *
     * @param partitionId the partition id
     * @param records list of added records
     * @param cause the cause of the failure
     * @param message the message to display
     */
    void handleFailure(
            int partitionId,
            List<PersistenceRecord> records,
            Exception cause,
            I18nLogger.Translation message);
}
