package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Base class for the properties of a topic.
 * <P>
 */
public abstract class TopicDetailsImpl implements InternalTopicDetails
	{
	/**
	 * No topic details.
	 */
	public static final InternalTopicDetails NONE = new None();
	/**
	 * Shared by all subclasses and starting at 1, so a real topic's reference is never 0, the
	 * value NONE reports.
	 */
	private static int theNextReference = 1;

	/**
	 * Left out of equals and hashCode, so two details with the same content compare equal despite
	 * different references.
	 */
	private final transient int theReference;
	private final TopicType theType;
	private final TopicDetails.Level theLevel;
	private final TopicDetails.Schema theSchema;
	private final TopicDetails.Attributes theAttributes;
	private final TopicSpecification theTopicSpecification;

	/**
	 * Creates the topic details.
	 * <P>
	 * @param type topic type
	 * @param schema basic schema of topic
	 * @param attributes basic attributes of topic
	 * @throws IllegalStateException if the attributes aren't valid
	 */
	protected TopicDetailsImpl(TopicType type, Schema schema, TopicDetails.Attributes attributes)
		throws
			IllegalStateException
		{
		// A number is used up even if the constructor then throws.
		synchronized (TopicDetailsImpl.class)
			{
			theReference = theNextReference++;
			}
		theType = type;
		// The level records what was supplied. No schema gives BASIC, schema only gives SCHEMA,
		// and schema plus attributes gives FULL. Attributes without a schema are rejected.
		if (schema == null)
			{
			theSchema = null;
			if (attributes != null)
				{
				throw new IllegalStateException("Attributes may not be supplied without schema");
				}
			theAttributes = null;
			theLevel = Level.BASIC;
			theTopicSpecification = new TopicSpecificationImpl(type);
			}
		else
			{
			theSchema = newSchema(schema);
			if (attributes == null)
				{
				theAttributes = null;
				theLevel = Level.SCHEMA;
				theTopicSpecification = new TopicSpecificationImpl(type);
				}
			else
				{
				theAttributes = newAttributes(attributes);
				theLevel = Level.FULL;
				// Properties come from the supplied attributes, so only FULL details carry
				// properties in their specification.
				theTopicSpecification = new TopicSpecificationImpl(type, attributes.getProperties());
				}
			}
		}

	@Override
	public final TopicSpecification getTopicSpecification()
		{
		return theTopicSpecification;
		}

	@Override
	public final int getReference()
		{
		return theReference;
		}

	@Override
	public final Level getLevel()
		{
		return theLevel;
		}

	@Override
	public final TopicType getType()
		{
		return theType;
		}

	@Override
	public final TopicDetails.Schema getSchema()
		{
		return theSchema;
		}

	/**
	 * @return topic-specific attributes, or {@code null} if none were supplied
	 */
	@Override
	public final TopicDetails.Attributes getAttributes()
		{
		return theAttributes;
		}

	@Override
	public final boolean equals(Object obj)
		{
		if (obj == null)
			{
			return false;
			}
		if (obj == this)
			{
			return true;
			}
		if (!getClass().equals(obj.getClass()))
			{
			return false;
			}
		TopicDetailsImpl other = (TopicDetailsImpl)obj;
		// don't compare references, just the typed attributes
		if (!theType.equals(other.theType) || !theLevel.equals(other.theLevel))
			{
			return false;
			}
		// Equal levels mean both sides have, or both lack, a schema and attributes, so checking
		// this side for null is enough.
		if (theSchema != null)
			{
			if (!theSchema.equals(other.theSchema))
				{
				return false;
				}
			}
		if (theAttributes != null)
			{
			if (!theAttributes.equals(other.theAttributes))
				{
				return false;
				}
			}
		return true;
		}

	@Override
	public final int hashCode()
		{
		// With type hash t, level hash l and schema hash s, a SCHEMA-level hash is 9 * (9t + l) +
		// s.
		final int mult = 9;
		int hash = theType.hashCode();
		hash = (mult * hash) + theLevel.hashCode();
		if (theSchema != null)
			{
			hash = (mult * hash) + theSchema.hashCode();
			}
		if (theAttributes != null)
			{
			hash = (mult * hash) + theAttributes.hashCode();
			}
		return hash;
		}

	@Override
	public final String toString()
		{
		final StringBuilder sb = new StringBuilder();
		sb.append("Type=").append(theType).append(", Level=").append(theLevel);
		if (theSchema != null)
			{
			sb.append(", Schema=[").append(theSchema).append(']');
			}
		if (theAttributes != null)
			{
			sb.append(", Attributes=[").append(theAttributes).append(']');
			}
		return sb.toString();
		}

	@Override
	public final InternalTopicDetails duplicateWithDefaults()
		{
		// The builder is preloaded from this topic's attributes, and the subclass builder supplies
		// the schema.
		return (InternalTopicDetails)newBuilder().build();
		}

	/**
	 * @return a flavour-specific {@link com.dortaria.diffusion.client.topics.details.TopicDetails.Builder}
	 */
	protected abstract Builder<?,?> newBuilder();

	/**
	 * Creates the schema used in this class.
	 * <P>
	 * @param schema basic schema object
	 * @return schema to be assigned
	 * @throws IllegalStateException if there's a problem with the schema object
	 */
	protected abstract TopicDetails.Schema newSchema(Schema schema)
		throws
			IllegalStateException;

	/**
	 * Creates the attributes used in this class.
	 * <P>
	 * @param attributes basic attributes object
	 * @return attributes to be assigned
	 * @throws IllegalStateException if there's a problem with the attributes object
	 */
	protected abstract TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes)
		throws
			IllegalStateException;

	/**
	 * Null object: reference 0, every other getter null and an empty toString. It keeps identity
	 * equality.
	 */
	@Immutable private static final class None implements InternalTopicDetails
		{
		/**
		 * No content.
		 */
		/* package */None()
			{
			}

		@Override
		public TopicSpecification getTopicSpecification()
			{
			return null;
			}

		@Override
		public int getReference()
			{
			return 0;
			}

		@Override
		public Level getLevel()
			{
			return null;
			}

		@Override
		public TopicType getType()
			{
			return null;
			}

		@Override
		public TopicDetails.Schema getSchema()
			{
			return null;
			}

		@Override
		public TopicDetails.Attributes getAttributes()
			{
			return null;
			}

		@Override
		public String toString()
			{
			return "";
			}

		@Override
		public InternalTopicDetails duplicateWithDefaults()
			{
			return this;
			}
		}
	}
