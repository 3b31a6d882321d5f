package com.dortaria.diffusion.xmlproperties.twitter;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Twitter configuration unique definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "twitter-definition", propOrder = {
    "serverDefinition",
    "clientDefinition"
})
public class TwitterDefinition {

    // Both children are required in the schema, but without validation a missing one unmarshals as
    // null.
    @XmlElement(name = "server-definition", required = true)
    protected ServerDefinition serverDefinition;
    @XmlElement(name = "client-definition", required = true)
    protected ClientDefinition clientDefinition;
    // This is an attribute, not an element, so it is left out of propOrder; XML attributes have no
    // order.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the serverDefinition property.
     */
    public ServerDefinition getServerDefinition() {
        return serverDefinition;
    }

    /**
     * Sets the value of the serverDefinition property.
     */
    public void setServerDefinition(ServerDefinition value) {
        this.serverDefinition = value;
    }

    /**
     * Gets the value of the clientDefinition property.
     */
    public ClientDefinition getClientDefinition() {
        return clientDefinition;
    }

    /**
     * Sets the value of the clientDefinition property.
     */
    public void setClientDefinition(ClientDefinition value) {
        this.clientDefinition = value;
    }

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        // The value comes from the name attribute of the twitter-definition element, passed
        // through StringXmlAdapter.
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

}
