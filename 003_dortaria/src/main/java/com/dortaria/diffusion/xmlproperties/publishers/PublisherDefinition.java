package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.LogLevelXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 *
 * <p> Java class for publisher complex type. </p>
 *
 *
 * <pre>
 *    {@literal<}complexType name="publisher">
 *      {@literal<}complexContent>
 *        {@literal<}restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *          {@literal<}sequence>
 *            {@literal<}element name="topics" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *            {@literal<}element name="class" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *            {@literal<}element name="enabled" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" minOccurs="0"/>
 *            {@literal<}element name="start" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" minOccurs="0"/>
 *            {@literal<}element name="topic-aliasing" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" minOccurs="0"/>
 *            {@literal<}element name="ack-timeout" type="{http://www.w3.org/2001/XMLSchema}long" default="1000" minOccurs="0"/>
 *            {@literal<}element name="auto-ack" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *            {@literal<}element name="subscription-policy-file" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *            {@literal<}element name="stop-server-if-not-loaded" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *            {@literal<}element ref="{}log-level" minOccurs="0"/>
 *            {@literal<}element ref="{}server" maxOccurs="unbounded" minOccurs="0"/>
 *            {@literal<}element ref="{}web-server" minOccurs="0"/>
 *            {@literal<}element ref="{}launch" maxOccurs="unbounded" minOccurs="0"/>
 *            {@literal<}element ref="{}property" maxOccurs="unbounded" minOccurs="0"/>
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
@XmlType(name = "publisher", propOrder = {
	"topics",
	"clazz",
	"enabled",
	"start",
	"topicAliasing",
	"ackTimeout",
	"autoAck",
	"subscriptionPolicyFile",
	"stopServerIfNotLoaded",
	"logLevel",
	"servers",
	"webServer",
	"launches",
	"properties"
})
public class PublisherDefinition
{

