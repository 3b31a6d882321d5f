/*
 * Publishes a JMX open array attribute of one or two dimensions with simple-type elements on a
 * topic and turns its current value into delta messages. The constructor caches the dimension
 * count and primitive flag from the path's descriptor. createTopic either declines unsupported
 * shapes by returning null or adds, describes and attaches a topic. toMessage needs that topic, so
 * it works only after createTopic has returned one.
 */
package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.logs.I18nUtils;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Vector;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up a topic for an ArrayType JMX attribute, and provides methods to
 * fetch the attribute value and convert it into a Diffusion notification
 * message.
 */
public class ArrayTypeJMXAttributeAdapter extends JMXAttributeAdapter
{

	private final ArrayType<?> type;

	private final int dimensions;

	private final boolean isPrimitive;

	/** Logger */
	private static final Logger LOG = LoggerFactory.getLogger(ArrayTypeJMXAttributeAdapter.class);

	/** Constructor. */
	public ArrayTypeJMXAttributeAdapter(PropertyPath propPath)
	{
		super(propPath);
		// The path's descriptor must be an ArrayType, or this cast throws ClassCastException.
		this.type = (ArrayType<?>) propPath.getDescriptor();
		dimensions = type.getDimension();
		isPrimitive = type.isPrimitiveArray();
	}

	/** @see com.dortaria.diffusion.publishers.diffusion.jmx.JMXAttributeAdapter#createTopic(com.dortaria.diffusion.api.topic.Topic) */
	@Override
	public Topic createTopic(Topic parentTopic) throws TopicInvalidException
	{
		// Composite or tabular element types are declined by returning null rather than by
		// throwing, so the caller gets no topic for this attribute.
		if (!(type.getElementOpenType() instanceof SimpleType))
		{
			if (LOG.isDebugEnabled())
				LOG.debug(String.format(
						"Declining to expose %s as a topic, as element type is not SimpleType",
						this.getPropertyPath()));
			return null;
		}

		OpenType<?> elementType = type.getElementOpenType();

		// Arrays of three or more dimensions are also declined, because toMessage only builds
		// records for one or two dimensions.
		if (type.getDimension() > 2)
		{
			if (LOG.isWarnEnabled())
				LOG.warn(I18nUtils.getText("JMX_CANNOT_EXPOSE_TOPIC"),this.getPropertyPath());
			return null;
		}

		Topic topic = parentTopic.addTopic(getPropertyPath().getRelativeTopicName());
		// For example, a two-dimensional array of SimpleType.INTEGER gets the reference "array of
		// java.lang.Integer with 2 dimensions"; one dimension drops the "s".
		topic.setReference(String.format("array of %s with %d dimension%s",
				elementType.getTypeName(), type.getDimension(), type.getDimension() > 1 ? "s" : ""));
		topic.attach(this);
		// toMessage reads this stored topic back through getTopic to create its delta messages.
		setTopic(topic);
		return topic;
	}

	/** @see com.dortaria.diffusion.publishers.diffusion.jmx.JMXAttributeAdapter#toMessage(java.lang.Object, java.util.List) */
	@Override
	public TopicMessage toMessage(Object value, List<String> headers) throws MessageException
	{
		try
		{
			TopicMessage result = getTopic().createDeltaMessage();
			// Headers are applied only when at least one is given; null or empty lists leave the
			// message without headers.
			if (headers != null && headers.size() > 0)
				result.setHeaders(headers);
			// A null value yields a message with headers but no records.
			if (value == null)
				return result;

			if (dimensions == 1)
			{
				Object[] array;
				// A primitive array such as int[] cannot be cast to Object[], so it is boxed
				// element by element first.
				if (isPrimitive)
					array = toArray(value);
				else
					array = ((Object[]) value);
				List<String> fields = new Vector<String>(array.length);

				// The whole array becomes one record with one field per element, so int[]{1, 2}
				// gives a single record of "1" and "2".
				for (Object obj : array)
					fields.add(obj.toString());

				result.putRecord(fields);
			}

			if (dimensions == 2)
			{
				Object[][] array;
				if (isPrimitive)
					array = toArrayArray(value);
				else
					array = ((Object[][]) value);

				// Each row becomes its own record, so {{1, 2}, {3}} gives two records of two
				// fields and one field.
				for (int i = 0; i < array.length; i++)
				{
					Object[] line = array[i];
					List<String> fields = new Vector<String>(line.length);

					for (Object obj : line)
						fields.add(obj.toString());
					result.putRecord(fields);
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			// Any failure while building the message, including a failed cast, is rethrown as a
			// MessageException naming the topic.
			throw new MessageException("Cannot get value for topic " + getTopic().getName(), ex);
		}
	}

	/** Boxes a two-dimensional primitive array into an array of object arrays. */
	private static Object[][] toArrayArray(Object arrayObject)
	{
		// Each row is boxed separately through reflection, so rows of different lengths are kept
		// as they are.
		Object[][] result = new Object[Array.getLength(arrayObject)][];
		for (int i = 0; i < result.length; i++)
			result[i] = toArray(Array.get(arrayObject, i));
		return result;
	}

	/** Boxes a primitive array into an object array. */
	private static Object[] toArray(Object arrayObject)
	{
		// Array.get wraps each primitive in its wrapper type, so an int element becomes an
		// Integer.
		Object[] result = new Object[Array.getLength(arrayObject)];
		for (int i = 0; i < result.length; i++)
			result[i] = Array.get(arrayObject, i);
		return result;
	}

}
