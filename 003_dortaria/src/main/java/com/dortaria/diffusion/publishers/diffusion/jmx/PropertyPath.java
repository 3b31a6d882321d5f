package com.dortaria.diffusion.publishers.diffusion.jmx;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;
import javax.management.openmbean.OpenType;

/**
 * Abstraction of fetching the JMX properties.  
 */
public interface PropertyPath {

	/**
	 * Fetches the current property value
	 * 
	 * @param mbs
	 * 	is the MBean server to fetch from
	 * @return the fetched value
	 * @throws AttributeNotFoundException
	 * @throws InstanceNotFoundException
	 * @throws MBeanException
	 * @throws ReflectionException
	 */
	Object fetchValue(MBeanServer mbs) 
			throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException;

	
	/**
	 * @return the descriptor for the open type of the property, if known
	 */
	OpenType<?> getDescriptor();
	
 	
	/**
	 * @return an English description of the path, suitable for logging and exception logging
	 */
	String toString();
	
	
	/**
	 * @return the name of the topic for the property, relative to its parent topic 
	 */
	String getRelativeTopicName();

 	

	/**
	 * @return an English description of the attribute, suitable for a Diffusion topic reference 
	 */
	String getDescription();


}
