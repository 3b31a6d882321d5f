package com.dortaria.diffusion.replication.topic.partitions;

import net.jcip.annotations.Immutable;

/**
 * Information about a change in ownership of a partition.
 */
@Immutable
public final class PartitionEvent {

    /**
     * The type of partition generation event being delivered.
     */
    public enum Type {
        PARTITION_GAINED,
        PARTITION_0_CONFIGURATION_RECOVERED,
        PARTITION_RECOVERED,
        PARTITION_LOST
    }

    /**
     * Neither field is null-checked, but hashCode and equals dereference both, so a null type or
     * generation makes them throw.
     */
    private final Type type;

    private final PartitionGeneration partitionGeneration;

    /**
     * Constructor.
     *
     * @param type The partition generation event type.
     * @param partitionGeneration The generation of the partition
     */
    public PartitionEvent(
        final Type type,
        final PartitionGeneration partitionGeneration) {

        this.type = type;
        this.partitionGeneration = partitionGeneration;
    }

    /**
     * @return the type of this event.
     */
    public Type getType() {
        return type;
    }

    /**
     * @return information about the partition generation that is generating the event.
     */
    public PartitionGeneration getPartitionGeneration() {
        return partitionGeneration;
    }

    @Override
    public int hashCode() {
        // Uses both fields, as equals does, so equal events hash alike.
        return 31 * type.hashCode() + partitionGeneration.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test is enough because the class is final.
        if (!(o instanceof PartitionEvent)) {
            return false;
        }

        final PartitionEvent other = (PartitionEvent) o;

        return type.equals(other.type) && partitionGeneration.equals(other.partitionGeneration);
    }

    @Override
    public String toString() {
        // For example "PartitionEvent(PARTITION_GAINED, PartitionGeneration[3, 7, false])".
        return getClass().getSimpleName() + '(' + type + ", " + partitionGeneration + ')';
    }
}
