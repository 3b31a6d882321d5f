/*
 * Presents a topic specification as topic details at the basic level. The type, properties and
 * text form all come from the held specification, while the schema is an empty object and the
 * reference is an empty string.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link TopicDetails} that can be deduced from a {@link TopicSpecification}.
 *
 */
@Immutable
final class SimpleTopicDetails implements TopicDetails
{
	private final TopicSpecification specification;


	SimpleTopicDetails(TopicSpecification specification)
	{
		this.specification = specification;
	}

	@Override
	public Level getLevel()
	{
		return Level.BASIC;
	}

	@Override
	public TopicType getType()
	{
		return specification.getType();
	}

	@Override
	public Schema getSchema()
	{
		return new TopicDetails.Schema()
		{

		};
	}

	@Override
	public Attributes getAttributes()
	{
		// A fresh attributes view is made on each call, and it reads the specification's
		// properties when asked rather than when it is made.
		return new AttributesImpl();
	}

	private class AttributesImpl implements TopicDetails.Attributes
	{

		@Override
		public String getReference()
		{
			return "";
		}

		@Override
		public boolean tidiesOnUnsubscribe()
		{
			// parseBoolean gives false when the property is absent, or when it is anything other
			// than "true" in any letter case.
			return Boolean.parseBoolean(specification.getProperties().get("TIDY_ON_UNSUBSCRIBE"));
		}

		@Override
		public Map<String, String> getProperties()
		{
			return specification.getProperties();
		}
	}

	@Override
	public String toString()
	{
		return specification.toString();
	}
}
