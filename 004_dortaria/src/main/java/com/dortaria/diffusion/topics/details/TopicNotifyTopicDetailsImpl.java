package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicNotifyTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of the details of a topic notify topic.
 * <P>
 */
@Immutable
public final class TopicNotifyTopicDetailsImpl extends TopicDetailsImpl implements TopicNotifyTopicDetails
	{
	/**
	 * Fixed schema for topic notify topics - use this object to save creating another one.
	 */
	public static final TopicNotifyTopicDetailsImpl.Schema SCHEMA = new TopicNotifyTopicDetailsImpl.Schema();

	/**
	 * Creates topic details for a topic notify topic.
	 * <P>
	 * @param schema fixed schema
	 * @param attributes optional attributes, or {@code null} if there are none
	 */
	public TopicNotifyTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
		{
		super(TopicType.TOPIC_NOTIFY, schema, attributes);
		}

	@Override
	protected TopicDetails.Schema newSchema(TopicDetails.Schema schema)
		{
		// The supplied schema is ignored, so every instance holds the same shared SCHEMA object.
		return SCHEMA;
		}

	@Override
	protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes)
		throws
			IllegalStateException
		{
		return new TopicNotifyTopicDetailsImpl.Attributes(attributes);
		}

	@Override
	public TopicNotifyTopicDetails.Builder newBuilder()
		{
		// With null attributes (BASIC or SCHEMA level) the builder starts from defaults, including
		// cachesMetadata true.
		return new TopicNotifyTopicDetailsImpl.Builder(getAttributes());
		}

	/**
	 * Schema for topic notify topics.
	 * <P>
	 * There are no user-modifiable attributes.
	 */
	@Immutable
	public static final class Schema extends TopicSchema implements TopicNotifyTopicDetails.Schema
		{
		/**
		 * Standard constructor.
		 */
		private Schema()
			{
			}
		}

	/**
	 * Attributes for topic notify topics.
	 * <P>
	 * These are generic top level attributes common to most types of topics, with the exception of cachesMetadata,
	 * which applies specifically to topic notify topics.
	 */
	@Immutable
	public static final class Attributes extends TopicDetailsAttributes
		implements
			TopicNotifyTopicDetails.Attributes
		{
		private final boolean thisCachesMetadata;

		private Attributes(TopicDetails.Attributes from)
			{
			super(from);
			// from must implement TopicNotifyTopicDetails.Attributes, otherwise this throws
			// ClassCastException. The builder passes itself, and it does.
			this.thisCachesMetadata = ((TopicNotifyTopicDetails.Attributes)from).cachesMetadata();
			}

		/**
		 * Creates attributes for a topic notify topics.
		 * <P>
		 * @param baseAttributes standard top-level attributes
		 * @param cachesMetadata {@code true} if the topic notify topic is to cache Metadata
		 */
		public Attributes(
			TopicDetailsAttributes.BaseAttributes baseAttributes,
			boolean cachesMetadata)
			{
			super(baseAttributes);
			thisCachesMetadata = cachesMetadata;
			}

		@Override
		public boolean cachesMetadata()
			{
			return thisCachesMetadata;
			}

		@Override
		public boolean equals(Object obj)
			{
			if (super.equals(obj))
				{
				// The cast relies on super.equals returning true only for objects of this class.
				final TopicNotifyTopicDetailsImpl.Attributes other = (TopicNotifyTopicDetailsImpl.Attributes)obj;
				return thisCachesMetadata == other.thisCachesMetadata;
				}
			return false;
			}

		@Override
		public int hashCode()
			{
			final int mult = 9;
			int hash = super.hashCode();
			// With base hash h, the result is 9h + 1 when caching metadata and 9h otherwise.
			hash = mult * hash + (thisCachesMetadata ? 1 : 0);
			return hash;
			}

		@Override
		protected void appendToString(StringBuilder sb)
			{
			sb.append(", Caches Metadata=").append(thisCachesMetadata);
			}
		}

	/**
	 * Builder for topic notify topics.
	 * <P>
	 * These are generic top level attributes common to most types of topics, with the exception of cachesMetadata,
	 * which applies specifically to topic notify topics.
	 */
	public static final class Builder extends TopicDetailsBuilder<TopicNotifyTopicDetails.Builder,
		TopicNotifyTopicDetails> implements TopicNotifyTopicDetails.Builder, TopicNotifyTopicDetails.Attributes
		{
		/**
		 * Defaults to true; reset() and preloading without attributes restore it.
		 */
		private boolean thisCachesMetadata = true;

		/**
		 * Default constructor.
		 */
		public Builder()
			{
			}

		/**
		 * @param attributes supplies attributes with which to preload
		 */
		/* package */Builder(TopicDetails.Attributes attributes)
			{
			super(attributes);
			// set the local copy to the defaulted version of the attributes
			thisCachesMetadata = true;
			if (attributes != null)
				{
				// attributes must implement TopicNotifyTopicDetails.Attributes or this cast
				// throws.
				thisCachesMetadata = ((TopicNotifyTopicDetails.Attributes)attributes).cachesMetadata();
				}
			}

		@Override
		public TopicNotifyTopicDetailsImpl.Builder reset()
			{
			super.reset();
			thisCachesMetadata = true;
			return this;
			}

		@Override
		public boolean cachesMetadata()
			{
			return thisCachesMetadata;
			}

		@Override
		public TopicNotifyTopicDetailsImpl.Builder cacheMetadata(boolean cache)
			{
			thisCachesMetadata = cache;
			return this;
			}

		@Override
		/* package */TopicNotifyTopicDetailsImpl.Builder thisBuilder()
			{
			return this;
			}

		@Override
		public TopicNotifyTopicDetails build()
			throws
				IllegalStateException
			{
			// The builder passes itself as attributes, and its values are copied into new
			// Attributes, so the builder can be reused. The result is always FULL level.
			return new TopicNotifyTopicDetailsImpl(TopicNotifyTopicDetailsImpl.SCHEMA, this);
			}
		}
	}
