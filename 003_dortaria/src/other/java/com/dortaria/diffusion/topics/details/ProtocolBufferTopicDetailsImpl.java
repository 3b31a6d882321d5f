/*
 * Defines the immutable details of a Protocol Buffer topic, a nested immutable attributes value
 * and a mutable builder. The constructor hands TopicType.PROTOCOL_BUFFER, a schema and attributes
 * to TopicDetailsImpl, while newSchema and newAttributes copy a candidate schema or attribute set
 * into this type's own immutable classes. newBuilder goes the other way, seeding a Builder from
 * the stored schema and attributes so a caller can change some values and build a new instance.
 * The Builder implements the attributes interface itself, so build() passes the builder as the
 * attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * A {@link ProtocolBufferTopicDetails} which is immutable.
 */
@Immutable
public final class ProtocolBufferTopicDetailsImpl extends TopicDetailsImpl implements
        ProtocolBufferTopicDetails {

    public ProtocolBufferTopicDetailsImpl(
            TopicDetails.Schema theSchema,
            TopicDetails.Attributes attributes) throws IllegalStateException {
        super(TopicType.PROTOCOL_BUFFER, theSchema, attributes);
    }


    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema candidate) throws IllegalStateException {
        // Casts to the interface, not the concrete schema, so any
        // ProtocolBufferTopicDetails.Schema is accepted; a candidate of another type throws
        // ClassCastException, and a null name throws IllegalStateException from the schema
        // constructor.
        return new ProtocolBufferTopicSchema(
                ((ProtocolBufferTopicDetails.Schema) candidate).getProtoClass(),
                ((ProtocolBufferTopicDetails.Schema) candidate).getMessageName());
    }


    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes candidate) throws IllegalStateException {
        // The private copying constructor casts the candidate to
        // ProtocolBufferTopicDetails.Attributes.
        return new Attributes(candidate);
    }


    @Override
    public Builder newBuilder() {
        // Seeds the builder from this instance, so build() with no further calls gives the same
        // proto class, message name, update mode and deletion value.
        return new Builder(getSchema(), getAttributes());
    }

    /**
     * Unmodifiable view of attributes.
     */
    @Immutable
    public static final class Attributes extends
            TopicDetailsAttributes implements ProtocolBufferTopicDetails.Attributes {

        private final UpdateMode theUpdateMode;
        private final String theDeletionValue;

        /**
         * Accepts any ProtocolBufferTopicDetails.Attributes, including a Builder, which implements
         * that interface; the values are read once and then fixed.
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
            ProtocolBufferTopicDetails.Attributes candidate = (ProtocolBufferTopicDetails.Attributes) from;
            theDeletionValue = candidate.getDeletionValue();
            theUpdateMode = candidate.getUpdateMode();
        }

        /**
         * Create instance.
         */
        public Attributes(BaseAttributes baseAttributes, UpdateMode updateMode, String deletionValue) {
            super(baseAttributes);
            theUpdateMode = updateMode;
            theDeletionValue = deletionValue;
        }

        @Override
        public UpdateMode getUpdateMode() {
            return theUpdateMode;
        }


        @Override
        public String getDeletionValue() {
            return theDeletionValue;
        }


        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                final Attributes other = (Attributes) obj;
                // Update mode and deletion value are compared only after the base attributes have
                // matched in super.equals.
                return theUpdateMode.equals(other.theUpdateMode) &&
                    theDeletionValue.equals(other.theDeletionValue);
            }
            return false;
        }


        @Override
        public int hashCode() {
            // With base hash h, update mode hash u and deletion value hash d the result is
            // 9*(9*h+u)+d.
            final int mult = 9;
            int hash = super.hashCode();
            hash = mult * hash + theUpdateMode.hashCode();
            hash = mult * hash + theDeletionValue.hashCode();
            return hash;
        }


        @Override
        protected void appendToString(StringBuilder sb) {
            // Each part starts with a comma separator; with the builder default the deletion part
            // reads ", Deletion Value=<DEL>".
            sb.append(", Update Mode=").append(theUpdateMode).
                append(", Deletion Value=").append(theDeletionValue);
        }
    }

    /**
     * Build a similar instance.
     *
     */
    public static final class Builder extends TopicDetailsBuilder
            <ProtocolBufferTopicDetails.Builder, ProtocolBufferTopicDetails.Schema,
                ProtocolBufferTopicDetails.Attributes, ProtocolBufferTopicDetails>
            implements ProtocolBufferTopicDetails.Builder, ProtocolBufferTopicDetails.Attributes {

        /**
         * Proto class and message name start null; unless messageDetails or the copying
         * constructor sets them, build() throws IllegalStateException from the
         * ProtocolBufferTopicSchema constructor.
         */
        private String theProtoClass;
        private String theMessageName;
        /**
         * Update mode defaults to PARTIAL and the deletion value to "<DEL>"; reset() restores the
         * same two values.
         */
        private UpdateMode theUpdateMode = UpdateMode.PARTIAL;
        private String theDeletionValue = "<DEL>";

        public Builder() {
            // Empty
        }


        /**
         * Used by newBuilder; either argument may be null, and that part then keeps its defaults.
         * Unlike newSchema, the schema is cast to the concrete ProtocolBufferTopicSchema, so
         * another implementation throws ClassCastException.
         */
        Builder(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
            super(attributes);
            if (schema != null) {
                ProtocolBufferTopicSchema s = (ProtocolBufferTopicSchema) schema;
                theProtoClass = s.getProtoClass();
                theMessageName = s.getMessageName();
            }
            if (attributes != null) {
                ProtocolBufferTopicDetails.Attributes a = (ProtocolBufferTopicDetails.Attributes) attributes;
                theUpdateMode = a.getUpdateMode();
                theDeletionValue = a.getDeletionValue();
            }
        }


        @Override
        public Builder reset() {
            // The base reset runs first, then the type-specific fields return to the values a
            // fresh Builder has.
            super.reset();
            theProtoClass = null;
            theMessageName = null;
            theUpdateMode = UpdateMode.PARTIAL;
            theDeletionValue = "<DEL>";
            return this;
        }


        @Override
        Builder thisBuilder() {
            return this;
        }


        @Override
        public UpdateMode getUpdateMode() {
            return theUpdateMode;
        }


        @Override
        public String getDeletionValue() {
            return theDeletionValue;
        }


        @Override
        public Builder messageDetails(String protoClass, String messageName) throws IllegalArgumentException {
            if (protoClass == null) {
                throw new IllegalArgumentException("Null protoClass");
            }

            if (messageName == null) {
                throw new IllegalArgumentException("Null messageName");
            }

            theProtoClass = protoClass;
            theMessageName = messageName;
            return this;
        }


        @Override
        public Builder updateMode(UpdateMode mode) {
            if (mode == null) {
                throw new IllegalArgumentException("Null update mode");
            }

            theUpdateMode = mode;
            return this;
        }


        @Override
        public Builder deletionValue(String value) throws IllegalArgumentException {
            if (value == null) {
                throw new IllegalArgumentException("Null deletion value");
            }

            theDeletionValue = value;
            return this;
        }


        @Override
        public ProtocolBufferTopicDetails build() throws IllegalStateException {
            // A new schema is built from the current names on each call, and this builder serves
            // as the attributes.
            return new ProtocolBufferTopicDetailsImpl(
                new ProtocolBufferTopicSchema(theProtoClass, theMessageName), this);
        }
    }

}
