/*
 * Addresses one named field inside a composite-data value reached through a parent path, which may
 * itself be another composite field, so nested fields can be fetched and named as topics.
 * fetchValue asks the parent path for its current value and takes the field from it. The topic
 * name is the field name encoded by DiffusionPubCommon.urlEncode, and toString chains the names
 * with dots.
 */
package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.publishers.diffusion.DiffusionPubCommon;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenType;

public class CompositeAttributePath implements PropertyPath
{
	protected final PropertyPath parentPath;

	protected final String fieldName;

	protected final OpenType<?> descriptor;

	/**
	 * Constructor.
	 */
	public CompositeAttributePath(PropertyPath parentPath, String fieldName, OpenType<?> descriptor)
	{
		this.parentPath = parentPath;
		this.fieldName = fieldName;
		this.descriptor = descriptor;
	}

	/**
	 * Gets the attribute name of the field within the parent path.
	 */
	public String getFieldName()
	{
		return fieldName;
	}

	/** @see com.dortaria.diffusion.publishers.diffusion.jmx.PropertyPath#fetchValue(javax.management.MBeanServer) */
	@Override
	public Object fetchValue(MBeanServer mbs) throws AttributeNotFoundException,
			InstanceNotFoundException, MBeanException, ReflectionException
	{
		// The parent's value must be CompositeData or this cast fails; a null parent value gives
		// null instead of an exception.
		CompositeData compData = (CompositeData) parentPath.fetchValue(mbs);
		return compData == null ? null : compData.get(fieldName);
	}

	/** @see com.dortaria.diffusion.publishers.diffusion.jmx.PropertyPath#getDescriptor() */
	@Override
	public OpenType<?> getDescriptor()
	{
		return descriptor;
	}

	/** @see com.dortaria.diffusion.publishers.diffusion.jmx.PropertyPath#getRelativeTopicName() */
	@Override
	public String getRelativeTopicName()
	{
		// The second argument lists the characters to be encoded: the regular-expression
		// metacharacters plus comma, quote and slash.
		return DiffusionPubCommon.urlEncode(fieldName, "[\\^$.|?*+(){},!'/");
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString()
	{
		// For example, parent path "Memory" and field "used" give "Memory.used", and deeper
		// nesting keeps adding ".field".
		return String.format("%s.%s", parentPath.toString(), fieldName);
	}

	/** @see com.dortaria.diffusion.publishers.diffusion.jmx.PropertyPath#getDescription() */
	@Override
	public String getDescription()
	{
		// With no description, a nested composite field gets a null reference on its container
		// topic in CompositeJMXAttributeAdapter.createTopics.
		return null;
	}
}
