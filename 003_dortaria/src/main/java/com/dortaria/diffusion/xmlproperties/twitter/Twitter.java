package com.dortaria.diffusion.xmlproperties.twitter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Top level configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "twitter", propOrder = {
    "twitterDefinitions"
})
@XmlRootElement(name = "twitter")
public class Twitter {

    // This holds one entry per repeated twitter-definition element, in document order.
    @XmlElement(name = "twitter-definition", required = true)
    protected List<TwitterDefinition> twitterDefinitions;

    /**
     * Gets the value of the twitterDefinitions property.
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a set method
     * for the twitterDefinitions property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTwitterDefinitions().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TwitterDefinition }
     *
     */
    public List<TwitterDefinition> getTwitterDefinitions() {
        // The list is created lazily so the getter never returns null, even before unmarshalling
        // or when no element was present. There is no setter, so callers add to this live list.
        if (twitterDefinitions == null) {
            twitterDefinitions = new ArrayList<>();
        }
        return this.twitterDefinitions;
    }

}
