package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 *
 * <p> Java class for server complex type. </p>
 *
 *
 * <pre>
 *    {@literal<}complexType name="server">
 *      {@literal<}complexContent>
 *        {@literal<}restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *          {@literal<}sequence>
 *            {@literal<}element name="host" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *            {@literal<}element name="port" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *            {@literal<}element name="ssl" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *            {@literal<}element name="keystore-file-location" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *            {@literal<}element name="keystore-password" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *            {@literal<}element name="input-buffer-size" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *            {@literal<}element name="output-buffer-size" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *            {@literal<}element name="fail-policy" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *            {@literal<}element name="retry-interval" type="{http://www.w3.org/2001/XMLSchema}long" default="5000" minOccurs="0"/>
 *            {@literal<}element ref="{}credentials" minOccurs="0"/>
 *            {@literal<}element name="queue-definition" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *          {@literal</}sequence>
 *          {@literal<}attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *        {@literal</}restriction>
 *      {@literal</}complexContent>
 *    {@literal</}complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server", propOrder = {
	"host",
	"port",
	"ssl",
	"keystoreFileLocation",
	"keystorePassword",
	"inputBufferSize",
	"outputBufferSize",
	"failPolicy",
	"retryInterval",
	"credentials",
	"queueDefinition"
})
public class Server
{

	// Required, but JAXB does not reject a missing element by itself; without schema validation
	// this stays null.
	@XmlElement(required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String host;
	// The XML side is a String (type = String.class) and PortXmlAdapter produces the Integer; any
	// range check lives in that adapter.
	@XmlElement(required = true, type = String.class)
	@XmlJavaTypeAdapter(PortXmlAdapter.class)
	protected Integer port;
	// JAXB does not apply defaultValue when the element is absent, so this initializer supplies
	// false then; keep the two equal.
	@XmlElement(type = String.class, defaultValue = "false")
	@XmlJavaTypeAdapter(BooleanXmlAdapter.class)
	protected Boolean ssl = false;
	@XmlElement(name = "keystore-file-location")
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String keystoreFileLocation;
	// Kept as the String read from XML; getKeystorePassword returns it unchanged.
	@XmlElement(name = "keystore-password")
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String keystorePassword;
	// BytesXmlAdapter turns the XML text into the Integer held here; required, yet null if the
	// element is absent and no schema is set.
	@XmlElement(name = "input-buffer-size", required = true, type = String.class)
	@XmlJavaTypeAdapter(BytesXmlAdapter.class)
	protected Integer inputBufferSize;
	// Same conversion and required rule as inputBufferSize.
	@XmlElement(name = "output-buffer-size", required = true, type = String.class)
	@XmlJavaTypeAdapter(BytesXmlAdapter.class)
	protected Integer outputBufferSize;
	// Required but not enforced by JAXB; null if absent without schema validation.
	@XmlElement(name = "fail-policy", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String failPolicy;
	// Initializer 5000 covers an absent element and must match defaultValue "5000"; present text
	// goes through MillisXmlAdapter.
	@XmlElement(name = "retry-interval", type = String.class, defaultValue = "5000")
	@XmlJavaTypeAdapter(MillisXmlAdapter.class)
	protected Long retryInterval = 5000l;
	// No annotation, so the element name defaults to the field name "credentials"; renaming the
	// field changes the XML element and its propOrder entry.
	protected ServerCredentials credentials;
	@XmlElement(name = "queue-definition")
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String queueDefinition;
	// An attribute, so it is outside propOrder; required but null if missing and no schema is set.
	@XmlAttribute(name = "name", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String name;

	/**
	 * Gets the value of the host property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Sets the value of the host property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setHost(String value)
	{
		this.host = value;
	}

	/**
	 * Gets the value of the port property.
	 *
	 * @return possible object is {@link Integer }
	 *
	 */
	public Integer getPort()
	{
		// May be null, since required is not enforced; unboxing to int then throws
		// NullPointerException.
		return port;
	}

	/**
	 * Sets the value of the port property.
	 *
	 * @param value
	 *            allowed object is {@link Integer }
	 *
	 */
	public void setPort(Integer value)
	{
		this.port = value;
	}

	/**
	 * Gets the value of the ssl property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isSsl()
	{
		// Returns Boolean; null after setSsl(null), so unboxing callers must allow for that.
		return ssl;
	}

	/**
	 * Sets the value of the ssl property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setSsl(Boolean value)
	{
		this.ssl = value;
	}

	/**
	 * Gets the value of the keystoreFileLocation property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getKeystoreFileLocation()
	{
		return keystoreFileLocation;
	}

	/**
	 * Sets the value of the keystoreFileLocation property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setKeystoreFileLocation(String value)
	{
		this.keystoreFileLocation = value;
	}

	/**
	 * Gets the value of the keystorePassword property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	/**
	 * Sets the value of the keystorePassword property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setKeystorePassword(String value)
	{
		this.keystorePassword = value;
	}

	/**
	 * Gets the value of the inputBufferSize property.
	 *
	 * @return possible object is {@link Integer }
	 *
	 */
	public Integer getInputBufferSize()
	{
		return inputBufferSize;
	}

	/**
	 * Sets the value of the inputBufferSize property.
	 *
	 * @param value
	 *            allowed object is {@link Integer }
	 *
	 */
	public void setInputBufferSize(Integer value)
	{
		this.inputBufferSize = value;
	}

	/**
	 * Gets the value of the outputBufferSize property.
	 *
	 * @return possible object is {@link Integer }
	 *
	 */
	public Integer getOutputBufferSize()
	{
		return outputBufferSize;
	}

	/**
	 * Sets the value of the outputBufferSize property.
	 *
	 * @param value
	 *            allowed object is {@link Integer }
	 *
	 */
	public void setOutputBufferSize(Integer value)
	{
		this.outputBufferSize = value;
	}

	/**
	 * Gets the value of the failPolicy property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getFailPolicy()
	{
		return failPolicy;
	}

	/**
	 * Sets the value of the failPolicy property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setFailPolicy(String value)
	{
		this.failPolicy = value;
	}

	/**
	 * Gets the value of the retryInterval property.
	 *
	 * @return possible object is {@link Long }
	 *
	 */
	public Long getRetryInterval()
	{
		return retryInterval;
	}

	/**
	 * Sets the value of the retryInterval property.
	 *
	 * @param value
	 *            allowed object is {@link Long }
	 *
	 */
	public void setRetryInterval(Long value)
	{
		this.retryInterval = value;
	}

	/**
	 * Gets the value of the credentials property.
	 *
	 * @return possible object is {@link ServerCredentials }
	 *
	 */
	public ServerCredentials getCredentials()
	{
		return credentials;
	}

	/**
	 * Sets the value of the credentials property.
	 *
	 * @param value
	 *            allowed object is {@link ServerCredentials }
	 *
	 */
	public void setCredentials(ServerCredentials value)
	{
		this.credentials = value;
	}

	/**
	 * Gets the value of the queueDefinition property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getQueueDefinition()
	{
		return queueDefinition;
	}

	/**
	 * Sets the value of the queueDefinition property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setQueueDefinition(String value)
	{
		this.queueDefinition = value;
	}

	/**
	 * Gets the value of the name property.
	 *
	 * @return possible object is {@link String }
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
	 *            allowed object is {@link String }
	 *
	 */
	public void setName(String value)
	{
		this.name = value;
	}

}
