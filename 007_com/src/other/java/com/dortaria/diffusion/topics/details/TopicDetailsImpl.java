/*
 * Common base for topic details. The constructor fixes type, level, attributes and a
 * TopicSpecification once, calling the subclass hook newAttributes to build attributes for the
 * topic type. Null attributes give BASIC level and a type-only specification. Otherwise the level
 * is FULL and the specification's properties merge the attribute properties with tidy and
 * slave-master entries. NONE is a separate placeholder whose getters all return null.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 *
 * Base class for implementations of all Topic details classes.
 */
public abstract class TopicDetailsImpl implements InternalTopicDetails {


    /**
     * Does not extend this class and does not override equals, so it compares by identity.
     */
    public final static InternalTopicDetails NONE = new None();

    private final TopicType theType;
    private final TopicDetails.Level theLevel;
    private final TopicDetails.Attributes theAttributes;
    private final TopicSpecification theTopicSpecification;

    protected TopicDetailsImpl(final TopicType type, final TopicDetails.Attributes attributes)
            throws IllegalStateException {
        theType = type;
        if (attributes == null) {
            theAttributes = null;
            theLevel = Level.BASIC;
            theTopicSpecification = new TopicSpecificationImpl(type);
        } else {
            // Calls the subclass override during construction, before any subclass fields are set,
            // so the override can rely only on its argument.
            theAttributes = newAttributes(attributes);
            theLevel = Level.FULL;
            // Copied so that the entries added below do not change the map that getProperties
            // returned.
            final Map<String, String> properties = new HashMap<String, String>(attributes.getProperties());
            if (attributes.tidiesOnUnsubscribe()) {
                // Only a true flag is recorded; a false flag adds no entry.
                properties.put("TIDY_ON_UNSUBSCRIBE", "true");
            }
            if (type == TopicType.SLAVE) {
                // For SLAVE the input must be slave attributes, or the cast throws.
                properties.put("SLAVE_MASTER_TOPIC",
                        ((SlaveTopicDetails.Attributes) attributes).getMasterTopic());
            }
            theTopicSpecification = new TopicSpecificationImpl(type, properties);
        }
    }

    @Override
    public final TopicSpecification getTopicSpecification() {
        return theTopicSpecification;
    }

    @Override
    public final TopicDetails.Level getLevel() {
        return theLevel;
    }

    @Override
    public final TopicType getType() {
        return theType;
    }

    @Override
    public final TopicDetails.Attributes getAttributes() {
        return theAttributes;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        final TopicDetailsImpl other = (TopicDetailsImpl) obj;
        // Level equality already forces both sides to be BASIC with null attributes or FULL with
        // attributes present, so attributes are compared only when this side has them. For
        // example, two BASIC details of the same class and type are equal.
        return theType.equals(other.theType) && theLevel.equals(other.theLevel)
                && (theAttributes == null || theAttributes.equals(other.theAttributes));
    }

    @Override
    public final int hashCode() {
        final int mult = 9;
        int hash = theType.hashCode();
        hash = mult * hash + theLevel.hashCode();
        // Skipped for BASIC details, matching equals, which ignores attributes when they are null.
        if (theAttributes != null) {
            hash = mult * hash + theAttributes.hashCode();
        }
        return hash;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Type=").append(theType).append(", Level=").append(theLevel);
        if (theAttributes != null) {
            sb.append(", Attributes=[").append(theAttributes).append(']');
        }
        return sb.toString();
    }

    /**
     * Called only with non-null attributes; its result is what getAttributes exposes, and any
     * IllegalStateException it throws propagates out of the constructor.
     */
    protected abstract TopicDetails.Attributes newAttributes(final TopicDetails.Attributes attributes)
            throws IllegalStateException;

    @Immutable
    private static final class None implements InternalTopicDetails {

        @Override
        public TopicSpecification getTopicSpecification() {
            return null;
        }

        @Override
        public TopicDetails.Level getLevel() {
            return null;
        }

        @Override
        public TopicType getType() {
            return null;
        }

        @Override
        public TopicDetails.Attributes getAttributes() {
            return null;
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
