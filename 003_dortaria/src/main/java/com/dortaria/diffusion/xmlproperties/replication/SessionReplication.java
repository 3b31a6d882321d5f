package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for the sessionReplication complex type. <table> <tr><td><b>enabled</b></td><td>Whether session replication is enabled.</td></tr> </table>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sessionReplication")
public class SessionReplication {

    /**
     * Whether session replication is enabled.
     */
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the enabled property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isEnabled() {
        // Null when the attribute was never set, so unboxing it in a test throws. Callers must
        // handle null separately from false.
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *          allowed object is {@link Boolean }
     * 
     */
    public void setEnabled(Boolean value) {
        // Stored as given. BooleanXmlAdapter converts only when reading or writing XML.
        this.enabled = value;
    }

}
