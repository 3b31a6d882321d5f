package com.dortaria.diffusion.xmlproperties.pushnotification;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the C2DM element: the C2DM connection definitions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "C2DM", propOrder = {"definitions"})
public class C2DM {

    @XmlElement(name = "definition")
    protected List<C2DMDefinition> definitions;

    /**
     * Gets the value of the definitions property. The list is live: changes
     * to it are marshalled.
     *
     * @return the definitions, never null
     */
    public List<C2DMDefinition> getDefinitions() {
        if (definitions == null) {
            definitions = new ArrayList<C2DMDefinition>();
        }
        return this.definitions;
    }
}
