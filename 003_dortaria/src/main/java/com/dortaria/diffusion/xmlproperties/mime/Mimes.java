package com.dortaria.diffusion.xmlproperties.mime;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p> Java class for mimes complex type. </p>
 * <p>
 * 
 * <pre>
 *    {@literal<}complexType name="mimes">
 *      {@literal<}complexContent>
 *        {@literal<}restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *          {@literal<}sequence>
 *            {@literal<}element ref="{}mime" maxOccurs="unbounded" minOccurs="0"/>
 *          {@literal</}sequence>
 *        {@literal</}restriction>
 *      {@literal</}complexContent>
 *    {@literal</}complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mimes", propOrder = {
	"mimes"
})
@XmlRootElement(name = "mimes")
public class Mimes
{

	// The XML element is "mime" while propOrder names the field; renaming the field means changing
	// propOrder too.
	@XmlElement(name = "mime")
	protected List<Mime> mimes;

	/**
	 * Gets the value of the mimes property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
	 * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the mimes property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMimes().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Mime }
	 * 
	 * 
	 */
	public List<Mime> getMimes()
	{
		// Created on first call, so callers never get null even when the document held no mime
		// elements. There is no setter; to replace the contents, clear this live list and add to
		// it.
		if (mimes == null)
		{
			mimes = new ArrayList<Mime>();
		}
		return this.mimes;
	}

}
