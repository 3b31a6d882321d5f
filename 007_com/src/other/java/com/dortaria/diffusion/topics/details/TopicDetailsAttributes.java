/*
 * Shared base for topic attribute objects. Each holds one immutable BaseAttributes value with the
 * tidy flag, reference and properties, and passes its getters, equality and hashing to it.
 * Subclasses add fields for their topic type and extend the text through appendToString, which the
 * final toString calls after printing the common values.
 */
package com.dortaria.diffusion.topics.details;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 *         Base class common to all Topic Attributes. Subclasses may add
 *         attributes specific to a topic type.
 */
@Immutable
public abstract class TopicDetailsAttributes implements TopicDetails.Attributes {

    /**
     * Sole holder of the common values; subclasses reach them only through the final getters.
     */
    private final BaseAttributes theBaseAttributes;

    TopicDetailsAttributes(final TopicDetails.Attributes from) {
        // Copying constructor: snapshots the source's flag, reference and properties, turning the
        // string map into TopicProperties.
        theBaseAttributes = new BaseAttributes(from.tidiesOnUnsubscribe(), from.getReference(), TopicProperties.createFrom(from.getProperties()));
    }

    protected TopicDetailsAttributes(final BaseAttributes baseAttributes) {
        theBaseAttributes = baseAttributes;
    }

    @Override
    public final String getReference() {
        return theBaseAttributes.getReference();
    }

    @Override
    public final boolean tidiesOnUnsubscribe() {
        return theBaseAttributes.tidiesOnUnsubscribe();
    }

    @Override
    public final Map<String, String> getProperties() {
        // Converts the stored properties back to a string map via asStringMap.
        return theBaseAttributes.getProperties().asStringMap();
    }

    public final TopicProperties getTopicProperties() {
        return theBaseAttributes.getProperties();
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires the exact same runtime class, so attributes of different topic kinds never
        // compare equal, even with identical common values.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final TopicDetailsAttributes other = (TopicDetailsAttributes)obj;
        return theBaseAttributes.equals(other.theBaseAttributes);
    }

    @Override
    public int hashCode() {
        return theBaseAttributes.hashCode();
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(theBaseAttributes.toString());
        appendToString(sb);
        return sb.toString();
    }

    /**
     * Hook for subclasses; the default adds nothing, so the text holds only the common values.
     */
    protected void appendToString(StringBuilder sb) { }

    @Immutable
    public static class BaseAttributes {

        private final boolean thisTidiesOnUnsubscribe;
        private final String theReference;
        private final TopicProperties theProperties;

        public BaseAttributes(
                final boolean tidiesOnUnsubscribe,
                final String reference,
                final TopicProperties properties) {
            thisTidiesOnUnsubscribe = tidiesOnUnsubscribe;
            theReference = reference;
            theProperties = properties;
        }

        public BaseAttributes() {
            // The defaults give a non-null reference and non-null properties, which equals and
            // hashCode dereference.
            this(false, "", TopicProperties.NONE);
        }

        public boolean tidiesOnUnsubscribe() {
            return thisTidiesOnUnsubscribe;
        }

        public String getReference() {
            return theReference;
        }

        public TopicProperties getProperties() {
            return theProperties;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null || !getClass().equals(obj.getClass())) {
                return false;
            }
            final BaseAttributes other = (BaseAttributes)obj;
            // Reference and properties must be non-null, because both are dereferenced here and in
            // hashCode.
            return thisTidiesOnUnsubscribe == other.thisTidiesOnUnsubscribe && theReference.equals(other.theReference)
                    && theProperties.equals(other.theProperties);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A 31-based hash over the same three fields equals compares. For a false flag the
            // result is 31*1+0 = 31 before the reference and properties hashes are added.
            result = prime * result + (thisTidiesOnUnsubscribe ? 1 : 0);
            result = prime * result + theReference.hashCode();
            result = prime * result + theProperties.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(100);
            // Yields text such as "TidyOnUnsubscribe=true, Reference=r, Properties=[p]", which any
            // subclass appendToString output then follows.
            sb.append("TidyOnUnsubscribe=").append(thisTidiesOnUnsubscribe).append(", Reference=").append(theReference).append(", Properties=[").append(theProperties)
            .append(']');
            return sb.toString();
        }
    }
}
