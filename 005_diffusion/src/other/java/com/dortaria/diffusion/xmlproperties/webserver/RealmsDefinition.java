/*
 * Holds the realm entries of a realms configuration element as a list that is created on first
 * access.
 */
package com.dortaria.diffusion.xmlproperties.webserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "realms", propOrder = {
    "realms"
})
public class RealmsDefinition {

    @XmlElement(name = "realm")
    protected List<RealmDefinition> realms;

    /**
     * @return a list of realms
     */
    public List<RealmDefinition> getRealms() {
        // Creating the list here means callers never get null and can add realms straight to the
        // returned list, which stays live.
        if (realms == null) {
            realms = new ArrayList<RealmDefinition>();
        }
        return this.realms;
    }

}
