/*
 * Custom topic details pair one shared schema with attributes that add a handler string to the
 * base topic attributes. The mutable Builder collects the handler alongside the inherited
 * settings, and build() passes the builder itself as the attributes of a new
 * CustomTopicDetailsImpl. newBuilder goes the other way, seeding a builder from the handler held
 * in these details' attributes. Whenever newAttributes copies attributes into the immutable
 * Attributes type, a missing handler raises IllegalStateException, so a builder needs handler()
 * called before its result is copied.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.CustomTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Allows the creation of custom topics.
 */
@Immutable
public final class CustomTopicDetailsImpl
    extends TopicDetailsImpl
    implements CustomTopicDetails {

    /** The base schema for custom topic details */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     *
     * @param schema the topic schema
     * @param attributes the topic details attributes
     */
    public CustomTopicDetailsImpl(TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // The topic type is fixed to CUSTOM; only the schema and attributes vary between
        // instances.
        super(TopicType.CUSTOM, schema, attributes);
    }

    @Override
    public CustomTopicDetails.Builder newBuilder() {
        // The Builder constructor casts these attributes to CustomTopicDetails.Attributes to read
        // the handler, so they must be of that type.
        return new Builder(getAttributes());
    }

    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema) {
        // The schema argument is ignored because every custom topic shares the single SCHEMA
        // instance.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(
            TopicDetails.Attributes attributes) throws IllegalStateException {
        // Copying goes through the private constructor, which is where a missing handler is
        // rejected.
        return new Attributes(attributes);
    }

    /**
     * Schema for custom topics.
     */
    @Immutable
    public static class Schema extends TopicSchema
        implements CustomTopicDetails.Schema {

        // Do not permit subclassing
        private Schema() {
        }
    }

    /**
     * Custom topic attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes
        implements CustomTopicDetails.Attributes {

        /**
         * Non-null when built by copying; the public constructor stores whatever it is given.
         */
        private final String theHandler;

        private Attributes(TopicDetails.Attributes from)
            throws IllegalStateException {
            super(from);
            // The cast needs the source to implement CustomTopicDetails.Attributes, or a
            // ClassCastException results.
            theHandler = ((CustomTopicDetails.Attributes) from).getHandler();

            // Only null is checked here; the empty-string check lives in Builder.handler.
            if (theHandler == null) {
                throw new IllegalStateException(
                    "Custom Topic handler not supplied");
            }
        }

        /**
         * Constructor.
         *
         * @param baseAttributes the base attributes for the object
         * @param handler handler for the custom topic
         */
        public Attributes(BaseAttributes baseAttributes, String handler) {
            super(baseAttributes);
            // No null check is made on this path.
            theHandler = handler;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public boolean equals(Object obj) {
            // The base attributes must match first; only then are the handlers compared.
            if (super.equals(obj)) {
                final Attributes other = (Attributes) obj;
                return theHandler.equals(other.theHandler);
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int mult = 31;
            int hash = super.hashCode();
            // Combines the base hash with the handler's, e.g. a base hash of 7 and a handler hash
            // of 3 give 7 * 31 + 3 = 220.
            hash = hash * mult + theHandler.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {
            // Contributes the handler as ", Handler=x" to the string form.
            sb.append(", Handler=").append(theHandler);
        }
    }

    /**
     * Builder for custom topic details.
     */
    public static final class Builder
        extends TopicDetailsBuilder<CustomTopicDetails.Builder,
            CustomTopicDetails>
            implements CustomTopicDetails.Builder, CustomTopicDetails.Attributes {

        /**
         * Stays null until handler() is called or the copying constructor seeds it.
         */
        private String theHandler;

        /** Creates an empty builder - for use with TopicDetails.Builder */
        public Builder() {
        }

        /**
         * Constructor.
         *
         * @param attributes to initialise with
         */
        Builder(TopicDetails.Attributes attributes) {
            super(attributes);
            // Null attributes leave the handler unset, as with the empty builder.
            if (attributes != null) {
                theHandler = ((CustomTopicDetails.Attributes) attributes).getHandler();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            // Clearing the handler means handler() must be called again before the result can be
            // copied into Attributes.
            theHandler = null;
            return this;
        }

        @Override
        CustomTopicDetails.Builder thisBuilder() {
            return this;
        }

        @Override
        public CustomTopicDetails.Builder handler(String handler) {
            // Rejects null and "" but does not trim, so " " is accepted.
            if (handler == null || handler.length() == 0) {
                throw new IllegalArgumentException("Null or empty handler");
            }
            theHandler = handler;
            return this;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public CustomTopicDetails build() {
            // The builder serves as the attributes argument, so its current handler and base
            // settings are what the new details receive.
            return new CustomTopicDetailsImpl(SCHEMA, this);
        }
    }
}
