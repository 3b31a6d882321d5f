package com.dortaria.diffusion.xmlproperties.statistics;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for the client-statistics complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-statistics", propOrder = {

})
public class ClientStatistics {

    @XmlElement(name = "log-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String logName;
    // When the element is absent, the initializer supplies the default, so keep it equal to
    // defaultValue. Read as milliseconds, 3600000 is 60 × 60 × 1000, one hour.
    @XmlElement(name = "output-frequency", type = String.class, defaultValue = "3600000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long outputFrequency = 3600000L;
    // This has the same one-hour default as outputFrequency. The two are set independently and
    // never derived from each other.
    @XmlElement(name = "reset-frequency", type = String.class, defaultValue = "3600000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long resetFrequency = 3600000L;
    // The XML value is a string that the adapter turns into a Boolean. An absent element leaves
    // the false from the initializer.
    @XmlElement(name = "monitor-instances", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean monitorInstances = Boolean.valueOf(false);
    // There is no initializer, so enabled is null until the attribute is read or set. Marking it
    // required supplies no default value.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the logName property.
     * 
     * @return possible object is {@link String }
     */
    public String getLogName() {
        return logName;
    }

    /**
     * Sets the value of the logName property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setLogName(String value) {
        this.logName = value;
    }

    /**
     * Gets the value of the outputFrequency property.
     * 
     * @return possible object is {@link Long }
     */
    public Long getOutputFrequency() {
        return outputFrequency;
    }

    /**
     * Sets the value of the outputFrequency property.
     * 
     * @param value allowed object is {@link Long }
     */
    public void setOutputFrequency(Long value) {
        this.outputFrequency = value;
    }

    /**
     * Gets the value of the resetFrequency property.
     * 
     * @return possible object is {@link Long }
     */
    public Long getResetFrequency() {
        return resetFrequency;
    }

    /**
     * Sets the value of the resetFrequency property.
     * 
     * @param value allowed object is {@link Long }
     */
    public void setResetFrequency(Long value) {
        this.resetFrequency = value;
    }

    /**
     * Gets the value of the monitorInstances property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isMonitorInstances() {
        // This returns the wrapper, so it is null after setMonitorInstances(null), and callers
        // that unbox it must allow for that.
        return monitorInstances;
    }

    /**
     * Sets the value of the monitorInstances property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setMonitorInstances(Boolean value) {
        this.monitorInstances = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
