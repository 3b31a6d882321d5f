package com.dortaria.diffusion.xmlproperties.aliases;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for alias complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "alias", propOrder = {
    "source",
    "destination"
})
public class Alias
{

  // FIELD access binds these fields directly, not through the accessors. propOrder fixes the
  // element order as source, then destination.
  @XmlElement(required = true)
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String source;
  
  @XmlElement(required = true)
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String destination;

  // Name is an XML attribute rather than a child element, so it is not part of propOrder.
  @XmlAttribute(name = "name", required = true)
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String name;
  
  /**
   * Gets the value of the source property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  public String getSource()
  {
    return source;
  }

  /**
   * Sets the value of the source property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  public void setSource(String value)
  {
    this.source = value;
  }

  /**
   * Gets the value of the destination property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  public String getDestination()
  {
    return destination;
  }

  /**
   * Sets the value of the destination property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  public void setDestination(String value)
  {
    this.destination = value;
  }

  /**
   * Gets the value of the name property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the value of the name property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  public void setName(String value)
  {
    this.name = value;
  }

}
