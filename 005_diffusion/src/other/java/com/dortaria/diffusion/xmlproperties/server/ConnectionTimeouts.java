package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Both timeouts are optional and have no initializer, so a missing element reads as null here,
 * unlike the 2000 defaults in FanoutConnection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-timeouts", propOrder = {
    "writeTimeout",
    "connectionTimeout"
})
public class ConnectionTimeouts {

    // type = String.class makes the XML side a token string; MillisXmlAdapter converts between it
    // and the Long held here.
    @XmlElement(name = "write-timeout", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long writeTimeout;
    @XmlElement(name = "connection-timeout", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long connectionTimeout;

    /**
     * Gets the value of the writeTimeout property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Sets the value of the writeTimeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setWriteTimeout(Long value) {
        this.writeTimeout = value;
    }

    /**
     * Gets the value of the connectionTimeout property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Sets the value of the connectionTimeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setConnectionTimeout(Long value) {
        this.connectionTimeout = value;
    }

}