	// No @XmlElement, so the element name is the field name "topics"; renaming the field changes
	// the XML and must be matched in propOrder.
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String topics;
	// Named clazz because class is a Java keyword; the XML element stays "class" and propOrder
	// refers to "clazz".
	@XmlElement(name = "class", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String clazz;
	// type = String.class names the XML side of BooleanXmlAdapter. JAXB does not apply
	// defaultValue when the element is absent, so this initializer supplies the value then; keep
	// the two equal.
	@XmlElement(type = String.class, defaultValue = "true")
	@XmlJavaTypeAdapter(BooleanXmlAdapter.class)
	protected Boolean enabled = true;
	// Same default rule as enabled: the initializer must match defaultValue "true".
	@XmlElement(type = String.class, defaultValue = "true")
	@XmlJavaTypeAdapter(BooleanXmlAdapter.class)
	protected Boolean start = true;
	// Same default rule as enabled: initializer and defaultValue are both true.
	@XmlElement(name = "topic-aliasing", type = String.class, defaultValue = "true")
	@XmlJavaTypeAdapter(BooleanXmlAdapter.class)
	protected Boolean topicAliasing = true;
	// The initializer 1000 stands in for an absent element and must match defaultValue "1000";
	// present text goes through MillisXmlAdapter, and the field holds whatever that adapter
	// returns.
	@XmlElement(name = "ack-timeout", type = String.class, defaultValue = "1000")
	@XmlJavaTypeAdapter(MillisXmlAdapter.class)
	protected Long ackTimeout = 1000l;
	// Initializer false covers an absent element; keep it equal to defaultValue.
	@XmlElement(name = "auto-ack", type = String.class, defaultValue = "false")
	@XmlJavaTypeAdapter(BooleanXmlAdapter.class)
	protected Boolean autoAck = false;
	@XmlElement(name = "subscription-policy-file")
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String subscriptionPolicyFile;
	// Initializer false covers an absent element; keep it equal to defaultValue.
	@XmlElement(name = "stop-server-if-not-loaded", type = String.class, defaultValue = "false")
	@XmlJavaTypeAdapter(BooleanXmlAdapter.class)
	protected Boolean stopServerIfNotLoaded = false;
	// Passes through LogLevelXmlAdapter and is kept as a String; null when the element is absent.
	@XmlElement(name = "log-level")
	@XmlJavaTypeAdapter(LogLevelXmlAdapter.class)
	protected String logLevel;
	// Element name is singular; each repeated server element adds one entry, in document order.
	@XmlElement(name = "server")
	protected List<Server> servers;
	// A single optional element, so this stays null when absent, unlike the list fields that their
	// getters create.
	@XmlElement(name = "web-server")
	protected WebServer webServer;
	// Each repeated launch element adds one entry, in document order.
	@XmlElement(name = "launch")
	protected List<Launch> launches;
	// Each repeated property element adds one entry, in document order.
	@XmlElement(name = "property")
	protected List<Property> properties;
	// An attribute, not an element, so it has no place in propOrder.
	@XmlAttribute(name = "name", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String name;

	/**
	 * Gets the value of the topics property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getTopics()
	{
		return topics;
	}

	/**
	 * Sets the value of the topics property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setTopics(String value)
	{
		this.topics = value;
	}

	/**
	 * Gets the value of the clazz property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getClazz()
	{
		return clazz;
	}

	/**
	 * Sets the value of the clazz property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setClazz(String value)
	{
		this.clazz = value;
	}

	/**
	 * Gets the value of the enabled property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isEnabled()
	{
		// Returns Boolean, not boolean; after setEnabled(null) this is null and unboxing it throws
		// NullPointerException.
		return enabled;
	}

	/**
	 * Sets the value of the enabled property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setEnabled(Boolean value)
	{
		this.enabled = value;
	}

	/**
	 * Gets the value of the start property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isStart()
	{
		return start;
	}

	/**
	 * Sets the value of the start property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setStart(Boolean value)
	{
		this.start = value;
	}

	/**
	 * Gets the value of the topicAliasing property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isTopicAliasing()
	{
		return topicAliasing;
	}

	/**
	 * Sets the value of the topicAliasing property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setTopicAliasing(Boolean value)
	{
		this.topicAliasing = value;
	}

	/**
	 * Gets the value of the ackTimeout property.
	 *
	 * @return possible object is {@link Long }
	 *
	 */
	public Long getAckTimeout()
	{
		return ackTimeout;
	}

	/**
	 * Sets the value of the ackTimeout property.
	 *
	 * @param value
	 *            allowed object is {@link Long }
	 *
	 */
	public void setAckTimeout(Long value)
	{
		this.ackTimeout = value;
	}

	/**
	 * Gets the value of the autoAck property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isAutoAck()
	{
		return autoAck;
	}

	/**
	 * Sets the value of the autoAck property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setAutoAck(Boolean value)
	{
		this.autoAck = value;
	}

	/**
	 * Gets the value of the subscriptionPolicyFile property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getSubscriptionPolicyFile()
	{
		return subscriptionPolicyFile;
	}

	/**
	 * Sets the value of the subscriptionPolicyFile property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setSubscriptionPolicyFile(String value)
	{
		this.subscriptionPolicyFile = value;
	}

	/**
	 * Gets the value of the stopServerIfNotLoaded property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isStopServerIfNotLoaded()
	{
		return stopServerIfNotLoaded;
	}

	/**
	 * Sets the value of the stopServerIfNotLoaded property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setStopServerIfNotLoaded(Boolean value)
	{
		this.stopServerIfNotLoaded = value;
	}

	/**
	 * Gets the value of the logLevel property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getLogLevel()
	{
		return logLevel;
	}

	/**
	 * Sets the value of the logLevel property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setLogLevel(String value)
	{
		this.logLevel = value;
	}

	/**
	 * Gets the value of the servers property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
	 * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the servers property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getServers().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Server }
	 *
	 *
	 */
	public List<Server> getServers()
	{
		// Created on first call, so this never returns null; changes to the returned list are
		// changes to this object.
		if (servers == null)
		{
			servers = new ArrayList<Server>();
		}
		return this.servers;
	}

	/**
	 * Gets the value of the webServer property.
	 *
	 * @return possible object is {@link WebServer }
	 *
	 */
	public WebServer getWebServer()
	{
		// Null when the document had no web-server element.
		return webServer;
	}

	/**
	 * Sets the value of the webServer property.
	 *
	 * @param value
	 *            allowed object is {@link WebServer }
	 *
	 */
	public void setWebServer(WebServer value)
	{
		this.webServer = value;
	}

	/**
	 * Gets the value of the launches property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
	 * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the launches property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getLaunches().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Launch }
	 *
	 *
	 */
	public List<Launch> getLaunches()
	{
		// Created on first call, so this never returns null; changes to the returned list are
		// changes to this object.
		if (launches == null)
		{
			launches = new ArrayList<Launch>();
		}
		return this.launches;
	}

	/**
	 * Gets the value of the properties property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
	 * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the properties property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getProperties().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Property }
	 *
	 *
	 */
	public List<Property> getProperties()
	{
		// Created on first call, so this never returns null; changes to the returned list are
		// changes to this object.
		if (properties == null)
		{
			properties = new ArrayList<Property>();
		}
		return this.properties;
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
