package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A number of timeouts are defined for client connections. These only apply
 * to streaming and callback modes of client transport.
 * 
 * The write timeout defines how long the server waits for a response from the
 * client when writing asynchronously. If no response is received, or no data
 * can be written for this length of time, the client connection will be
 * disconnected.
 * 
 * The connection timeout defines how long the server waits for the initial
 * connection after a socket connection between the client and server has been
 * established.
 *      
 *
 *
 * <p>Java class for connection-timeouts complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="connection-timeouts"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="write-timeout" type="{}millis-string"/&gt;
 *         &lt;element name="connection-timeout" type="{}millis-string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-timeouts", propOrder = {
    "writeTimeout",
    "connectionTimeout"
})
public class ConnectionTimeouts {

    // There is no initializer and no default, so if the element is missing this stays null. Values
    // are in milliseconds, and MillisXmlAdapter converts them from the XML string.
    @XmlElement(name = "write-timeout", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long writeTimeout;
    // Same rules as writeTimeout: milliseconds, and null when absent.
    @XmlElement(name = "connection-timeout", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long connectionTimeout;

    /**
     * Write timeout for client connection. If a client connection is unable to
     * write data for this length of time, the client will be disconnected.
     * @return Long
     */
    public Long getWriteTimeout() {
        // May return null. Unboxing the result to long without a check throws
        // NullPointerException.
        return writeTimeout;
    }

    /**
     * Write timeout for client connection. If a client connection is unable to
     * write data for this length of time, the client will be disconnected.
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setWriteTimeout(Long value) {
        // Null is accepted and leaves the timeout unset.
        this.writeTimeout = value;
    }

    /**
     * Connection timeout for client connection. When a new client connection is
     * established, there will be a time limit, after which if no data is
     * received from the client, the client will be disconnected.
     * @return Long
     */
    public Long getConnectionTimeout() {
        // May return null, as getWriteTimeout does.
        return connectionTimeout;
    }

    /**
     * Connection timeout for client connection. When a new client connection is
     * established, there will be a time limit, after which if no data is
     * received from the client, the client will be disconnected.
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setConnectionTimeout(Long value) {
        this.connectionTimeout = value;
    }

}
