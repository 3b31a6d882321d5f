package com.dortaria.diffusion.topics.details;

import net.jcip.annotations.Immutable;

/**
 * Common code for topic schemas that handle Metadata objects.
 * <P>
 */
@Immutable
public abstract class TopicSchemaWithMetadata extends TopicSchema
	{
	/**
	 * equals, hashCode and toString all dereference this, so the metadata must not be null.
	 */
	private final Object theMetadata;

	/**
	 * @param metadata Metadata object to attach to topic
	 */
	public TopicSchemaWithMetadata(Object metadata)
		{
		theMetadata = metadata;
		}

	/**
	 * @return Metadata object
	 */
	public final Object getMetadataObject()
		{
		return theMetadata;
		}

	@Override
	public final boolean equals(Object obj)
		{
		if (super.equals(obj))
			{
			// The cast relies on super.equals matching only objects of the same class.
			TopicSchemaWithMetadata other = (TopicSchemaWithMetadata)obj;
			return theMetadata.equals(other.theMetadata);
			}
		return false;
		}

	@Override
	public final int hashCode()
		{
		final int mult = 31;
		int hash = super.hashCode();
		hash = mult * hash + theMetadata.hashCode();
		return hash;
		}

	@Override
	public final String toString()
		{
		final StringBuilder sb = new StringBuilder();
		// Only the metadata is shown; the inherited schema text is not included.
		sb.append("Metadata=[").append(theMetadata.toString()).append(']');
		return sb.toString();
		}
	}
