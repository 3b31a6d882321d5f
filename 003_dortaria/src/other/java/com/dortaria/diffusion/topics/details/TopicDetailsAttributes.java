package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base Immutable implementation of {@link TopicDetails.Attributes}.
 *
 */
@Immutable
public abstract class TopicDetailsAttributes
	implements TopicDetails.Attributes {

	/**
	 * Immutable implementation of the basic attributes for a {@link TopicDetails}.
	 * <p>
	 * Primarily for use internally by a sub-class of {@link TopicDetailsAttributes}.
	 *
	 */
	@Immutable
	public static class BaseAttributes {

		private final boolean thisAutoSubscribes;
		private final boolean thisTidiesOnUnsubscribe;
		/**
		 * equals and hashCode call methods on the reference and properties, so both must be
		 * non-null when constructed.
		 */
		private final String theReference;
		private final TopicProperties theProperties;

		/**
		 * Constructor.
		 *
		 * @param autoSubscribes
		 * @param tidiesOnUnsubscribe
		 * @param reference
		 * @param properties
		 */
		public BaseAttributes(
				final boolean autoSubscribes,
				final boolean tidiesOnUnsubscribe,
				final String reference,
				final TopicProperties properties) {

			this.thisAutoSubscribes = autoSubscribes;
			this.thisTidiesOnUnsubscribe = tidiesOnUnsubscribe;
			this.theReference = reference;
			this.theProperties = properties;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Attributes#autoSubscribes()
		 */
		public boolean autoSubscribes() {
			return this.thisAutoSubscribes;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Attributes#tidiesOnUnsubscribe()
		 */
		public boolean tidiesOnUnsubscribe() {
			return this.thisTidiesOnUnsubscribe;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Attributes#getReference()
		 */
		public String getReference() {
			return this.theReference;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Attributes#getProperties()
		 */
		public TopicProperties getProperties() {

			return this.theProperties;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			// Exact class comparison keeps equality symmetric: a subclass instance never equals a
			// plain BaseAttributes.
			if (getClass() != obj.getClass()) {
				return false;
			} else {
				BaseAttributes other = (BaseAttributes) obj;

				return
					this.thisAutoSubscribes == other.thisAutoSubscribes &&
					this.thisTidiesOnUnsubscribe == other.thisTidiesOnUnsubscribe &&
					this.theReference.equals(other.theReference) &&
					this.theProperties.equals(other.theProperties);
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {

			// Order-sensitive hash over all four fields. For example, autoSubscribes true and
			// tidies false give 31 * 1 + 1 = 32, then 31 * 32 + 0 = 992, before the reference and
			// properties hashes are folded in.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ (this.thisAutoSubscribes ? 1 : 0);
			result = prime * result
					+ (this.thisTidiesOnUnsubscribe ? 1 : 0);
			result = prime * result + this.theReference.hashCode();
			result = prime * result + this.theProperties.hashCode();
			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Produces "AutoSubscribe=true, TidyOnUnsubscribe=false, Reference=r,
			// Properties=[...]". Subclasses append after this through appendToString.
			sb.append("AutoSubscribe=").append(this.thisAutoSubscribes)
					.append(", TidyOnUnsubscribe=").append(
						this.thisTidiesOnUnsubscribe)
					.append(", Reference=").append(
						this.theReference)
					.append(", Properties=[").append(
						this.theProperties).append("]");
			return sb.toString();
		}
	}

	private final BaseAttributes theBaseAttributes;

	/**
	 * Constructor.
	 *
	 * @param from
	 * 		Attributes to clone. Will not be null.
	 */
	TopicDetailsAttributes(TopicDetails.Attributes from) {

		// from must be non-null. Its properties map is rebuilt into a new TopicProperties through
		// the builder rather than kept as a map.
		this.theBaseAttributes = new BaseAttributes(from.autoSubscribes(), from.tidiesOnUnsubscribe(),
				from.getReference(),
				new TopicProperties.Builder(from.getProperties()).build());
	}

	/**
	 * Constructor.
	 *
	 * @param baseAttributes
	 * 		BaseAttributes to use. Will not be null.
	 */
	protected TopicDetailsAttributes(BaseAttributes baseAttributes) {

		// Stored as given, with no copy, so the instance is shared with the caller.
		this.theBaseAttributes = baseAttributes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#autoSubscribes()
	 */
	@Override
	public final boolean autoSubscribes() {
		return this.theBaseAttributes.autoSubscribes();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#getReference()
	 */
	@Override
	public final String getReference() {
		return this.theBaseAttributes.getReference();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#tidiesOnUnsubscribe()
	 */
	@Override
	public final boolean tidiesOnUnsubscribe() {
		return this.theBaseAttributes.tidiesOnUnsubscribe();
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails.Attributes#getProperties()
	 */
	@Override
	public final Map<String, String> getProperties() {
		// Converts on every call; getTopicProperties returns the stored TopicProperties itself.
		return this.theBaseAttributes.getProperties().asImmutableStringMap();
	}

	/**
	 * Get Properties as TopicProperties.
	 *
	 * @return Properties. Will not be null.
	 */
	public final TopicProperties getTopicProperties() {
		return this.theBaseAttributes.getProperties();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so two different subclasses with equal base attributes are never
		// equal.
		if (getClass() != obj.getClass()) {
			return false;
		} else {
			TopicDetailsAttributes other = (TopicDetailsAttributes) obj;
			return this.theBaseAttributes.equals(other.theBaseAttributes);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.theBaseAttributes.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// toString is final, so subclasses can only add to the base text through appendToString.
		StringBuilder sb = new StringBuilder(this.theBaseAttributes.toString());
		appendToString(sb);
		return sb.toString();
	}

	/**
	 * Append to the {@link #toString()} representation.
	 * <p>Default implementation does nothing.
	 * <p>This method is called from methods in {@link TopicDetailsAttributes},
	 * and should not be invoked directly.
	 *
	 * @param sb StringBuilder to append to. Will not be null.
	 */
	protected void appendToString(StringBuilder sb) {
		// Do nothing by default.
	}
}
