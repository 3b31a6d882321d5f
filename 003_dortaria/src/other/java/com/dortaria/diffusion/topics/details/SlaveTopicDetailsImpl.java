/*
 * Describes a slave topic, whose only type-specific value is the name of its master topic, carried
 * in the attributes rather than the schema. The schema has no fields, so one shared SCHEMA
 * instance serves every slave topic and newSchema returns it whatever it is given. The Builder
 * keeps the master topic alongside the base settings and, in build, passes itself as the
 * attributes. Copying attributes into the immutable Attributes class requires a master topic and
 * throws IllegalStateException without one. Its equals, hashCode and toString extend the base
 * versions with that topic.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.SlaveTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link SlaveTopicDetails}.
 *
 */
@Immutable
public final class SlaveTopicDetailsImpl extends TopicDetailsImpl
	implements SlaveTopicDetails {

	/*
	 * Note that the Schema has no configurable attributes.
	 */
	public static final SlaveTopicDetailsImpl.Schema SCHEMA = new SlaveTopicDetailsImpl.Schema();

	/**
	 * Constructor.
	 *
	 * @param schema
	 * @param attributes
	 * @throws IllegalStateException
	 */
	public SlaveTopicDetailsImpl(
		TopicDetails.Schema schema,
		TopicDetails.Attributes attributes) throws IllegalStateException {

		// Fixes the topic type to SLAVE.
		super(TopicType.SLAVE, schema, attributes);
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

		// The argument is ignored: with nothing configurable, every slave topic shares the one
		// schema instance.
		return SCHEMA;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.
	 * 		TopicDetailsImpl#newAttributes(
	 * 			com.dortaria.diffusion.client.topics.details.
	 * 			TopicDetails.Attributes)
	 */
	@Override
	protected TopicDetails.Attributes newAttributes(
		TopicDetails.Attributes attributes) throws IllegalStateException {

		// The copy reads the master topic through the SlaveTopicDetails.Attributes interface, so
		// the argument must implement it, as a Builder does.
		return new SlaveTopicDetailsImpl.Attributes(attributes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails#newBuilder()
	 */
	@Override
	public SlaveTopicDetails.Builder newBuilder() {
		// Only the attributes are passed, because the schema is the shared constant and has
		// nothing to carry over.
		return new SlaveTopicDetailsImpl.Builder(getAttributes());
	}

	/**
	 * Immutable implementation of {@link SlaveTopicDetails.Schema}.
	 */
	@Immutable
	private static final class Schema
		extends TopicSchema
		implements SlaveTopicDetails.Schema {

	}

	/**
	 * Immutable implementation of {@link
	 * SlaveTopicDetails.Attributes}.
	 */
	@Immutable
	public static final class Attributes extends
		TopicDetailsAttributes implements SlaveTopicDetails.Attributes {

		/**
		 * Set once in either constructor; the copy constructor guarantees it is non-null.
		 */
		private final String theMasterTopic;

		/**
		 * Constructor.
		 *
		 * @param from
		 * @throws IllegalStateException
		 */
		private Attributes(TopicDetails.Attributes from)
				throws IllegalStateException {

			// The base copy runs first, then the master topic is read from the same source by a
			// cast; a source that does not implement SlaveTopicDetails.Attributes gives
			// ClassCastException.
			super(from);
			this.theMasterTopic =
				((SlaveTopicDetails.Attributes) from).getMasterTopic();

			// A builder whose masterTopic was never called, or that was reset, arrives here with
			// null and fails.
			if (this.theMasterTopic == null) {
				throw new IllegalStateException(
					"Master topic must be supplied for a Slave Topic");
			}
		}

		/**
		 * Constructor.
		 *
		 * @param baseAttributes
		 * @param masterTopic
		 */
		public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes, String masterTopic) {
			// Takes the prepared base attributes as given and stores the master topic without
			// copying either.
			super(baseAttributes);
			this.theMasterTopic = masterTopic;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		SlaveTopicDetails.Attributes#getMasterTopic()
		 */
		@Override
		public String getMasterTopic() {
			return this.theMasterTopic;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// The base equals has already returned false for null or for any other class, so once
			// it returns true the cast below cannot fail.
			if (super.equals(obj)) {
				SlaveTopicDetailsImpl.Attributes other = (SlaveTopicDetailsImpl.Attributes) obj;
				return this.theMasterTopic.equals(other.theMasterTopic);
			} else {
				return false;
				}
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {

			// Folds the master topic into the base hash: with a base hash of 2 and a topic hash of
			// 5 the result is 2 × 9 + 5 = 23.
			int mult = 9;
			int hash = super.hashCode();
			hash = hash * mult + this.theMasterTopic.hashCode();
			return hash;
		}

		/* (non-Javadoc)
		 * @see com.dortaria.diffusion.topics.details.
		 * 			TopicDetailsAttributes#appendToString(
		 * 				java.lang.StringBuilder)
		 */
		@Override
		protected void appendToString(StringBuilder sb) {
			// Called from the base toString, so the output reads as the base fields followed by ",
			// Master Topic=" and the topic name.
			sb.append(", Master Topic=").append(this.theMasterTopic);
		}
	}

	/**
	 * Builder.
	 */
	public static final class Builder
		extends
		TopicDetailsBuilder<SlaveTopicDetails.Builder, SlaveTopicDetails.Schema, SlaveTopicDetails.Attributes, SlaveTopicDetails>
		implements SlaveTopicDetails.Builder, SlaveTopicDetails.Attributes {

		/**
		 * Null until masterTopic is called or the builder is seeded from existing attributes.
		 */
		private String theMasterTopic;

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
			super(attributes);
			if (attributes != null) {
				// Seeding from existing details carries their master topic over, so a rebuilt copy
				// keeps pointing at the same master.
				this.theMasterTopic = ((SlaveTopicDetails.Attributes) attributes).getMasterTopic();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		SlaveTopicDetails.Builder#reset()
		 */
		@Override
		public SlaveTopicDetailsImpl.Builder reset() {
			super.reset();
			// Returns the builder to the state of the no-argument constructor, where no master
			// topic is set.
			this.theMasterTopic = null;
			return this;
		}

		/**
		 * Get master topic.
		 *
		 * @return The master topic.
		 */
		@Override
		public String getMasterTopic() {
			return this.theMasterTopic;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		SlaveTopicDetails.Builder#masterTopic(java.lang.String)
		 */
		@Override
		public SlaveTopicDetailsImpl.Builder masterTopic(String masterTopic)
			throws IllegalArgumentException {

			// Null is rejected here, so the only way to reach build without a master topic is
			// never to set one.
			if (masterTopic == null) {
				throw new IllegalArgumentException("Null masterTopic");
			}
			this.theMasterTopic = masterTopic;
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.topics.details.
		 * 		TopicDetailsBuilder#thisBuilder()
		 */
		@Override
		SlaveTopicDetailsImpl.Builder thisBuilder() {
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Builder#build()
		 */
		@Override
		public SlaveTopicDetails build() throws IllegalStateException {
			// Passes the shared schema and this builder as the attributes, and the Attributes copy
			// constructor reads the master topic from it through getMasterTopic.
			return new SlaveTopicDetailsImpl(
				SlaveTopicDetailsImpl.SCHEMA, this);
		}
	}
}
