package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@code PagedStringTopicDetails} interface.
 *
 */
@Immutable
public final class PagedStringTopicDetailsImpl extends TopicDetailsImpl implements PagedStringTopicDetails {

    /**
     * Singleton schema, as this has no settable parameters.
     */
    public static final Schema SCHEMA = new Schema();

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
    public PagedStringTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {

        // The topic type is fixed here. Callers of this constructor supply only the schema and
        // attributes.
        super(TopicType.PAGED_STRING, schema, attributes);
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

        // The supplied schema is ignored. Every instance shares SCHEMA because it holds no
        // settable values.
        return SCHEMA;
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

        // The supplied attributes may be a Builder, which is mutable. Wrapping them in Attributes
        // keeps this details object from seeing later changes to the builder.
        return new Attributes(attributes);
    }

    /**
     * Creates a builder initialised with the attributes of this topic details.
     */
    @Override
    public Builder newBuilder() {

        // Only the attributes are passed. There is no schema to carry over, because SCHEMA is a
        // constant.
        return new Builder(getAttributes());
    }

    /**
     * The {@code Schema} is a singleton.
     */
    @Immutable
    public static final class Schema extends TopicSchema implements PagedStringTopicDetails.Schema {

        /**
         * A private constructor keeps SCHEMA the only instance.
         */
        private Schema() {

        }
    }

    /**
     * Immutable attributes of paged string topic details.
     *
     */
    @Immutable
    public static final class Attributes extends PagedTopicDetailsAttributes implements PagedStringTopicDetails.Attributes {

        /**
         * Constructor.
         *
         * @param from
         *            The supplied base attributes.
         */
        private Attributes(TopicDetails.Attributes from) {

            // from must be paged topic attributes, or the superclass cast throws
            // ClassCastException.
            super(from);
        }

        /**
         * Constructor.
         *
         * @param baseAttributes
         *            The base topic attributes
         * @param orderingPolicy
         *            The ordering policy
         */
        public Attributes(BaseAttributes baseAttributes, OrderingPolicy orderingPolicy) {

            super(baseAttributes, orderingPolicy);
        }
    }

    /**
     * The {@code Builder} is used to build an immutable {@code TopicDetails} object, but it can be used to update and
     * rebuild the details.
     * <p>
     * Build can be called any number of times to create a succession of {@code TopicDetails} objects.
     *
     */
    public static class Builder
    extends PagedTopicDetailsBuilder<PagedStringTopicDetails.Builder, PagedStringTopicDetails>
    implements PagedStringTopicDetails.Builder, PagedStringTopicDetails.Attributes {

        /**
         * Default constructor.
         */
        public Builder() {
        }

        /**
         * Constructor.
         *
         * @param attributes
         *            Immutable attributes to initialise
         */
        Builder(TopicDetails.Attributes attributes) {

            super(attributes);
        }

        @Override
        public Builder order() {

            // These defaults match the ones the policy applies for null arguments. So order() and
            // order(null, null, null) give equal policies.
            return order(Duplicates.NOT_ALLOWED, Order.ASCENDING, Rules.NO_RULES);
        }

        @Override
        public Builder order(Duplicates duplicatesPolicy, Order order, Rules rules) {

            // Invalid collation rules throw IllegalArgumentException before setOrderingPolicy is
            // reached. The builder then keeps its previous policy.
            setOrderingPolicy(new PagedStringOrderingPolicyImpl(duplicatesPolicy, order, rules));
            return this;
        }

        @Override
        PagedStringTopicDetails.Builder thisBuilder() {

            return this;
        }

        @Override
        public PagedStringTopicDetails build() throws IllegalStateException {

            // The builder itself is passed as the attributes, which is why it implements
            // PagedStringTopicDetails.Attributes. A new details object is created on every call.
            return new PagedStringTopicDetailsImpl(SCHEMA, this);
        }
    }
}
