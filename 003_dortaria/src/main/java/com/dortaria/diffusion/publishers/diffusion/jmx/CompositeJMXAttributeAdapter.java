package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import javax.management.openmbean.CompositeType;

/**
 * Sets up topics for a CompositeType JMX attribute.
 */
public abstract class CompositeJMXAttributeAdapter
{

	/**
	 * Creates a container topic holding one topic for each of the fields
	 * within the given composite type, and creates an attribute adapter for
	 * each field.
	 */
	public static void createTopics(PropertyPath propPath, Topic parentTopic)
			throws TopicInvalidException, APIException
	{
		// The container holds child-list data, and each field gets its own topic beneath it.
		Topic containerTopic = parentTopic.addTopic(propPath.getRelativeTopicName(),
				TopicDataFactory.newChildListData());
		CompositeType type = (CompositeType) propPath.getDescriptor();
		containerTopic.setReference(propPath.getDescription());

		for (String fieldName : type.keySet())
		{
			// Each field path keeps this path as its parent, so reading one field fetches the
			// whole composite value.
			PropertyPath fieldPropPath = new CompositeAttributePath(propPath, fieldName, type
					.getType(fieldName));
			JMXAttributeAdapter.createAttributeAdapter(fieldPropPath, containerTopic);
		}
	}

}
