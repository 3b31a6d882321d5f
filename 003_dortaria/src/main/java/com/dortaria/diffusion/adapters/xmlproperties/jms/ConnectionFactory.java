package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for connection-factory complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <sequence>
 *       <element ref="{}credentials" minOccurs="0"/>
 *       <element ref="{}reconnect" minOccurs="0"/>
 *     </sequence>
 *     <attribute name="name" type="{}name-string-type" />
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-factory", propOrder = {
    "credentials",
    "reconnect"
})
public class ConnectionFactory {

    // Both child elements are optional, so credentials and reconnect may each be null after
    // unmarshalling. Check them before use.
    protected Credentials credentials;
    // A Reconnect, when present, carries its own defaults of -1 reconnections and a 5000 ms
    // interval.
    protected Reconnect reconnect;
    // The name attribute is optional as well, and null when absent.
    @XmlAttribute(name = "name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the credentials property.
     *
     * @return
     *     possible object is
     *     {@link Credentials }
     *
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Sets the value of the credentials property.
     *
     * @param value
     *     allowed object is
     *     {@link Credentials }
     *
     */
    public void setCredentials(Credentials value) {
        this.credentials = value;
    }

    /**
     * Gets the value of the reconnect property.
     *
     * @return
     *     possible object is
     *     {@link Reconnect }
     *
     */
    public Reconnect getReconnect() {
        return reconnect;
    }

    /**
     * Sets the value of the reconnect property.
     *
     * @param value
     *     allowed object is
     *     {@link Reconnect }
     *
     */
    public void setReconnect(Reconnect value) {
        this.reconnect = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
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
    public void setName(String value) {
        this.name = value;
    }

}
