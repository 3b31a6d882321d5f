package com.dortaria.diffusion.xmlproperties.pushnotification;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the APNS element: the APNS connection definitions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "APNS", propOrder = {"definitions"})
public class APNS {

    @XmlElement(name = "definition")
    protected List<APNSDefinition> definitions;

    /**
     * Gets the value of the definitions property. The list is live: changes
     * to it are marshalled.
     *
     * @return the definitions, never null
     */
    public List<APNSDefinition> getDefinitions() {
        if (definitions == null) {
            definitions = new ArrayList<APNSDefinition>();
        }
        return this.definitions;
    }
}
