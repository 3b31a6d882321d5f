/*
 * Shared base for paged topic details sub-serialisers that fixes the byte codes of the paged
 * attribute enums. Each nested converter hands EnumConverter a switch that maps every listed enum
 * constant to one byte. The four static instances are shared by subclasses such as the paged
 * string serialiser, which writes and reads these bytes. Mapping a constant that a switch does not
 * list throws IllegalArgumentException.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;

/**
 * Paged topic details sub-serialiser.
 */
abstract class PagedTopicDetailsSubSerialiser<T extends PagedTopicDetails>
		extends AbstractTopicDetailsSubSerialiser<T> {

	static final DuplicatesConverter DUPLICATES_CONVERTER = new DuplicatesConverter();

	static final OrderConverter ORDER_CONVERTER = new OrderConverter();

	static final OrderingConverter ORDERING_CONVERTER = new OrderingConverter();

	static final RuleTypeConverter RULE_TYPE_CONVERTER = new RuleTypeConverter();

	/**
	 * Constructor.
	 *
	 * @param details The details type
	 * @param topicPropertiesSerialiser The topic properties serialiser
	 * @param booleanSerialiser The boolean serialiser
	 */
	PagedTopicDetailsSubSerialiser(Class<T> details, TopicPropertiesSerialiser topicPropertiesSerialiser,
			BooleanSerialiser booleanSerialiser) {
		super(details, topicPropertiesSerialiser, booleanSerialiser);
	}

	static final class DuplicatesConverter extends EnumConverter<PagedTopicDetails.Attributes.Duplicates> {

		DuplicatesConverter() {
			super(PagedTopicDetails.Attributes.Duplicates.class,
					new EnumConverter.ByteValues<PagedTopicDetails.Attributes.Duplicates>() {
				@Override
				public byte value(PagedTopicDetails.Attributes.Duplicates e) {
					// Duplicates codes start at 1 (FIRST 1, LAST 2, NOT_ALLOWED 3), whereas the
					// other converters here start at 0; these are the exact bytes the paged
					// serialisers write, so changing one changes the encoding.
					switch (e) {
						case FIRST:
							return 1;
						case LAST:
							return 2;
						case NOT_ALLOWED:
							return 3;
						default:
							throw new IllegalArgumentException();
					}
				}
			});
		}
	}

	static final class OrderConverter extends EnumConverter<PagedTopicDetails.Attributes.Order> {

		OrderConverter() {
			super(PagedTopicDetails.Attributes.Order.class,
					new EnumConverter.ByteValues<PagedTopicDetails.Attributes.Order>() {
				@Override
				public byte value(PagedTopicDetails.Attributes.Order e) {
					// Order codes are ASCENDING 0 and DESCENDING 1.
					switch (e) {
						case ASCENDING:
							return 0;
						case DESCENDING:
							return 1;
						default:
							throw new IllegalArgumentException();
					}
				}
			});
		}
	}

	static final class OrderingConverter extends EnumConverter<PagedTopicDetails.Attributes.Ordering> {

		OrderingConverter() {
			super(PagedTopicDetails.Attributes.Ordering.class,
					new EnumConverter.ByteValues<PagedTopicDetails.Attributes.Ordering>() {
				@Override
				public byte value(PagedTopicDetails.Attributes.Ordering e) {
					// This byte decides what the paged string serialiser writes next: 0 for
					// UNORDERED is followed by nothing, while 1 for DECLARED and 2 for COMPARATOR
					// are each followed by a duplicates byte.
					switch (e) {
						case UNORDERED:
							return 0;
						case DECLARED:
							return 1;
						case COMPARATOR:
							return 2;
						default:
							throw new IllegalArgumentException();
					}
				}
			});
		}
	}

	static final class RuleTypeConverter extends EnumConverter<PagedTopicDetails.Attributes.Rules.RuleType> {

		RuleTypeConverter() {
			super(PagedTopicDetails.Attributes.Rules.RuleType.class,
					new EnumConverter.ByteValues<PagedTopicDetails.Attributes.Rules.RuleType>() {
				@Override
				public byte value(PagedTopicDetails.Attributes.Rules.RuleType e) {
					// In the paged string encoding, a rule-type byte of 1 (COLLATION) is followed
					// by a rules string and 0 (NONE) is not.
					switch (e) {
						case NONE:
							return 0;
						case COLLATION:
							return 1;
						default:
							throw new IllegalArgumentException();
					}
				}
			});
		}
	}
}
