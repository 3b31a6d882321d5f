package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.CustomTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link CustomTopicDetails} and
 * {@link CustomTopicDetails.Attributes} interfaces.
 * 
 */
@Immutable
public final class CustomTopicDetailsImpl extends TopicDetailsImpl implements CustomTopicDetails {

    /**
     * Immutable schema for Custom topic details.
     */
    @Immutable
    private static class Schema extends TopicSchema implements CustomTopicDetails.Schema {
    }

    /**
     * The static schema.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     * 
     * @param schema the schema of these details
     * @param attributes the attributes of these details
     */
    public CustomTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        // The topic type is fixed as CUSTOM; the schema and attributes are passed on as given.
        super(TopicType.CUSTOM, schema, attributes);
    }

    @Override
    public final CustomTopicDetails.Builder newBuilder() {
        // No cast is needed here, because the Builder constructor casts to
        // CustomTopicDetails.Attributes itself and accepts null.
        return new Builder(getAttributes());
    }

    @Override
    protected final TopicDetails.Schema newSchema(TopicDetails.Schema schema) {
        // The argument is ignored. All Custom details share the one stateless SCHEMA.
        return SCHEMA;
    }

    @Override
    protected final TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) throws IllegalStateException {
        // Throws IllegalStateException when the supplied attributes carry no handler.
        return new Attributes(attributes);
    }

    /**
     * Immutable, {@link Builder}-derived, Custom topic attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements CustomTopicDetails.Attributes {

        /**
         * The handler's name;
         */
        private final String theHandler;

        /**
         * Private constructor for converting base attributes.
         * 
         * @param from an existing attributes instance
         * @throws IllegalStateException if no handler is supplied
         */
        private Attributes(TopicDetails.Attributes from) throws IllegalStateException {
            super(from);
            // The cast requires from to be a CustomTopicDetails.Attributes, for example the
            // Builder. A null handler is rejected so that equals and hashCode can dereference
            // theHandler without a check.
            theHandler = ((CustomTopicDetails.Attributes) from).getHandler();
            if (theHandler == null) {
                throw new IllegalStateException("Custom Topic handler not supplied");
            }
        }

        /**
         * Constructor for custom topic attributes.
         * 
         * <b>Warning!!</b> The parameters must be private copies, e.g. strings
         * and copied arrays if mutable source objects are used for derivation
         * of these parameters.
         * 
         * @param baseAttributes a base attributes instance
         * @param handler a verified handler name
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes, String handler) {
            super(baseAttributes);
            // Nothing is checked here. The caller must pass a non-null handler, otherwise equals
            // and hashCode throw NullPointerException.
            theHandler = handler;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                // The cast relies on super.equals having already accepted obj as an Attributes of
                // this class.
                Attributes other = (Attributes) obj;
                return theHandler.equals(other.theHandler);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Uses the multiplier 31. For example, a base hash of 2 and a handler hash of 5 give
            // 31*2+5 = 67.
            int mult = 0x1f;
            int hash = super.hashCode();
            hash = (mult * hash) + theHandler.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {
            sb.append(", Handler=").append(theHandler);
        }
    }

    /**
     * Builder for {@link CustomTopicDetails}.
     * 
     */
    public static final class Builder extends
        TopicDetailsBuilder<CustomTopicDetails.Builder, CustomTopicDetails.Schema, CustomTopicDetails.Attributes, CustomTopicDetails>
        implements CustomTopicDetails.Builder, CustomTopicDetails.Attributes {

        /**
         * The handler's name.
         */
        private String theHandler;

        /**
         * Constructor.
         */
        public Builder() {
            super();
        }

        /**
         * Constructor for converting attributes.
         * 
         * @param attributes an instance of attributes
         */
        Builder(TopicDetails.Attributes attributes) {
            super(attributes);
            // Null attributes leave the handler null until handler() is called.
            if (attributes != null) {
                theHandler = ((CustomTopicDetails.Attributes) attributes).getHandler();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            // After a reset the handler is null again, just as it is with the no-argument
            // constructor.
            theHandler = null;
            return this;
        }

        @Override
        CustomTopicDetails.Builder thisBuilder() {
            return this;
        }

        @Override
        public CustomTopicDetails.Builder handler(String handler) {
            // Empty names are rejected here as well as null. The Attributes conversion only checks
            // for null.
            if ((handler == null) || (handler.length() == 0)) {
                throw new IllegalArgumentException("Null or empty handler");
            } else {
                theHandler = handler;
                return this;
            }
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public CustomTopicDetails build() {
            // The builder implements CustomTopicDetails.Attributes, so it is passed directly; its
            // current handler is what the attributes carry.
            return new CustomTopicDetailsImpl(SCHEMA, this);
        }
    }
}
