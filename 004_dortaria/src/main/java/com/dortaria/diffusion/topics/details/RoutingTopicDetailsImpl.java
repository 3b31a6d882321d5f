/*
 * Describes a routing topic: the common topic details plus one handler string. A mutable Builder
 * collects the values, and build() passes the builder itself as the attributes of a new
 * RoutingTopicDetailsImpl. newAttributes copies any RoutingTopicDetails.Attributes, a builder
 * included, into an immutable Attributes. newBuilder() goes the other way and seeds a fresh
 * Builder from the stored values, so a copy can be edited. All instances share one empty SCHEMA,
 * because routing topics carry no schema data of their own.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RoutingTopicDetails}.
 *
 */
@Immutable
public final class RoutingTopicDetailsImpl extends TopicDetailsImpl implements RoutingTopicDetails {

    /**
     * The Schema constructor is private, so this is the only instance, and both newSchema and
     * build reuse it.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     * 
     * @param schema the schema
     * @param attributes the attributes
     */
    public RoutingTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.ROUTING, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(com.dortaria.diffusion.client.topics.details.TopicDetails.Schema schema) throws IllegalStateException {
        // The given schema is ignored, so every routing topic gets the same SCHEMA.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) throws IllegalStateException {
        // The argument is copied rather than kept, so a Builder passed in as attributes can change
        // later without affecting this object. The private constructor throws ClassCastException
        // if the argument is not a RoutingTopicDetails.Attributes.
        return new Attributes(attributes);
    }

    @Override
    public RoutingTopicDetails.Builder newBuilder() {
        // The builder starts from the current values, so editing it and calling build() makes a
        // new details object and leaves this one as it was.
        return new Builder(this.getAttributes());
    }

    @Immutable
    public static final class Schema extends TopicSchema implements RoutingTopicDetails.Schema {
        private Schema() {
        }
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements RoutingTopicDetails.Attributes {

        private final String theHandler;

        private Attributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes from) {
            super(from);
            // super(from) copies the common values, and only the handler is read here, so any
            // RoutingTopicDetails.Attributes, including a Builder, can be the source.
            theHandler = ((RoutingTopicDetails.Attributes) from).getHandler();
        }

        /**
         * Constructor.
         * 
         * @param baseAttributes the attributes common to all topic types
         * @param handler the handler class for this topic
         */
        public Attributes(BaseAttributes baseAttributes, String handler) {
            super(baseAttributes);
            theHandler = handler;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                // super.equals has already checked that obj has exactly this class, so the cast
                // cannot fail.
                return theHandler.equals(((Attributes) obj).theHandler);
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            final int mult = 9;
            int hash = super.hashCode();
            // Folds the handler into the base hash with multiplier 9. For example, a base hash of
            // 10 and a handler hash of 3 give 10 * 9 + 3 = 93.
            hash = (hash * mult) + theHandler.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {
            sb.append(", Handler=").append(theHandler);
        }
    }

    /**
     * Values for {@link RoutingTopicDetails} that can be modified.
     *
     */
    public static final class Builder extends TopicDetailsBuilder<RoutingTopicDetails.Builder, RoutingTopicDetails> implements RoutingTopicDetails.Builder, RoutingTopicDetails.Attributes {

        /**
         * handler() refuses null, and reset() restores this default.
         */
        private String theHandler = "";

        /**
         * Constructor.
         */
        public Builder() {
        }

        Builder(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) {
            super(attributes);

            // Null attributes leave the default in place. Otherwise the cast requires routing
            // attributes and throws ClassCastException for any other kind.
            if (attributes != null) {
                theHandler = ((RoutingTopicDetails.Attributes) attributes).getHandler();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            theHandler = "";
            return this;
        }

        @Override
        RoutingTopicDetails.Builder thisBuilder() {
            return this;
        }

        @Override
        public RoutingTopicDetails.Builder handler(String handler) throws IllegalArgumentException {
            if (handler == null) {
                throw new IllegalArgumentException("Null handler");
            }
            theHandler = handler;
            return this;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public RoutingTopicDetails build() {
            // Passes the builder itself as the attributes, which works because Builder also
            // implements RoutingTopicDetails.Attributes.
            return new RoutingTopicDetailsImpl(SCHEMA, this);
        }
    }

}
