package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for the realm complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "realm", propOrder = {

})
public class RealmDefinition {

    // Without @XmlElement, field binding names the element users, so renaming the field changes
    // the XML it binds. It is null when the element is absent.
    protected RealmUsersDefinition users;
    // name and path are both required attributes, but no initializer backs them, so both are null
    // if a document omits them.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "path", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String path;

    /**
     * Gets the value of the users property.
     * 
     * @return possible object is {@link RealmUsersDefinition }
     */
    public RealmUsersDefinition getUsers() {
        return users;
    }

    /**
     * Sets the value of the users property.
     * 
     * @param value allowed object is {@link RealmUsersDefinition }
     */
    public void setUsers(RealmUsersDefinition value) {
        this.users = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the path property.
     * 
     * @return possible object is {@link String }
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setPath(String value) {
        this.path = value;
    }

}
