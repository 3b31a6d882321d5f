/*
 * Binds each repeated user element to a JmxUser in one list, which is created on first access.
 */
package com.dortaria.diffusion.xmlproperties.management;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for users complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "users", propOrder = {
    "users"
})
public class Users {

    @XmlElement(name = "user", required = true)
    protected List<JmxUser> users;

    public List<JmxUser> getUsers() {
        // Null until unmarshalled or read; callers then get an empty live list, never null.
        if (users == null) {
            users = new ArrayList<>();
        }
        return this.users;
    }

}
