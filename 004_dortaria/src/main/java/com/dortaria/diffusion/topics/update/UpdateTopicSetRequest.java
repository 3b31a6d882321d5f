package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.util.Objects;

import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Request to set a topic value.
 *
 */
@Immutable
@ThreadSafe
public final class UpdateTopicSetRequest {

    /**
     * Fields follow the order the serialiser writes them: topic path, then value bytes.
     */
    private final String theTopicPath;
    private final byte[] theValue;

    /**
     * Constructor.
     *
     * @param topicPath the topic path.
     * @param value the value to set.
     */
    public UpdateTopicSetRequest(
        String topicPath,
        byte[] value) {

        theTopicPath = topicPath;
        theValue = value;
    }

    /**
     * Returns the topic path.
     *
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Returns the value.
     *
     * @return the value.
     */
    public byte[] getValue() {
        return theValue;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(theTopicPath, theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UpdateTopicSetRequest other = (UpdateTopicSetRequest) obj;
        // The value is compared by content with Arrays.equals, so distinct arrays with the same
        // bytes give equal requests.
        return theTopicPath.equals(other.theTopicPath) &&
            Arrays.equals(theValue, other.theValue);
    }

    @Override
    public String toString() {
        // Only the value's length is shown; an empty value prints as "0 bytes".
        return String.format("%s[%s, %s bytes]",
            getClass().getSimpleName(), theTopicPath, theValue.length);
    }
}
