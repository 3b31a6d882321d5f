package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import java.util.List;

/**
 * Handles the updating of a simple attribute of a JMX MBean.
 * In this context, "simple" means "not a composite".  
 * <strong>Warning</strong>: Only publishes current values of attributes at the moment.
 */
public class SimpleJMXAttributeAdapter extends JMXAttributeAdapter {
	
	/**
	 * A (substantial) fudge in lieu of a better method of sizing a message 
	 */
	final static int FUDGE = 40;

	
	/**
	 * Constructor
	 * 
	 * @param fetcher
	 */
	public SimpleJMXAttributeAdapter(PropertyPath fetcher) {
		super(fetcher);
	}


	@Override
	public Topic createTopic(Topic attrTopic) throws TopicInvalidException {
		PropertyPath propertyPath = getPropertyPath();
		
		try {
			Topic topic = attrTopic.addTopic(propertyPath.getRelativeTopicName());
			topic.setReference(propertyPath.getDescription());
			topic.attach(this);
			setTopic(topic);
			return topic;
		}
		catch (APIException ex) {
			throw new TopicInvalidException(String.format("Cannot create topic \"%s\" under %s", propertyPath.getRelativeTopicName(), attrTopic), ex);
		}
	}


	
	@Override
	public TopicMessage toMessage(Object value, List<String> headers) throws MessageException {
		try {
			// A null value becomes the text "null", the same payload as a String value "null".
			String payload = value == null ? "null" : value.toString();

			// Capacity hint is the payload's character count plus FUDGE; for payload "12345" it is
			// 5 + 40 = 45.
			TopicMessage message = getTopic().createDeltaMessage(payload.length() + FUDGE);

			// An empty header list is treated the same as null: no headers are set.
			if (headers != null && headers.size() > 0)
				message.setHeaders(headers);
			
			message.putRecord(payload);
			return message;
		}
		catch (Exception ex) {
			throw new MessageException("Cannot get value for topic " + getTopic().getName(), ex);
		}
	}

}
