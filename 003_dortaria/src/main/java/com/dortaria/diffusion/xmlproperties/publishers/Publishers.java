package com.dortaria.diffusion.xmlproperties.publishers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p> Java class for publishers complex type. </p>
 * <p>
 *
 * <pre>
 *    {@literal<}complexType name="publishers">
 *      {@literal<}complexContent>
 *        {@literal<}restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *          {@literal<}sequence>
 *            {@literal<}element ref="{}publisher" maxOccurs="unbounded" minOccurs="0"/>
 *          {@literal</}sequence>
 *        {@literal</}restriction>
 *      {@literal</}complexContent>
 *    {@literal</}complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "publishers", propOrder = {
	"publishers"
})
@XmlRootElement(name = "publishers")
public class Publishers
{

	// Each publisher element becomes one PublisherDefinition, kept in document order.
	@XmlElement(name = "publisher")
	protected List<PublisherDefinition> publishers;

	/**
	 * Gets the value of the publishers property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
	 * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the publishers property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getPublishers().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PublisherDefinition }
	 *
	 *
	 */
	public List<PublisherDefinition> getPublishers()
	{
		// Created on first call, so callers never get null even for a document with no publisher
		// elements. There is no setter; edit this live list instead.
		if (publishers == null)
		{
			publishers = new ArrayList<PublisherDefinition>();
		}
		return this.publishers;
	}

}
