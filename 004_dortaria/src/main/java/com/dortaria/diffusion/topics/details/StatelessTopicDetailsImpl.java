/*
 * Describes a stateless topic, which has nothing beyond the common topic details. Its Attributes
 * only wrap the common values, its Schema is one shared empty instance, and its Builder adds no
 * fields. build() passes the builder itself as the attributes of a new StatelessTopicDetailsImpl.
 * newAttributes copies those values into an immutable Attributes, and newBuilder() starts a
 * Builder from the current values.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link StatelessTopicDetails}.
 *
 */
@Immutable
public final class StatelessTopicDetailsImpl extends TopicDetailsImpl implements StatelessTopicDetails {

    /**
     * The Schema constructor is private, so this is the only instance.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     * 
     * @param schema the schema
     * @param attributes the attributes
     */
    public StatelessTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.STATELESS, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(com.dortaria.diffusion.client.topics.details.TopicDetails.Schema schema) throws IllegalStateException {
        // Any supplied schema is replaced by the shared SCHEMA.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) throws IllegalStateException {
        // The copy takes only the common values, so any TopicDetails.Attributes can be the source
        // and no cast is made.
        return new Attributes(attributes);
    }

    @Override
    public StatelessTopicDetails.Builder newBuilder() {
        return new Builder(this.getAttributes());
    }

    @Immutable
    public static final class Schema extends TopicSchema implements StatelessTopicDetails.Schema {
        private Schema() {
        }
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements StatelessTopicDetails.Attributes {

        private Attributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor.
         * 
         * @param baseAttributes the attributes common to all topic types
         */
        public Attributes(BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Values for {@link StatelessTopicDetails} that can be set.
     *
     */
    public static final class Builder extends TopicDetailsBuilder<StatelessTopicDetails.Builder, StatelessTopicDetails> implements StatelessTopicDetails.Builder, StatelessTopicDetails.Attributes {

        /**
         * Constructor.
         */
        public Builder() {
        }

        Builder(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) {
            // The builder has no fields of its own, so it needs no reset override; the inherited
            // reset covers everything.
            super(attributes);
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public StatelessTopicDetails build() throws IllegalStateException {
            // Passes the builder itself as the attributes, which works because Builder also
            // implements StatelessTopicDetails.Attributes.
            return new StatelessTopicDetailsImpl(SCHEMA, this);
        }
    }

}
