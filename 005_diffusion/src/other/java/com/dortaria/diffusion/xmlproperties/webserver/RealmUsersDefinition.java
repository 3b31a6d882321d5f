package com.dortaria.diffusion.xmlproperties.webserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "users", propOrder = {
    "users"
})
public class RealmUsersDefinition {

    // At least one user element is declared required; entries keep their document order.
    @XmlElement(name = "user", required = true)
    protected List<RealmUserDefinition> users;

    /**
     * Gets the value of the users property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the users property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUsers().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RealmUserDefinition }
     * 
     * 
     */
    public List<RealmUserDefinition> getUsers() {
        // Created on first access, so the getter never returns null, even when no user elements
        // were read.
        if (users == null) {
            users = new ArrayList<RealmUserDefinition>();
        }
        return this.users;
    }

}
