package com.dortaria.diffusion.xmlproperties.env;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the root element of Env.xml: the properties that other
 * configuration files refer to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "env", propOrder = {
    "properties"
})
@XmlRootElement(name = "env")
public class Env {

    @XmlElement(name = "property")
    protected List<Property> properties;

    /**
     * Gets the value of the properties property. The list is live: changes
     * to it are marshalled.
     *
     * @return the properties, never null
     */
    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }
}
