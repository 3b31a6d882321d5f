package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Realm config settings.
 *
 * <p>
 * Java class for realm complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "realm", propOrder = { "users" })
public class RealmDefinition {

    // The <users> child is named after the field. getUsers returns null when it is absent, unlike
    // the list getters elsewhere, which create an empty list.
    protected RealmUsersDefinition users;
    // name and path are required attributes in the schema, yet their getters return null if they
    // were absent, and nothing here checks them.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "path", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String path;

    /**
     * Gets the value of the users property.
     *
     * @return possible object is
     * {@link RealmUsersDefinition }
     *
     */
    public RealmUsersDefinition getUsers() {
        // This returns null when <users> was absent, so callers must check it before calling
        // getUsers on the result.
        return users;
    }

    /**
     * Sets the value of the users property.
     *
     * @param value allowed object is
     * {@link RealmUsersDefinition }
     *
     */
    public void setUsers(RealmUsersDefinition value) {
        this.users = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the path property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setPath(String value) {
        this.path = value;
    }

}
