/*
 * Describes a slave topic, whose one type-specific value is the name of a master topic. The
 * Builder collects it along with the common values, and build() passes the builder itself as the
 * attributes of a new SlaveTopicDetailsImpl. newAttributes copies any SlaveTopicDetails.Attributes
 * into an immutable Attributes, and that copy rejects a missing master topic with
 * IllegalStateException. Unlike the other builders, this one starts with a null master topic and
 * resets to null. masterTopic(...) must therefore be called before such a copy can succeed. All
 * instances share one empty SCHEMA.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.SlaveTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SlaveTopicDetails}.
 *
 */
@Immutable
public final class SlaveTopicDetailsImpl extends TopicDetailsImpl implements SlaveTopicDetails {

    /**
     * The Schema constructor is private, so this is the only instance.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     * 
     * @param schema the schema
     * @param attributes the attributes
     * @throws IllegalStateException If the parent cannot be created for the specified Topic Type
     */
    public SlaveTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) throws IllegalStateException {
        super(TopicType.SLAVE, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(com.dortaria.diffusion.client.topics.details.TopicDetails.Schema schema) throws IllegalStateException {
        // The argument is ignored, because slave topics have no schema data.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) throws IllegalStateException {
        // Goes through the private copying constructor, which applies the master topic check.
        return new Attributes(attributes);
    }

    @Override
    public SlaveTopicDetails.Builder newBuilder() {
        // Seeds the builder with the current master topic and common values, so an edited copy can
        // be built.
        return new Builder(getAttributes());
    }

    @Immutable
    public static final class Schema extends TopicSchema implements SlaveTopicDetails.Schema {
        private Schema() {
        }
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements SlaveTopicDetails.Attributes {

        private final String theMasterTopic;

        private Attributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes from) throws IllegalStateException {
            super(from);
            // Throws ClassCastException for attributes of another topic type.
            theMasterTopic = ((SlaveTopicDetails.Attributes) from).getMasterTopic();
            // Only this copying constructor checks for a master topic; the public constructor
            // stores whatever it is given.
            if (theMasterTopic == null) {
                throw new IllegalStateException("Master topic must be supplied for a Slave Topic");
            }
        }

        /**
         * Constructor.
         * 
         * @param baseAttributes the common attributes
         * @param masterTopic the master topic
         */
        public Attributes(BaseAttributes baseAttributes, String masterTopic) {
            super(baseAttributes);
            theMasterTopic = masterTopic;
        }

        @Override
        public String getMasterTopic() {
            return theMasterTopic;
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                // super.equals guarantees that obj is exactly this class, so the cast holds. The
                // master topic must be non-null here for the call to work.
                return theMasterTopic.equals(((Attributes) obj).theMasterTopic);
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            final int mult = 9;
            int hash = super.hashCode();
            // For example, a base hash of 10 and a master topic hash of 7 give 10 * 9 + 7 = 97.
            hash = (hash * mult) + theMasterTopic.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {
            sb.append(", Master Topic=").append(theMasterTopic);
        }
    }

    /**
     * Values for {@link SlaveTopicDetails} that can be modified.
     *
     */
    public static final class Builder extends TopicDetailsBuilder<SlaveTopicDetails.Builder, SlaveTopicDetails> implements SlaveTopicDetails.Builder, SlaveTopicDetails.Attributes {

        /**
         * Null until masterTopic(...) sets it, and null again after reset().
         */
        private String theMasterTopic;

        /**
         * Constructor.
         */
        public Builder() {
        }

        Builder(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) {
            super(attributes);
            if (attributes != null) {
                // The cast throws ClassCastException unless the attributes belong to a slave
                // topic. Null attributes leave the master topic null.
                theMasterTopic = ((SlaveTopicDetails.Attributes) attributes).getMasterTopic();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            theMasterTopic = null;
            return this;
        }

        @Override
        public String getMasterTopic() {
            return theMasterTopic;
        }

        @Override
        public Builder masterTopic(String masterTopic) throws IllegalArgumentException {
            // Null is refused, so once set, the builder's value stays non-null until reset().
            if (masterTopic == null) {
                throw new IllegalArgumentException("Null masterTopic");
            }
            theMasterTopic = masterTopic;
            return this;
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public SlaveTopicDetails build() throws IllegalStateException {
            // Passes the builder itself as the attributes, which works because it also implements
            // SlaveTopicDetails.Attributes.
            return new SlaveTopicDetailsImpl(SCHEMA, this);
        }
    }

}
