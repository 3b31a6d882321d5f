package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for performance-preferences complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "performance-preferences", propOrder = {"connectionTime", "latency", "bandwidth"})
public class PerformancePreferencesDefinition {

    // Each value is read as element text and converted by PositiveIntXmlAdapter. Element names and
    // their order must match propOrder and the schema. The fields are Integer, so any element not
    // read stays null.
    @XmlElement(name = "connection-time", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer connectionTime;
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer latency;
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer bandwidth;

    /**
     * Gets the value of the connectionTime property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getConnectionTime() {
        return connectionTime;
    }

    /**
     * Sets the value of the connectionTime property.
     *
     * @param value allowed object is
     *          {@link Integer }
     */
    public void setConnectionTime(Integer value) {
        // Setters store the value as given; the adapter's conversion only runs when XML is read or
        // written.
        this.connectionTime = value;
    }

    /**
     * Gets the value of the latency property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getLatency() {
        return latency;
    }

    /**
     * Sets the value of the latency property.
     *
     * @param value allowed object is
     *          {@link Integer }
     */
    public void setLatency(Integer value) {
        this.latency = value;
    }

    /**
     * Gets the value of the bandwidth property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getBandwidth() {
        return bandwidth;
    }

    /**
     * Sets the value of the bandwidth property.
     *
     * @param value allowed object is
     *          {@link Integer }
     */
    public void setBandwidth(Integer value) {
        this.bandwidth = value;
    }
}
