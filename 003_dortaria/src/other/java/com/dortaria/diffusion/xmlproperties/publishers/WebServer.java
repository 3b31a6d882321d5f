package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 *
 * <p> Java class for web-server complex type. </p>
 *
 *
 * <pre>
 *    {@literal<}complexType name="web-server">
 *      {@literal<}complexContent>
 *        {@literal<}restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *          {@literal<}sequence>
 *            {@literal<}element name="virtual-host" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *            {@literal<}element name="alias-file" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *          {@literal</}sequence>
 *        {@literal</}restriction>
 *      {@literal</}complexContent>
 *    {@literal</}complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "web-server", propOrder = {
	"virtualHost",
	"aliasFile"
})
public class WebServer
{

	// Optional; null when the document has no virtual-host element.
	@XmlElement(name = "virtual-host")
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String virtualHost;
	// Required, but JAXB does not reject its absence without schema validation, so getAliasFile
	// can still return null.
	@XmlElement(name = "alias-file", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String aliasFile;

	/**
	 * Gets the value of the virtualHost property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getVirtualHost()
	{
		// Null when the virtual-host element was left out.
		return virtualHost;
	}

	/**
	 * Sets the value of the virtualHost property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setVirtualHost(String value)
	{
		this.virtualHost = value;
	}

	/**
	 * Gets the value of the aliasFile property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getAliasFile()
	{
		return aliasFile;
	}

	/**
	 * Sets the value of the aliasFile property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setAliasFile(String value)
	{
		this.aliasFile = value;
	}

}
