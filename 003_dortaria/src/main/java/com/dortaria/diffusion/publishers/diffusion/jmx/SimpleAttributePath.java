package com.dortaria.diffusion.publishers.diffusion.jmx;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.OpenType;

/**
 * Path to a single attribute of an MBean.
 */
public class SimpleAttributePath implements PropertyPath {

	/**
	 * The MBean to fetch from
	 */
	final private ObjectName objectName;

	/**
	 * The attribute info
	 */
	final private MBeanAttributeInfo attrInfo;


	/**
	 * Constructor
	 * @param objectName 
	 * @param attrInfo
	 */
	public SimpleAttributePath(ObjectName objectName, MBeanAttributeInfo attrInfo) {
		this.objectName = objectName;
		this.attrInfo = attrInfo;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.publishers.diffusion.jmx.PropertyPath#fetchValue(javax.management.MBeanServer)
	 */
	@Override
	public Object fetchValue(MBeanServer mbs) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
		// Reads the attribute by name from the server on every call; nothing is cached here.
		return mbs.getAttribute(objectName, attrInfo.getName());
	}

	/**
	 * @return the objectName
	 */
	public ObjectName getObjectName() {
		return objectName;
	}


	/**
	 * @return the attrInfo
	 */
	public MBeanAttributeInfo getAttrInfo() {
		return attrInfo;
	}

	
	@Override
	public OpenType<?> getDescriptor() {
		// Reads the "openType" field of the attribute's descriptor. This is null when that field
		// is absent, which sends the attribute to the naked adapter. A field holding anything
		// other than an OpenType throws ClassCastException.
		return (OpenType<?>) attrInfo.getDescriptor().getFieldValue("openType");
	}

	
	/**
	 * @return an English description of the attribute, suitable for an exception message
	 */
	public String toString() {
		// Formats as object name, colon, attribute name, so the object name's own colon appears as
		// well.
		return String.format("%s:%s", objectName, attrInfo.getName());
	}


	/**
	 * @return the attribute name, used as the relative topic name
	 */
	public String getRelativeTopicName() {
		// The attribute name is used unchanged as the topic name under the parent.
		return attrInfo.getName();
	}

	
	/**
	 * @return an English description of the attribute, suitable for a Diffusion topic reference 
	 */
	public String getDescription() {
		return attrInfo.getDescription();
	}


}
