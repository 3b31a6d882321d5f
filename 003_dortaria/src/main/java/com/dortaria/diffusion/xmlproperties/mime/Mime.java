package com.dortaria.diffusion.xmlproperties.mime;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p> Java class for mime complex type. </p>
 * <p>
 * 
 * <pre>
 *    {@literal<}complexType name="mime">
 *      {@literal<}simpleContent>
 *        {@literal<}extension base="{http://www.w3.org/2001/XMLSchema}string">
 *          {@literal<}attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *          {@literal<}attribute name="extension" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *        {@literal</}extension>
 *      {@literal</}simpleContent>
 *    {@literal</}complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mime", propOrder = {
	"value"
})
public class Mime
{

	// With field access JAXB writes the element text straight into this field, so setValue is
	// never called during unmarshalling. @XmlValue allows attributes alongside it but no child
	// elements.
	@XmlValue
	protected String value;
	// JAXB does not reject a missing required attribute by itself; unless a schema is set on the
	// unmarshaller, this stays null.
	@XmlAttribute(name = "type", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String type;
	// Same as type: required is not enforced, so getExtension can return null.
	@XmlAttribute(name = "extension", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String extension;

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value)
	{
		this.type = value;
	}

	/**
	 * Gets the value of the extension property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExtension()
	{
		return extension;
	}

	/**
	 * Sets the value of the extension property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setExtension(String value)
	{
		this.extension = value;
	}

}
