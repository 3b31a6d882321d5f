/*
 * Encodes and decodes the ordering policy of paged string topic details as a short run of bytes
 * and strings, using the paged converters inherited from PagedTopicDetailsSubSerialiser.
 * writeAdditionalAttributes emits an ordering byte. Depending on that byte, it then emits a
 * duplicates byte and either a comparator string or order, rule-type and optional collation-rules
 * fields. readAttributes consumes the same fields in the same order and rebuilds the matching
 * policy object. No schema bytes are read, since readSchema returns the fixed SCHEMA constant.
 * basicDetails returns one shared instance with null schema and attributes, while createDetails
 * builds a new one each call.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.PagedComparatorOrderingPolicy;
import com.dortaria.diffusion.topics.details.PagedStringOrderingPolicyImpl;
import com.dortaria.diffusion.topics.details.PagedStringTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paged String topic details serialiser.
 */
public final class PagedStringTopicDetailsSubSerialiser extends PagedTopicDetailsSubSerialiser<PagedStringTopicDetails> {

	/**
	 * Basic details wrapper.
	 */
	private static final PagedStringTopicDetails BASIC_DETAILS = new PagedStringTopicDetailsImpl(null, null);

	/**
	 * Constructor.
	 *
	 * @param topicPropertiesSerialiser The topic properties serialiser
	 * @param booleanSerialiser The boolean serialiser
	 */
	public PagedStringTopicDetailsSubSerialiser(
			TopicPropertiesSerialiser topicPropertiesSerialiser, BooleanSerialiser booleanSerialiser) {
		super(PagedStringTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
	}

    @Override
    protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes)
			throws IOException {
		// The cast throws ClassCastException unless these are paged string attributes; the casts
		// below likewise depend on the ordering value matching the policy's concrete type.
		final PagedStringTopicDetails.Attributes pAttributes =
				(PagedStringTopicDetails.Attributes) attributes;
		final PagedTopicDetails.Attributes.OrderingPolicy orderingPolicy =
				pAttributes.getOrderingPolicy();
		final PagedTopicDetails.Attributes.Ordering ordering = orderingPolicy.getOrdering();
		// The ordering byte must come first because readAttributes branches on it to know which
		// fields follow; UNORDERED is written as 0 and nothing more is written for it.
		EncodedDataCodec.writeByte(out, ORDERING_CONVERTER.toByte(ordering));
		if (ordering != PagedTopicDetails.Attributes.Ordering.UNORDERED) {
			final PagedTopicDetails.Attributes.OrderedOrderingPolicy orderedOrderingPolicy =
					(PagedTopicDetails.Attributes.OrderedOrderingPolicy) orderingPolicy;
			// Both DECLARED and COMPARATOR carry a duplicates byte straight after the ordering
			// byte; for example COMPARATOR with LAST gives the bytes 2 then 2, followed by the
			// comparator string.
			EncodedDataCodec.writeByte(
					out,
					DUPLICATES_CONVERTER.toByte(orderedOrderingPolicy.getDuplicatesPolicy()));
			if (ordering == PagedTopicDetails.Attributes.Ordering.DECLARED) {
				final PagedStringTopicDetails.Attributes.PagedStringOrderingPolicy policy =
						(PagedStringTopicDetails.Attributes.PagedStringOrderingPolicy) orderingPolicy;
				EncodedDataCodec.writeByte(out, ORDER_CONVERTER.toByte(policy.getOrder()));
				final PagedTopicDetails.Attributes.Rules rules = policy.getRules();
				final PagedTopicDetails.Attributes.Rules.RuleType ruleType = rules.getRuleType();
				EncodedDataCodec.writeByte(out, RULE_TYPE_CONVERTER.toByte(ruleType));
				// Only collation rules add a rules string; with rule type NONE the rule-type byte
				// 0 is the last thing written.
				if (ruleType == PagedTopicDetails.Attributes.Rules.RuleType.COLLATION) {
					EncodedDataCodec.writeString(
							out,
							((PagedTopicDetails.Attributes.Rules.CollationRules) rules).getRules());
				}
			} else if (ordering == PagedTopicDetails.Attributes.Ordering.COMPARATOR) {
				final PagedTopicDetails.Attributes.ComparatorOrderingPolicy policy =
						(PagedTopicDetails.Attributes.ComparatorOrderingPolicy) orderingPolicy;
				EncodedDataCodec.writeString(out, policy.getComparator());
			}
		}
    }

    @Override
    protected PagedStringTopicDetails.Schema readSchema(InputStream in) throws IOException {
        return PagedStringTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected PagedStringTopicDetails.Attributes readAttributes(InputStream in,
			TopicDetailsAttributes.BaseAttributes baseAttributes)
			throws IOException {
		// Fields must be read in exactly the order writeAdditionalAttributes wrote them, or every
		// later value in the stream is misread.
		final PagedTopicDetails.Attributes.Ordering ordering = ORDERING_CONVERTER.fromByte(EncodedDataCodec.readByte(
				in));
		if (ordering == PagedTopicDetails.Attributes.Ordering.UNORDERED) {
			return new PagedStringTopicDetailsImpl.Attributes(baseAttributes, PagedTopicDetails.Attributes.OrderingPolicy.UNORDERED);
		} else {
			final PagedTopicDetails.Attributes.Duplicates duplicates =
					DUPLICATES_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
			if (ordering == PagedTopicDetails.Attributes.Ordering.COMPARATOR) {
				return new PagedStringTopicDetailsImpl.Attributes(
						baseAttributes,
						new PagedComparatorOrderingPolicy(duplicates, EncodedDataCodec.readString(in)));
			} else {
				// Any ordering other than UNORDERED and COMPARATOR is decoded as DECLARED: an
				// order byte, a rule-type byte, then a rules string only when the rule type is not
				// NONE.
				final PagedTopicDetails.Attributes.Order order = ORDER_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
				final PagedTopicDetails.Attributes.Rules.RuleType ruleType =
						RULE_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
				final PagedTopicDetails.Attributes.Rules rules;
				if (ruleType == PagedTopicDetails.Attributes.Rules.RuleType.NONE) {
					// NONE reuses the shared NO_RULES value instead of building a new rules
					// object.
					rules = PagedTopicDetails.Attributes.Rules.NO_RULES;
				} else {
					rules = new PagedTopicDetails.Attributes.Rules.CollationRules(EncodedDataCodec.readString(in));
				}
				return new PagedStringTopicDetailsImpl.Attributes(
						baseAttributes,
						new PagedStringOrderingPolicyImpl(duplicates, order, rules));
			}
		}
    }

    @Override
    protected PagedStringTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected PagedStringTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        return new PagedStringTopicDetailsImpl(schema, attributes);
    }

}
