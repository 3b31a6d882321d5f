package com.dortaria.diffusion.xmlproperties.statistics;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topic-statistics", propOrder = {
})
public class TopicStatistics {

    // Read as text through BooleanXmlAdapter; the initializer keeps false when the element is
    // absent, matching defaultValue.
    @XmlElement(name = "monitor-instances", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean monitorInstances = false;

    /**
     * @return {@code true} if statistics should be produced for each unique value of named parameters for parameterized topics
     */
    public Boolean isMonitorInstances() {
        // Returns the boxed value, which is null only after setMonitorInstances(null).
        return monitorInstances;
    }

    /**
     * @param value {@code true} if statistics should be produced for each unique value of named parameters for parameterized topics
     */
    public void setMonitorInstances(Boolean value) {
        this.monitorInstances = value;
    }

}
