package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@code ProtocolBufferTopicDetails} interface.
 *
 */
@Immutable
public final class ProtocolBufferTopicDetailsImpl extends TopicDetailsImpl implements ProtocolBufferTopicDetails {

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
    public ProtocolBufferTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
            throws IllegalStateException {

        super(TopicType.PROTOCOL_BUFFER, schema, attributes);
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

        // The supplied schema may be any implementation of the interface. It is rebuilt as a
        // ProtocolBufferTopicSchema, which rejects a null class or message name with
        // IllegalStateException.
        ProtocolBufferTopicDetails.Schema pbSchema = (ProtocolBufferTopicDetails.Schema) notNull;
        return new ProtocolBufferTopicSchema(pbSchema.getProtoClass(), pbSchema.getMessageName());
    }

    /**
     * Creates immutable attributes for this topic details from the supplied attributes.
     *
     * @param attributes
     *            The supplied attributes
     * @return The immutable attributes
     * @throws IllegalStateException
     *             If the attributes are not valid for this topic details
     */
    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) throws IllegalStateException {

        // This copies the values out of the supplied attributes, which may be a mutable Builder.
        return new Attributes(attributes);
    }

    /**
     * Creates a builder initialised with the schema and attributes of this topic details.
     */
    @Override
    public Builder newBuilder() {

        // The Builder constructor casts the schema to ProtocolBufferTopicSchema, so the schema
        // held here must be that concrete class.
        return new Builder(getSchema(), getAttributes());
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes
        implements ProtocolBufferTopicDetails.Attributes {

        /**
         * The ProtocolBufferTopicDetails.Attributes.UpdateMode in use.
         */
        private final UpdateMode theUpdateMode;

        /**
         * The deletion value in use.
         */
        private final String theDeletionValue;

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

            ProtocolBufferTopicDetails.Attributes attributes = (ProtocolBufferTopicDetails.Attributes) from;
            // These are not null-checked, yet equals and hashCode dereference both fields. The
            // source must supply non-null values, as the Builder setters ensure.
            theDeletionValue = attributes.getDeletionValue();
            theUpdateMode = attributes.getUpdateMode();
        }

        /**
         * Constructor.
         *
         * @param baseAttributes
         *            The base topic attributes
         * @param updateMode
         *            The update mode
         * @param deletionValue
         *            The deletion value
         */
        public Attributes(BaseAttributes baseAttributes, UpdateMode updateMode, String deletionValue) {

            super(baseAttributes);

            // There is no null check here either. Null values would make equals and hashCode throw
            // NullPointerException.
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

            // NOTE: This returns true for equivalent objects where the property based attributes are mutable in the user
            // model. It is up to the client to ensure that these objects are not mutated.

            if (super.equals(obj)) {
                // This cast is valid only because super.equals returns true just for objects of a
                // matching class.
                Attributes other = (Attributes) obj;
                return theUpdateMode.equals(other.theUpdateMode) &&
                       theDeletionValue.equals(other.theDeletionValue);
            }
            return false;
        }

        @Override
        public int hashCode() {

            // Example: a base hash of 1, a mode hash of 2 and a deletion-value hash of 3 give 9 *
            // (9 * 1 + 2) + 3 = 102.
            final int mult = 9;
            int hash = super.hashCode();

            hash = mult * hash + theUpdateMode.hashCode();
            hash = mult * hash + theDeletionValue.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {

            // The leading comma assumes the base attributes have already been written to sb.
            sb.append(", Update Mode=").append(theUpdateMode)
              .append(", Deletion Value=").append(theDeletionValue);
        }
    }

    /**
     * The {@code Builder} is used to build an immutable {@code ProtocolBufferTopicDetails} object, but it can be used
     * to update and rebuild the details.
     * <p>
     * Build can be called any number of times to create a succession of {@code ProtocolBufferTopicDetails} objects.
     *
     */
    public static final class Builder
            extends TopicDetailsBuilder<ProtocolBufferTopicDetails.Builder, ProtocolBufferTopicDetails>
            implements ProtocolBufferTopicDetails.Builder, ProtocolBufferTopicDetails.Attributes {

        /**
         * Full class name of the protocol buffer type that will be sent for messages to this topic.
         */
        private String theProtoClass;

        /**
         * Message type name.
         */
        private String theMessageName;

        /**
         * Update mode.
         */
        private UpdateMode theUpdateMode = UpdateMode.PARTIAL;

        /**
         * Deletion value.
         */
        private String theDeletionValue = "<DEL>";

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

            // Schema and attributes are handled independently. A null for either keeps its
            // defaults. A non-null schema must be a ProtocolBufferTopicSchema, not just an
            // implementation of the interface.
            super(attributes);
            if (schema != null) {
                ProtocolBufferTopicSchema pbSchema = (ProtocolBufferTopicSchema) schema;
                theProtoClass = pbSchema.getProtoClass();
                theMessageName = pbSchema.getMessageName();
            }
            if (attributes != null) {
                ProtocolBufferTopicDetails.Attributes pbAttributes = (ProtocolBufferTopicDetails.Attributes) attributes;
                theUpdateMode = pbAttributes.getUpdateMode();
                theDeletionValue = pbAttributes.getDeletionValue();
            }
        }

        @Override
        public Builder reset() {

            super.reset();

            // After reset, build throws IllegalStateException until messageDetails is called
            // again.
            theProtoClass = null;
            theMessageName = null;
            theUpdateMode = UpdateMode.PARTIAL;
            // This must match the field initialiser, so that reset and a new builder agree.
            theDeletionValue = "<DEL>";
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
            // Both arguments are checked before either is assigned, so a failure leaves the
            // builder unchanged.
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
        public Builder updateMode(UpdateMode updateMode) {
            // null is rejected so that built attributes can dereference the update mode in equals
            // and hashCode.
            if (updateMode == null) {
                throw new IllegalArgumentException("Null update mode");
            }
            theUpdateMode = updateMode;
            return this;
        }

        @Override
        public Builder deletionValue(String value) throws IllegalArgumentException {
            // The same rule applies: the deletion value must never be null, because equals and
            // hashCode dereference it.
            if (value == null) {
                throw new IllegalArgumentException("Null deletion value");
            }
            theDeletionValue = value;
            return this;
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public ProtocolBufferTopicDetails build() throws IllegalStateException {
            // A builder that has never had messageDetails set fails here with
            // IllegalStateException from the schema constructor. A new schema is made on every
            // build.
            return new ProtocolBufferTopicDetailsImpl(
                new ProtocolBufferTopicSchema(theProtoClass, theMessageName), this);
        }
    }

}
