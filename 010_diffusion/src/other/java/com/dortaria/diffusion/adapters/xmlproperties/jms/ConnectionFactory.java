package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for connection-factory complex type.
 *
 * <pre>
 * &lt;complexType name="connection-factory">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="credentials" type="{}credentials" minOccurs="0"/>
 *         &lt;element name="reconnect" type="{}reconnect" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-factory", propOrder = { })
public class ConnectionFactory {

    // Both children are optional. Because propOrder is empty (xs:all), they may appear in either
    // order, and each is null when its element is absent.
    protected Credentials credentials;
    protected Reconnect reconnect;
    // This is an attribute of connection-factory rather than a child element, and it is null when
    // the attribute is omitted. Its value passes through StringXmlAdapter.
    @XmlAttribute(name = "name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the credentials property.
     *
     * @return possible object is {@link Credentials }
     *
     */
    public Credentials getCredentials() {
        // This may return null, so callers must handle a factory with no credentials, or one with
        // no reconnect settings.
        return credentials;
    }

    /**
     * Sets the value of the credentials property.
     *
     * @param value
     *            allowed object is {@link Credentials }
     *
     */
    public void setCredentials(Credentials value) {
        this.credentials = value;
    }

    /**
     * Gets the value of the reconnect property.
     *
     * @return possible object is {@link Reconnect }
     *
     */
    public Reconnect getReconnect() {
        return reconnect;
    }

    /**
     * Sets the value of the reconnect property.
     *
     * @param value
     *            allowed object is {@link Reconnect }
     *
     */
    public void setReconnect(Reconnect value) {
        this.reconnect = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
