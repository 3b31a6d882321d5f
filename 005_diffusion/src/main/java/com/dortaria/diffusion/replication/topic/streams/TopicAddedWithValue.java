/*
 * Pairs a topic's specification info with its initial value bytes, for replicating a topic
 * addition that carries a value. Equality and hashing compare the bytes by content, not by array
 * identity.
 */
package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Information used to create and replicate the addition of a topic on a
 * replication stream with an initial value.
 *
 */
@Immutable
public final class TopicAddedWithValue {

    private final TopicSpecificationInfo specification;

    /**
     * The array is stored and returned as given, without copying, so callers must not modify it
     * after construction or the results of equals and hashCode will change.
     */
    private final byte[] value;

    /**
     * Constructor.
     *
     * @param specification the specification info
     * @param value the value
     */
    public TopicAddedWithValue(
            final TopicSpecificationInfo specification,
            final byte[] value) {
        this.specification = specification;
        this.value = value;
    }

    public TopicSpecificationInfo getTopicSpecificationInfo() {
        return this.specification;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // For example, a specification hashing to 2 and the value {1}, whose Arrays.hashCode is 31
        // + 1 = 32, give 2 * 31 + 32 = 94.
        return specification.hashCode() * 31 + Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicAddedWithValue)) {
            return false;
        }
        TopicAddedWithValue other = (TopicAddedWithValue) o;
        return specification.equals(other.specification)
                && Arrays.equals(value, other.value);
    }

    @Override
    public String toString() {
        // Shows only the value's length, not its bytes.
        return getClass().getSimpleName() + ":" + specification + "[" + value.length + " bytes]";
    }
}
