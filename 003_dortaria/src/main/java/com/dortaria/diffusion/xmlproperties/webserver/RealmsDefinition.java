package com.dortaria.diffusion.xmlproperties.webserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Realms config settings.
 *
 * <p>
 * Java class for realms complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "realms", propOrder = { "realms" })
public class RealmsDefinition {

    // These are repeated <realm> elements with no wrapper and no required flag, so zero realms is
    // allowed and gives an empty list.
    @XmlElement(name = "realm")
    protected List<RealmDefinition> realms;

    /**
     * Gets the value of the realms property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the realms property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRealms().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RealmDefinition }
     *
     */
    public List<RealmDefinition> getRealms() {
        // This uses lazy creation, so callers always get a list, and adding to it changes this
        // object.
        if (realms == null) {
            realms = new ArrayList<RealmDefinition>();
        }
        return this.realms;
    }

}
