/*
 * Resolves split-brain conflicts for partition logs by keeping whichever copy has progressed
 * further, comparing generation first and then update. merge gets the two counters for each side
 * from readSequences, which parses them from the raw serialised bytes through
 * PartitionLogSerialiser.readPrefix and falls back to the deserialised log if that fails. A log
 * taken from the merging side is flagged with setMerging, the flag that ReclaimMergingPartition
 * later looks for. A kept existing log is returned unchanged, and every merge ends with a warning.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.internal.serialization.impl.HeapData;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Hazelcast merge policy for merging sets of {@link PartitionLog}s.
 */
public final class PartitionLogMergePolicy implements
    SplitBrainMergePolicy<PartitionLog, MergingValue<PartitionLog>, PartitionLog> {

    private static final Logger LOG = I18nLogger.getLogger(PartitionLogMergePolicy.class);

    /**
     * The policy has no configuration, so its serialised form is empty, and readData mirrors this.
     */
    @Override
    public void writeData(ObjectDataOutput out) {
        // Nothing to write
    }

    @Override
    public void readData(ObjectDataInput in) {
        // Nothing to read
    }

    @Override
    public PartitionLog merge(MergingValue<PartitionLog> mergingValue, MergingValue<PartitionLog> existingValue) {

        final PartitionLog result;
        // With no existing entry the incoming log wins outright, but it is still marked as
        // merging.
        if (existingValue == null) {
            result = markMergingLog(mergingValue.getValue());
        }
        else {
            final PartitionLogSerialiser.GenerationUpdate existingSequences = readSequences(existingValue);
            final PartitionLogSerialiser.GenerationUpdate mergingSequences = readSequences(mergingValue);

            // Generation dominates and update breaks ties, and an equal pair keeps the existing
            // log. For example, existing (3,7) against merging (3,8) takes the merging log, while
            // existing (4,0) against merging (3,99) keeps the existing one.
            if (existingSequences.generation() < mergingSequences.generation() ||
                    existingSequences.generation() == mergingSequences.generation() &&
                            existingSequences.update() < mergingSequences.update()) {
                result = markMergingLog(mergingValue.getValue());
            }
            else {
                result = existingValue.getValue();
            }
        }
        // The warning is logged whichever side wins, and partition 0 has its own message with no
        // ID argument.
        final int partitionId = result.getPartitionId();
        if (partitionId == 0) {
            LOG.warn("QUORUM_NOT_CONFIGURED_POSSIBLE_DATA_LOSS_PARTITION0");
        }
        else {
            LOG.warn("QUORUM_NOT_CONFIGURED_POSSIBLE_DATA_LOSS", partitionId);
        }
        return result;
    }

    private static PartitionLog markMergingLog(PartitionLog log) {
        log.setMerging();
        return log;
    }

    /**
     * Reads only the counters from the raw bytes, starting at offset 12, so the whole log need not
     * be deserialised. On a parse failure the error is logged and the full value is deserialised
     * instead.
     */
    private static PartitionLogSerialiser.GenerationUpdate readSequences(MergingValue<PartitionLog> valueToMerge) {
        final Object rawData = valueToMerge.getRawValue();
        if (rawData instanceof HeapData) {
            try {
                return PartitionLogSerialiser.readPrefix(((HeapData) rawData).toByteArray(), 12);
            } catch (IOException e) {
                LOG.error("Deserialisation failure", e);
            }
        }
        final PartitionLog deserialisedValue = valueToMerge.getValue();
        return new PartitionLogSerialiser.GenerationUpdate(deserialisedValue.getGeneration(),
                deserialisedValue.getUpdate());
    }
}
