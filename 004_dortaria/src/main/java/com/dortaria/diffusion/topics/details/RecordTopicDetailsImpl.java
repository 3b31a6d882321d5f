package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@code RecordTopicDetails} interface.
 *
 */
@Immutable
public final class RecordTopicDetailsImpl extends TopicDetailsImpl implements RecordTopicDetails {

    /**
     * Constructor.
     *
     * @param schema
     *            May be {@code null} for those topic types with no schema
     * @param attributes
     *            May be {@code null} for those topic types with no settable attributes
     * @throws IllegalStateException
     *             If the attributes are invalid
     */
    public RecordTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
            throws IllegalStateException {

        super(TopicType.RECORD, schema, attributes);
    }

    /**
     * Creates the topic schema details for this topic details within the supplied schema details.
     *
     * @param notNull
     *            The supplied schema, which is never null for those topic types that have a schema
     * @return A schema for this topic details.
     * @throws IllegalStateException
     *             If the schema is not valid for this topic details
     */
    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema notNull) throws IllegalStateException {

        // This casts to the concrete RecordTopicSchema, not to the interface, so any other Schema
        // implementation throws ClassCastException. The new schema wraps the same metadata object
        // and does not copy it.
        return new RecordTopicSchema(((RecordTopicSchema) notNull).getMetadataObject());
    }

    /**
     * Creates immutable attributes for this topic details from the supplied attributes.
     *
     * @param attributes
     *            The supplied attributes
     * @return The immutable attributes
     */
    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {

        // This copies the value out of the supplied attributes, which may be a mutable Builder.
        return new Attributes(attributes);
    }

    /**
     * Creates a builder initialised with the schema and attributes of this topic details.
     */
    @Override
    public RecordTopicDetails.Builder newBuilder() {

        // The stored schema is handed over as is. The Builder keeps it without copying.
        return new Builder(getSchema(), getAttributes());
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements RecordTopicDetails.Attributes {

        /**
         * The value used to indicate that a field should be set to empty.
         */
        private final String theEmptyFieldValue;

        /**
         * Constructor.
         *
         * @param from
         *            The supplied TopicAttributes. Will be an instance of this class if called from newAttributes(...)
         *            above. Needs to be copied by value into concrete implementations where the property types are
         *            mutable in the user model.
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
            // There is no null check, but equals and hashCode dereference this value. The source
            // must return a non-null string, as the Builder guarantees.
            theEmptyFieldValue = ((RecordTopicDetails.Attributes) from).getEmptyFieldValue();
        }

        /**
         * Constructor.
         *
         * @param baseAttributes
         *            The base topic attributes
         * @param emptyFieldValue
         *            The value used to indicate that a field should be set to empty
         */
        public Attributes(BaseAttributes baseAttributes, String emptyFieldValue) {

            super(baseAttributes);

            // The same rule applies: a null emptyFieldValue would make equals and hashCode throw
            // NullPointerException.
            theEmptyFieldValue = emptyFieldValue;

        }

        @Override
        public String getEmptyFieldValue() {

            return theEmptyFieldValue;
        }

        @Override
        public boolean equals(Object obj) {

            // NOTE: This returns true for equivalent objects where the property based attributes are mutable in the user
            // model. It is up to the client to ensure that these objects are not mutated.

            if (super.equals(obj)) {
                // This cast is valid only because super.equals returns true just for objects of a
                // matching class.
                Attributes other = (Attributes) obj;
                return theEmptyFieldValue.equals(other.theEmptyFieldValue);
            }
            return false;
        }

        @Override
        public int hashCode() {

            // Example: a base hash of 2 and a value hash of 7 give 9 * 2 + 7 = 25.
            final int mult = 9;
            int hash = super.hashCode();

            hash = mult * hash + theEmptyFieldValue.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {

            // The leading comma assumes the base attributes have already been written to sb.
            sb.append(", Empty Field Value=").append(theEmptyFieldValue);
        }
    }

    /**
     * The {@code Builder} is used to build an immutable {@code RecordTopicDetails} object, but it can be used to update
     * and rebuild the details.
     * <p>
     * Build can be called any number of times to create a succession of {@code RecordTopicDetails} objects.
     *
     */
    public static final class Builder
            extends TopicDetailsBuilder<RecordTopicDetails.Builder, RecordTopicDetails>
            implements RecordTopicDetails.Builder, RecordTopicDetails.Attributes {

        /**
         * The topic schema, which may be set from existing schema details.
         */
        private TopicDetails.Schema theSchema = new RecordTopicSchema(RecordTopicDetails.Schema.DEFAULT_METADATA);

        /**
         * The value used to indicate that a field should be set to empty.
         */
        private String theEmptyFieldValue = "";

        /**
         * Default constructor.
         */
        public Builder() {
        }

        /**
         * Constructor.
         *
         * @param schema
         *            Immutable schema to initialise
         * @param attributes
         *            Immutable attributes to initialise
         */
        Builder(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {

            // A null schema keeps the DEFAULT_METADATA schema. A null attributes argument keeps
            // the empty string as the field value.
            super(attributes);
            if (schema != null) {
                theSchema = schema;
            }
            if (attributes != null) {
                theEmptyFieldValue = ((RecordTopicDetails.Attributes) attributes).getEmptyFieldValue();
            }
        }

        @Override
        public Builder reset() {

            super.reset();

            // A fresh default schema is created, matching the field initialiser so that reset and
            // a new builder agree.
            theSchema = new RecordTopicSchema(RecordTopicDetails.Schema.DEFAULT_METADATA);
            theEmptyFieldValue = "";
            return this;
        }

        @Override
        RecordTopicDetails.Builder thisBuilder() {

            return this;
        }

        @Override
        public Builder metadata(MContent metadata) throws IllegalArgumentException {

            // null is rejected so that theSchema always wraps real metadata.
            if (metadata == null) {
                throw new IllegalArgumentException("Null metadata");

            }
            theSchema = new RecordTopicSchema(metadata);
            return this;
        }

        @Override
        public Builder emptyFieldValue(String emptyValue) throws IllegalArgumentException {

            // The empty string is allowed and is the default. Only null is refused, since equals
            // and hashCode on built attributes dereference the value.
            if (emptyValue == null) {
                throw new IllegalArgumentException("Null emptyValue");

            }
            theEmptyFieldValue = emptyValue;
            return this;
        }

        @Override
        public String getEmptyFieldValue() {

            return theEmptyFieldValue;
        }

        @Override
        public RecordTopicDetails build() {

            // theSchema is never null here. It starts with a default value and is only ever
            // replaced with non-null schemas.
            return new RecordTopicDetailsImpl(theSchema, this);
        }
    }

}
