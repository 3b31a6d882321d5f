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
 * Java class for the topic-statistics complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topic-statistics", propOrder = {

})
public class TopicStatistics {

    // When the element is absent, the initializer leaves monitorInstances false, matching the
    // defaultValue string.
    @XmlElement(name = "monitor-instances", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean monitorInstances = Boolean.valueOf(false);
    // There is no initializer, so enabled is null when the attribute is missing even though the
    // schema marks it required.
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
