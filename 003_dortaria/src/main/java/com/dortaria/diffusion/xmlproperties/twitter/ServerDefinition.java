package com.dortaria.diffusion.xmlproperties.twitter;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Server configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server-definition", propOrder = {
    "username",
    "password",
    "followIds",
    "trackKeywords"
})
public class ServerDefinition {

    // username and password carry no name, so their element names come from the field names.
    // Renaming either field changes the XML it reads.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String username;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String password;
    // These two are not required, so they are null whenever the element is left out. Callers must
    // handle that before use.
    @XmlElement(name = "follow-ids")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String followIds;
    @XmlElement(name = "track-keywords")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String trackKeywords;

    /**
     * Gets the value of the username property.
     */
    public String getUsername() {
        // Marking username as required does not stop a missing element from unmarshalling as null
        // unless schema validation is enabled.
        return username;
    }

    /**
     * Sets the value of the username property.
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the followIds property.
     */
    public String getFollowIds() {
        return followIds;
    }

    /**
     * Sets the value of the followIds property.
     */
    public void setFollowIds(String value) {
        this.followIds = value;
    }

    /**
     * Gets the value of the trackKeywords property.
     */
    public String getTrackKeywords() {
        return trackKeywords;
    }

    /**
     * Sets the value of the trackKeywords property.
     */
    public void setTrackKeywords(String value) {
        this.trackKeywords = value;
    }

}
