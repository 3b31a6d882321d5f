package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A request to update a delta topic.
 */
@Immutable
@ThreadSafe
public final class UpdateTopicDeltaRequest {

    private final String theTopicPath;
    private final IBytes theDelta;

    /**
     * Constructor.
     *
     * @param topicPath
     *            the path of the topic to update
     * @param delta
     *            the delta
     */
    public UpdateTopicDeltaRequest(String topicPath, IBytes delta) {
        // Neither argument is null-checked, but equals dereferences both fields, so they are
        // expected to be non-null.
        super();

        theTopicPath = topicPath;
        theDelta = delta;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the delta to apply
     */
    public IBytes getDelta() {
        return theDelta;
    }

    @Override
    public int hashCode() {
        // Covers the same two fields as equals, so equal requests always hash alike.
        return Objects.hash(theTopicPath, theDelta);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class. Because the class is final, this matches an instanceof
        // test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UpdateTopicDeltaRequest other = (UpdateTopicDeltaRequest) obj;
        return theTopicPath.equals(other.theTopicPath) && theDelta.equals(other.theDelta);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + theTopicPath + ", " + theDelta + ']';
    }
}
