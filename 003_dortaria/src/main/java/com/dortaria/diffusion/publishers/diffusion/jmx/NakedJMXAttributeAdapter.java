/*
 * Creates the topic for an MBean attribute that has no open-type descriptor, and builds its
 * messages as the parent class does, from the value's string form. The topic reference comes from
 * the path's description only for a SimpleAttributePath; other paths get a debug log instead.
 */
package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the attribute when the descriptor is missing
 */
public class NakedJMXAttributeAdapter extends SimpleJMXAttributeAdapter {
	
	/**
	 * Class logger
	 */
	static private final Logger LOG = LoggerFactory.getLogger(NakedJMXAttributeAdapter.class);

	
	/**
	 * Constructor
	 * 
	 * @param propPath
	 */
	public NakedJMXAttributeAdapter(PropertyPath propPath) {
		super(propPath);
	}

	
	@Override
    public Topic createTopic(Topic parentTopic) throws TopicInvalidException {

    	PropertyPath propertyPath = getPropertyPath();

    	try {
    		Topic topic = parentTopic.addTopic(propertyPath.getRelativeTopicName());
    		topic.attach(this);
    		
    		if (propertyPath instanceof SimpleAttributePath) 
    			topic.setReference(propertyPath.getDescription());
    		
			else if (LOG.isDebugEnabled())
				LOG.debug("Cannot get type information for '{}'", propertyPath);

    		// Must be stored before any publish or fetch, because toMessage and the error messages
    		// call getTopic.
    		setTopic(topic);
    		return topic;
		}
    	catch (APIException ex) {
    		// Wraps any APIException from adding or attaching the topic, naming both the child and
    		// its parent.
    		throw new TopicInvalidException(String.format("Cannot create topic \"%s\" under %s", propertyPath.getRelativeTopicName(), parentTopic), ex);
		}
	}
	
	
}
