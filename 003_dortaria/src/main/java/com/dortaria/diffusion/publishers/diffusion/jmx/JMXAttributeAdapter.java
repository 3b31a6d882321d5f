package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.publishers.diffusion.DiffusionPubCommon;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

/**
 * Watches for changes to the attributes of MBeans.
 */
public abstract class JMXAttributeAdapter {
	
	/**
	 * Private sentinel that no fetched value can be identical to, so a fetched null is cached as a
	 * real value and is not fetched again.
	 */
	static private final Object UNINITIALISED = new Object();
	
	/**
	 *	The attribute being watched
	 */
	final private PropertyPath thePropertyPath;

	/**
	 *	The last fetched value of the attribute
	 */
	private Object currentValue = UNINITIALISED;
	
	/**
	 * The topic to publish for this attribute
	 */
	private Topic theTopic;

	/**
	 * Constructor
	 * 
	 * @param propertyPath 
	 *	is the path used to fetch the attribute values
	 */
	public JMXAttributeAdapter(PropertyPath propertyPath) {
		thePropertyPath = propertyPath;
	}

	protected final PropertyPath getPropertyPath() {
		return thePropertyPath;
	}

	protected final Topic getTopic() {
		return theTopic;
	}

	protected final void setTopic(Topic topic) {
		theTopic = topic;
	}
	
	/**
	 * Fetches the value of the attribute.  If the value has changed from the last one received 
	 * creates an update message and publishes the update.
	 * 
	 * @param mbs
	 * 	is the MBean server from where to fetch the MBean
	 * @throws AttributeNotFoundException
	 * @throws InstanceNotFoundException
	 * @throws MBeanException
	 * @throws ReflectionException
	 * @throws APIException
	 */
	public void updateSubscribers(MBeanServer mbs) 
			throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException, APIException {

		// The fetch runs outside the lock; only the compare and the store are synchronized, so a
		// slow MBean server call does not hold the lock.
		Object newValue = thePropertyPath.fetchValue(mbs); 
		
		// Check whether the value has changed
		synchronized (this) {
			// An unchanged value returns without publishing; only a value that differs from the
			// cached one is stored and published.
			if (DiffusionPubCommon.equals(newValue, currentValue))
				return;
			currentValue = newValue;
		}

		// Built from the local newValue rather than currentValue, so a concurrent update that
		// replaces currentValue cannot change this message.
		TopicMessage message = toMessage(newValue, null);

		// If there is a change compress the publish and send it
		message.setEncoding(Encoding.COMPRESS);

		// Requires createTopic to have set the topic first; before that theTopic is null.
		theTopic.publishMessage(message);

	}
	
	
	/**
	 * Fetches the current value of the attribute and constructs a topic message with it  
	 * 
	 * @param mbs is the MBean server from where to fetch the MBean attribute
	 * @param headers are the headers to put into the generated message 
	 * @return the constructed topic message
	 * @throws MessageException
	 */
	public final TopicMessage handleFetch(MBeanServer mbs, List<String> headers) throws MessageException {
		try {
			return toMessage(thePropertyPath.fetchValue(mbs), headers);
		}
		catch (Exception ex) {
			// Every failure, including runtime exceptions from the fetch or conversion, is wrapped
			// with the topic name.
			throw new MessageException("Cannot fetch value for topic " + theTopic.getName(), ex);
		}
	}
	
	
	/**
	 * Returns the cached value of the attribute, fetching it first if it has not been fetched before.
	 * 
	 * @param mbs is the MBean server from where to fetch the MBean attribute
	 * @return a topic message holding the value of the attribute
	 * @throws MessageException
	 */
	public final TopicMessage getCurrentValue(MBeanServer mbs) throws MessageException {
		try {
			Object result; 
			synchronized(this) {
				// Fetches only on the first call and caches the result; later calls return the
				// cached value until updateSubscribers stores a new one.
				if (UNINITIALISED == currentValue)
					currentValue = thePropertyPath.fetchValue(mbs);   
				result = currentValue;
			}
			// Conversion happens outside the lock, on the value read while holding it.
			return toMessage(result, null);
		}
		catch (Exception ex) {
			throw new MessageException("Cannot get current value for topic " + theTopic.getName(), ex);
		}
	}
	
	
	/**
	 * Creates an appropriate topic for the attribute
	 * 
	 * @param parentTopic is the parent topic into which to create the new topic
	 * @return the new topic
	 * @throws TopicInvalidException
	 */
	public abstract Topic createTopic(Topic parentTopic) throws TopicInvalidException;

	
	
	/**
	 * Converts the value to the appropriate topic message
	 * 
	 * @param value is the value to convert
	 * @param headers are the headers to put into the message
	 * @return the fresh topic message
	 * @throws MessageException 
	 */
	protected abstract TopicMessage toMessage(Object value, List<String> headers) throws MessageException;
	
	
	/**
	 * Picks the adapter from the attribute's open type: a null descriptor gets the naked adapter,
	 * and composites go to a static helper. Each adapter registers itself by attaching to its
	 * topic, so the returned topic is not kept. Any other open type throws APIException.
	 */
	static public void createAttributeAdapter(PropertyPath propPath, Topic parentTopic) throws APIException {
		OpenType<?> openType = propPath.getDescriptor();
		
		if (openType == null)
			new NakedJMXAttributeAdapter(propPath).createTopic(parentTopic);
		
		else if (openType instanceof SimpleType<?>)
			new SimpleJMXAttributeAdapter(propPath).createTopic(parentTopic);
		
		else if (openType instanceof CompositeType) 
			CompositeJMXAttributeAdapter.createTopics(propPath, parentTopic);
		
		else if (openType instanceof ArrayType) 
			new ArrayTypeJMXAttributeAdapter(propPath).createTopic(parentTopic);
		
		else if (openType instanceof TabularType) 
			new TabularTypeJMXAttributeAdapter(propPath).createTopic(parentTopic);
		
		else 
			throw new APIException(String.format("Unexpected/unhandled openType information: %s = %s", propPath, openType));
	}
	
}
