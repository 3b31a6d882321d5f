package com.dortaria.diffusion.xmlproperties.twitter;

import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Backoff configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "backoff", propOrder = {
    "tcpInitialBackoff",
    "tcpBackoffCap",
    "httpInitialBackoff",
    "httpBackoffCap"
})
public class Backoff {

    // The element is declared as a String, so its text goes through the adapter, which produces
    // the Integer. The names in propOrder must match these field names exactly, or building the
    // JAXB context fails.
    @XmlElement(name = "tcp-initial-backoff", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer tcpInitialBackoff;
    // The caps use PositiveNonZeroIntXmlAdapter, while the initial values use
    // PositiveIntXmlAdapter.
    @XmlElement(name = "tcp-backoff-cap", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer tcpBackoffCap;
    @XmlElement(name = "http-initial-backoff", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer httpInitialBackoff;
    @XmlElement(name = "http-backoff-cap", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer httpBackoffCap;

    /**
     * Gets the value of the tcpInitialBackoff property.
     */
    public Integer getTcpInitialBackoff() {
        // The required flag only shapes the schema. Without schema validation a missing element
        // leaves this null, and unboxing it to int then throws NullPointerException.
        return tcpInitialBackoff;
    }

    /**
     * Sets the value of the tcpInitialBackoff property.
     */
    public void setTcpInitialBackoff(Integer value) {
        // With field access, JAXB writes the field directly and never calls this setter.
        this.tcpInitialBackoff = value;
    }

    /**
     * Gets the value of the tcpBackoffCap property.
     */
    public Integer getTcpBackoffCap() {
        return tcpBackoffCap;
    }

    /**
     * Sets the value of the tcpBackoffCap property.
     */
    public void setTcpBackoffCap(Integer value) {
        this.tcpBackoffCap = value;
    }

    /**
     * Gets the value of the httpInitialBackoff property.
     */
    public Integer getHttpInitialBackoff() {
        return httpInitialBackoff;
    }

    /**
     * Sets the value of the httpInitialBackoff property.
     */
    public void setHttpInitialBackoff(Integer value) {
        this.httpInitialBackoff = value;
    }

    /**
     * Gets the value of the httpBackoffCap property.
     */
    public Integer getHttpBackoffCap() {
        return httpBackoffCap;
    }

    /**
     * Sets the value of the httpBackoffCap property.
     */
    public void setHttpBackoffCap(Integer value) {
        this.httpBackoffCap = value;
    }

}
