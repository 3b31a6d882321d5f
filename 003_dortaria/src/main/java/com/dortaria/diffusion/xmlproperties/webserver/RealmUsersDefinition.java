package com.dortaria.diffusion.xmlproperties.webserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Realm user config settings.
 *
 * <p>
 * Java class for users complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "users", propOrder = { "users" })
public class RealmUsersDefinition {

    // These are repeated <user> elements with no wrapper. required means the schema expects at
    // least one, but an empty list comes back when none were given.
    @XmlElement(name = "user", required = true)
    protected List<RealmUserDefinition> users;

    /**
     * Gets the value of the users property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the users property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUsers().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RealmUserDefinition }
     *
     */
    public List<RealmUserDefinition> getUsers() {
        // This uses lazy creation, so it never returns null. The stored list is returned, so
        // additions persist.
        if (users == null) {
            users = new ArrayList<RealmUserDefinition>();
        }
        return this.users;
    }

}
