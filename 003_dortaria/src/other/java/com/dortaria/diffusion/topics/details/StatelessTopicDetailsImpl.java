/*
 * Describes a stateless topic, which adds nothing to the shared attributes and has a schema with
 * no fields. One SCHEMA instance is shared by all such topics: newSchema returns it whatever it is
 * passed, and the Builder uses it in build. The Builder carries only the base settings from
 * TopicDetailsBuilder and passes itself as the attributes. newBuilder seeds a Builder from an
 * existing instance's attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link StatelessTopicDetails}.
 *
 */
@Immutable
public final class StatelessTopicDetailsImpl
	extends TopicDetailsImpl
	implements StatelessTopicDetails {

	/*
	 * Note that the Schema has no configurable attributes.
	 */
	public static final StatelessTopicDetailsImpl.Schema SCHEMA =
		new StatelessTopicDetailsImpl.Schema();

	/**
	 * Constructor.
	 *
	 * @param schema
	 * @param attributes
	 */
	public StatelessTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {

		// Fixes the topic type to STATELESS.
		super(TopicType.STATELESS, schema, attributes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.
	 * 		TopicDetailsImpl#newSchema(
	 * 			com.dortaria.diffusion.client.topics.details.
	 * 				TopicDetails.Schema)
	 */
	@Override
	protected TopicDetails.Schema newSchema(TopicDetails.Schema schema)
		throws IllegalStateException {

		// Ignores the argument, because a schema with no configurable state needs only one
		// instance.
		return SCHEMA;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.
	 * 		TopicDetailsImpl#newAttributes(
	 * 			com.dortaria.diffusion.client.topics.details.
	 * 				TopicDetails.Attributes)
	 */
	@Override
	protected TopicDetails.Attributes newAttributes(
		TopicDetails.Attributes attributes) throws IllegalStateException {

		// Copies through the private constructor into a base snapshot; no cast is made, so any
		// attributes implementation is accepted.
		return new StatelessTopicDetailsImpl.Attributes(attributes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails#newBuilder()
	 */
	@Override
	public StatelessTopicDetails.Builder newBuilder() {
		// Only the attributes are carried over, since the schema is the shared constant.
		return new StatelessTopicDetailsImpl.Builder(getAttributes());
	}

	/**
	 * Immutable implementation of {@link StatelessTopicDetails.Schema}.
	 */
	@Immutable
	private static final class Schema
		extends TopicSchema
		implements StatelessTopicDetails.Schema {

	}

	/**
	 * Immutable implementation of {@link
	 * StatelessTopicDetails.Attributes}.
	 */
	@Immutable
	public static final class Attributes extends
		TopicDetailsAttributes implements StatelessTopicDetails.Attributes {

		/**
		 * Constructor.
		 *
		 * @param from
		 */
		private Attributes(TopicDetails.Attributes from) {
			super(from);
		}

		/**
		 * Constructor.
		 *
		 * @param baseAttributes
		 */
		public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
			super(baseAttributes);
		}
	}

	/**
	 * Builder.
	 */
	public static final class Builder
		extends
		TopicDetailsBuilder<StatelessTopicDetails.Builder, StatelessTopicDetails.Schema, StatelessTopicDetails.Attributes, StatelessTopicDetails>
		implements StatelessTopicDetails.Builder, StatelessTopicDetails.Attributes {

		/**
		 * Constructor.
		 */
		public Builder() {
		}

		/**
		 * Constructor.
		 *
		 * @param attributes
		 */
		Builder(TopicDetails.Attributes attributes) {
			// A null argument gives the base defaults: an empty reference, auto-subscribe on,
			// tidy-on-unsubscribe off and no properties.
			super(attributes);
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.topics.details.
		 * 		TopicDetailsBuilder#thisBuilder()
		 */
		@Override
		StatelessTopicDetailsImpl.Builder thisBuilder() {
			// Lets the chained setters inherited from TopicDetailsBuilder return this concrete
			// builder type.
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Builder#build()
		 */
		@Override
		public StatelessTopicDetails build()
				throws IllegalStateException {
			// The builder, read through the Attributes interface it implements, supplies the
			// attribute values.
			return new StatelessTopicDetailsImpl(SCHEMA, this);
		}
	}
}
