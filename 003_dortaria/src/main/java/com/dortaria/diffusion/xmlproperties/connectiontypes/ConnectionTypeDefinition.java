package com.dortaria.diffusion.xmlproperties.connectiontypes;

import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * Connection type definition.
 * 
 * <p>
 * Java class for connection-type complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-type", propOrder = {
    "displayName",
    "uid",
    "byteSignature",
    "headerValue"
})
public class ConnectionTypeDefinition
{

  @XmlElement(name = "display-name", required = true)
  protected String displayName;
  
  // Declared type String because PositiveNonZeroIntXmlAdapter converts between the element text
  // and the Integer field.
  @XmlElement(required = true, type = String.class)
  @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
  protected Integer uid;
  
  // Byte holds only -128 to 127. Null means the element was absent.
  @XmlElement(name = "byte-signature")
  protected Byte byteSignature;
  
  @XmlElement(name = "header-value")
  protected String headerValue;
  
  // Each flag is null when its attribute is absent. The is* getters map null to false, so an
  // absent attribute and "false" read the same.
  @XmlAttribute(name = "plugin")
  protected Boolean plugin;
  
  @XmlAttribute(name = "browser")
  protected Boolean browser;
  
  @XmlAttribute(name = "mobile")
  protected Boolean mobile;
  
  @XmlAttribute(name = "socket")
  protected Boolean socket;
  
  @XmlAttribute(name = "udp")
  protected Boolean udp;
  
  @XmlAttribute(name = "http")
  protected Boolean http;
  
  @XmlAttribute(name = "comet")
  protected Boolean comet;
  
  @XmlAttribute(name = "websocket")
  protected Boolean websocket;
  
  @XmlAttribute(name = "event")
  protected Boolean event;
  
  @XmlAttribute(name = "publisher")
  protected Boolean publisher;
  
  @XmlAttribute(name = "client")
  protected Boolean client;

  /**
   * Gets the value of the displayName property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Sets the value of the displayName property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  public void setDisplayName(String value)
  {
    this.displayName = value;
  }

  /**
   * Gets the value of the uid property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  public Integer getUid()
  {
    return uid;
  }

  /**
   * Sets the value of the uid property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  public void setUid(Integer value)
  {
    this.uid = value;
  }

  /**
   * Gets the value of the byteSignature property.
   *
   * @return
   *     possible object is
   *     {@link Byte }
   *
   */
  public Byte getByteSignature()
  {
    return byteSignature;
  }

  /**
   * Sets the value of the byteSignature property.
   *
   * @param value
   *     allowed object is
   *     {@link Byte }
   *
   */
  public void setByteSignature(Byte value)
  {
    this.byteSignature = value;
  }

  /**
   * Gets the value of the headerValue property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  public String getHeaderValue()
  {
    return headerValue;
  }

  /**
   * Sets the value of the headerValue property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  public void setHeaderValue(String value)
  {
    this.headerValue = value;
  }

  /**
   * Gets the value of the plugin property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isPlugin()
  {
    // An unset flag reads as false; passing null to the setter returns it to the unset state. The
    // same rule holds for every flag below.
    if (plugin == null)
    {
      return false;
    }
    else
    {
      return plugin;
    }
  }

  /**
   * Sets the value of the plugin property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setPlugin(Boolean value)
  {
    this.plugin = value;
  }

  /**
   * Gets the value of the browser property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isBrowser()
  {
    if (browser == null)
    {
      return false;
    }
    else
    {
      return browser;
    }
  }

  /**
   * Sets the value of the browser property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setBrowser(Boolean value)
  {
    this.browser = value;
  }

  /**
   * Gets the value of the mobile property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isMobile()
  {
    if (mobile == null)
    {
      return false;
    }
    else
    {
      return mobile;
    }
  }

  /**
   * Sets the value of the mobile property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setMobile(Boolean value)
  {
    this.mobile = value;
  }

  /**
   * Gets the value of the socket property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isSocket()
  {
    if (socket == null)
    {
      return false;
    }
    else
    {
      return socket;
    }
  }

  /**
   * Sets the value of the socket property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setSocket(Boolean value)
  {
    this.socket = value;
  }

  /**
   * Gets the value of the udp property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isUdp()
  {
    if (udp == null)
    {
      return false;
    }
    else
    {
      return udp;
    }
  }

  /**
   * Sets the value of the udp property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setUdp(Boolean value)
  {
    this.udp = value;
  }

  /**
   * Gets the value of the http property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isHttp()
  {
    if (http == null)
    {
      return false;
    }
    else
    {
      return http;
    }
  }

  /**
   * Sets the value of the http property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setHttp(Boolean value)
  {
    this.http = value;
  }

  /**
   * Gets the value of the comet property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isComet()
  {
    if (comet == null)
    {
      return false;
    }
    else
    {
      return comet;
    }
  }

  /**
   * Sets the value of the comet property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setComet(Boolean value)
  {
    this.comet = value;
  }

  /**
   * Gets the value of the websocket property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isWebsocket()
  {
    if (websocket == null)
    {
      return false;
    }
    else
    {
      return websocket;
    }
  }

  /**
   * Sets the value of the websocket property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setWebsocket(Boolean value)
  {
    this.websocket = value;
  }

  /**
   * Gets the value of the event property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isEvent()
  {
    if (event == null)
    {
      return false;
    }
    else
    {
      return event;
    }
  }

  /**
   * Sets the value of the event property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setEvent(Boolean value)
  {
    this.event = value;
  }

  /**
   * Gets the value of the publisher property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isPublisher()
  {
    if (publisher == null)
    {
      return false;
    }
    else
    {
      return publisher;
    }
  }

  /**
   * Sets the value of the publisher property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setPublisher(Boolean value)
  {
    this.publisher = value;
  }

  /**
   * Gets the value of the client property.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   *
   */
  public boolean isClient()
  {
    if (client == null)
    {
      return false;
    }
    else
    {
      return client;
    }
  }

  /**
   * Sets the value of the client property.
   *
   * @param value
   *     allowed object is
   *     {@link Boolean }
   *
   */
  public void setClient(Boolean value)
  {
    this.client = value;
  }

}
