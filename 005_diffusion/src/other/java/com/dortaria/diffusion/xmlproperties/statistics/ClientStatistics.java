package com.dortaria.diffusion.xmlproperties.statistics;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Elements are bound straight to fields, and the empty propOrder leaves the child elements in no
 * fixed order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-statistics", propOrder = {
})
public class ClientStatistics {

    // The text is read as a string and converted by MillisXmlAdapter; the initializer keeps
    // 3600000 ms (one hour) when the element is absent, so keep it equal to defaultValue.
    @XmlElement(name = "output-frequency", type = String.class, defaultValue = "3600000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long outputFrequency = 3600000L;
    // Same default as output-frequency: 3600000 ms, one hour.
    @XmlElement(name = "reset-frequency", type = String.class, defaultValue = "3600000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long resetFrequency = 3600000L;

    /**
     * @return The how frequently statistics for all clients should be written out, in milliseconds
     */
    public Long getOutputFrequency() {
        return outputFrequency;
    }

    /**
     * @param value The how frequently statistics for all clients should be written out, in milliseconds
     */
    public void setOutputFrequency(Long value) {
        // A null value replaces the default, and the getter then returns null.
        this.outputFrequency = value;
    }

    /**
     * @return The how frequently statistics for all clients should be reset, in milliseconds
     */
    public Long getResetFrequency() {
        return resetFrequency;
    }

    /**
     * @param value The how frequently statistics for all clients should be reset, in milliseconds
     */
    public void setResetFrequency(Long value) {
        this.resetFrequency = value;
    }

}
