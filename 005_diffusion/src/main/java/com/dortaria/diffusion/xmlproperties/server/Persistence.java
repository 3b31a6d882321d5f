package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Holds only the enabled attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "persistence")
public class Persistence {

    @XmlAttribute(name = "enabled")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the enabled property.
     * 
     */
    public boolean isEnabled() {
        // When the attribute is absent, the result is what BooleanXmlAdapter makes of "true", the
        // same fallback as GeoIp. setEnabled(null) restores it.
        if (enabled == null) {
            return new BooleanXmlAdapter().unmarshal("true");
        } else {
            return enabled;
        }
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
