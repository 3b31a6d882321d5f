package com.dortaria.diffusion.xmlproperties.statistics;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for the server-statistics complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server-statistics", propOrder = {

})
public class ServerStatistics {

    // When the element is absent, the initializer leaves monitorInstances false. Keep the
    // defaultValue string equal to it.
    @XmlElement(name = "monitor-instances", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean monitorInstances = Boolean.valueOf(false);
    // enabled has no default and is null if the attribute is missing, so callers unboxing
    // isEnabled() must handle null.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the monitorInstances property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isMonitorInstances() {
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
