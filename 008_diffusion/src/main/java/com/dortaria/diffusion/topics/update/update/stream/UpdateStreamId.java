/*
 * Identifies a stream by topic id and instance id, with an optional partition id and generation
 * id. The two-argument constructor makes a non-clustered id with partition and generation set to
 * zero. The four-argument constructor makes a clustered id. The clustered flag only changes what
 * toString and the journal context include. equals and hashCode use the four integers alone.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Unique identifier for a stream.
 */
@Immutable
public final class UpdateStreamId implements Journable {
    private final int topicId;
    private final int instanceId;
    private final int partitionId;
    private final int generationId;
    /**
     * Set only by which constructor was used. It is not part of equals or hashCode.
     */
    private final boolean clustered;

    public UpdateStreamId(int topicId, int instanceId) {
        this.topicId = topicId;
        this.instanceId = instanceId;
        // Zeroing the two extra fields lets the non-clustered form share the same equals and
        // hashCode logic as the clustered form.
        this.partitionId = 0;
        this.generationId = 0;
        clustered = false;
    }

    public UpdateStreamId(int topicId, int instanceId, int partitionId, int generationId) {
        this.topicId = topicId;
        this.instanceId = instanceId;
        this.partitionId = partitionId;
        this.generationId = generationId;
        // Any call to this constructor marks the id as clustered, even if partitionId and
        // generationId are both zero.
        this.clustered = true;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public int getGenerationId() {
        return generationId;
    }

    public boolean isClustered() {
        return clustered;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UpdateStreamId streamId = (UpdateStreamId)o;
        // Only the four integer fields are compared. A non-clustered id (5, 7) therefore equals a
        // clustered id (5, 7, 0, 0).
        return getTopicId() == streamId.getTopicId()
                && getInstanceId() == streamId.getInstanceId()
                && partitionId == streamId.partitionId
                && generationId == streamId.generationId;
    }

    @Override
    public int hashCode() {
        // Example: topicId 1, instanceId 2, generationId 0, partitionId 0 gives 1, then 31*1+2=33,
        // then 31*33+0=1023, then 31*1023+0=31713. Generation is folded in before partition.
        int result = topicId;
        result = 31 * result + instanceId;
        result = 31 * result + generationId;
        result = 31 * result + partitionId;
        return result;
    }

    @Override
    public String toString() {
        // The extra fields are printed only for clustered ids, so a non-clustered id shows just
        // the topic and instance.
        if (clustered) {
            return "UpdateStreamId[topicId=" + topicId
                + ", instanceId=" + instanceId
                + ", partitionId=" + partitionId
                + ", generationId=" + generationId + "]";
        } else {
            return "UpdateStreamId[topicId=" + topicId + ", instanceId=" + instanceId + "]";
        }
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The map is sized for the four entries of a clustered id. A non-clustered id records only
        // topic and instance.
        Map<String, Object> context = new LinkedHashMap<>(4);
        context.put("topic", topicId);
        context.put("instance", instanceId);
        if (clustered) {
            context.put("partition", partitionId);
            context.put("generation", generationId);
        }
        return context;
    }
}
