/*
 * Converts paged record topic details to and from bytes by filling in the hooks of the abstract
 * sub-serialiser. The schema goes through a separate record schema serialiser, and the attributes
 * add an ordering policy after the common ones. On write, the ordering byte decides what follows:
 * nothing for unordered, otherwise a duplicates byte and then either a count of order keys or a
 * comparator string. Reading mirrors that order, so a change on one side must be matched on the
 * other. Enum values go through byte converters inherited from the paged superclass.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.PagedComparatorOrderingPolicy;
import com.dortaria.diffusion.topics.details.PagedRecordOrderingPolicyImpl;
import com.dortaria.diffusion.topics.details.PagedRecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.PagedRecordTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialiser for {@link PagedRecordTopicDetails}.
 */
public final class PagedRecordTopicDetailsSubSerialiser
    extends PagedTopicDetailsSubSerialiser<PagedRecordTopicDetails> {

    /**
     * One shared instance with no schema and no attributes, returned whenever the leading option
     * byte says only basic details were sent.
     */
    private static final PagedRecordTopicDetails BASIC_DETAILS =
        new PagedRecordTopicDetailsImpl(null, null);

    private final PagedRecordTopicSchemaSerialiser theSchemaSerialiser;

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser
     * @param booleanSerialiser
     * @param schemaSerialiser
     */
    public PagedRecordTopicDetailsSubSerialiser(
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser,
        PagedRecordTopicSchemaSerialiser schemaSerialiser
        ) {
        super(
            PagedRecordTopicDetails.class,
            topicPropertiesSerialiser,
            booleanSerialiser
            );
        theSchemaSerialiser = schemaSerialiser;
    }

    @Override
    protected void writeSchema(
        OutputStream out,
        TopicDetails.Schema schema) throws IOException {
        // The cast assumes the schema came from paged record details.
        theSchemaSerialiser.write(out, (PagedRecordTopicSchema) schema);
    }

    @SuppressWarnings("boxing")
    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {

        // The cast assumes the attributes belong to paged record details; any other kind fails
        // here with a ClassCastException.
        final PagedRecordTopicDetails.Attributes pAttributes =
            (PagedRecordTopicDetails.Attributes) attributes;
        final PagedTopicDetails.Attributes.OrderingPolicy orderingPolicy = pAttributes.getOrderingPolicy();

        final PagedTopicDetails.Attributes.Ordering ordering = orderingPolicy.getOrdering();
        EncodedDataCodec.writeByte(out, ORDERING_CONVERTER.toByte(ordering));

        // Unordered stops after its single ordering byte; the other orderings handled here carry a
        // duplicates policy, hence the cast to the ordered policy.
        if (ordering != PagedTopicDetails.Attributes.Ordering.UNORDERED) {

            final PagedTopicDetails.Attributes.OrderedOrderingPolicy orderedOrderingPolicy =
                (PagedTopicDetails.Attributes.OrderedOrderingPolicy) orderingPolicy;
            EncodedDataCodec.writeByte(out, DUPLICATES_CONVERTER.toByte(orderedOrderingPolicy.getDuplicatesPolicy()));

            if (ordering == PagedTopicDetails.Attributes.Ordering.DECLARED) {
                final PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy policy;
                policy = (PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy) orderingPolicy;

                final List<PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey> orderKeys =
                    policy.getOrderKeys();
                // A 32-bit count precedes the keys so the reader knows how many to read; an empty
                // list writes a count of zero and no keys.
                EncodedDataCodec.writeInt32(out, orderKeys.size());
                for (final PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey orderKey : orderKeys) {
                    writeOrderKey(out, orderKey);
                }

            } else if (ordering == PagedTopicDetails.Attributes.Ordering.COMPARATOR) {

                final PagedTopicDetails.Attributes.ComparatorOrderingPolicy policy =
                    (PagedTopicDetails.Attributes.ComparatorOrderingPolicy) orderingPolicy;

                EncodedDataCodec.writeString(out, policy.getComparator());
            }

        }
    }

    private void writeOrderKey(
        OutputStream out,
        PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey orderKey) throws IOException {

        // Each key is written as field name, order byte, rule type byte and, only for collation
        // rules, the rules string; readOrderKey reads the same fields in this order.
        EncodedDataCodec.writeString(out, orderKey.getFieldName());
        EncodedDataCodec.writeByte(out, ORDER_CONVERTER.toByte(orderKey.getOrder()));

        final PagedTopicDetails.Attributes.Rules rules = orderKey.getRules();
        final PagedTopicDetails.Attributes.Rules.RuleType ruleType = rules.getRuleType();
        EncodedDataCodec.writeByte(out, RULE_TYPE_CONVERTER.toByte(ruleType));
        if (ruleType == PagedTopicDetails.Attributes.Rules.RuleType.COLLATION) {
            EncodedDataCodec.writeString(out, ((PagedTopicDetails.Attributes.Rules.CollationRules)rules).getRules());
        }
    }

    @Override
    protected PagedRecordTopicDetails.Schema readSchema(
        InputStream in) throws IOException {
        // All schema bytes go through the same serialiser that writeSchema uses, so both
        // directions share one format.
        return theSchemaSerialiser.read(in);
    }

    @Override
    protected PagedRecordTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {

        // Ordering
        final PagedTopicDetails.Attributes.Ordering ordering =
            ORDERING_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        // Unordered details end here, matching the writer, which writes nothing after this byte.
        if (ordering == PagedTopicDetails.Attributes.Ordering.UNORDERED) {
            return new PagedRecordTopicDetailsImpl.Attributes(
                baseAttributes,
                PagedTopicDetails.Attributes.OrderingPolicy.UNORDERED);
        }

        final PagedTopicDetails.Attributes.Duplicates duplicates =
            DUPLICATES_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        // The comparator name follows the duplicates byte directly; any other ordering that is not
        // unordered falls through to the order key list.
        if (ordering == PagedTopicDetails.Attributes.Ordering.COMPARATOR) {
            return new PagedRecordTopicDetailsImpl.Attributes(
                baseAttributes,
                new PagedComparatorOrderingPolicy(duplicates, EncodedDataCodec.readString(in))
                );
        }

        // A count of zero or less leaves the loop unrun and yields an empty key list; a count of 2
        // reads two keys, each as field name, order byte, rule type byte and possibly a rules
        // string.
        final int numberOfKeys = EncodedDataCodec.readInt32(in);
        final List<PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey> orderKeys =
            new ArrayList<PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey>();
        for (int i = 0; i < numberOfKeys; i++) {
            orderKeys.add(readOrderKey(in));
        }

        return new PagedRecordTopicDetailsImpl.Attributes(
            baseAttributes,
            new PagedRecordOrderingPolicyImpl(duplicates, orderKeys));
    }

    private PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey readOrderKey(
        InputStream in) throws IOException {

        final String fieldName = EncodedDataCodec.readString(in);
        final PagedTopicDetails.Attributes.Order order = ORDER_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final PagedTopicDetails.Attributes.Rules.RuleType ruleType =
            RULE_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final PagedTopicDetails.Attributes.Rules rules;
        // NONE maps to the shared NO_RULES and consumes no more bytes; every other rule type is
        // read as collation with a rules string, matching the writer, which emits that string only
        // for COLLATION.
        if (ruleType == PagedTopicDetails.Attributes.Rules.RuleType.NONE) {
            rules = PagedTopicDetails.Attributes.Rules.NO_RULES;
        } else {
            rules = new PagedTopicDetails.Attributes.Rules.CollationRules(EncodedDataCodec.readString(in));
        }

        return new PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey(
            fieldName,
            order,
            rules
            );
    }

    @Override
    protected PagedRecordTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    /**
     * attributes is null when the attributes option byte was 0, which gives details with a schema
     * but no attributes.
     */
    @Override
    protected PagedRecordTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        return new PagedRecordTopicDetailsImpl(schema, attributes);
    }
}
