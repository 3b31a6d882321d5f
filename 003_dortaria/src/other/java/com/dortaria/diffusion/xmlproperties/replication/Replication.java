package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for the replication complex type. <table> <tr><td><b>provider</b></td><td>Specifies whether a single server, master, or slave should carry out replication.</td></tr> <tr><td><b>sessionReplication</b></td><td>Replication policy of user and other control sessions.</td></tr> <tr><td><b>topicReplication</b></td><td>Topic tree replication to a specified topic branch</td></tr> <tr><td><b>enabled</b></td><td>Whether replication is enabled.</td></tr> </table>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "replication", propOrder = { })
@XmlRootElement(name = "replication")
public class Replication {

    /**
     * Specifies whether a single server, master, or slave should carry out replication.
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String provider;

    /**
     * Replication policy of user and other control sessions.
     */
    @XmlElement(required = true)
    protected SessionReplication sessionReplication;

    /**
     * Topic tree replication to a specified topic branch
     */
    @XmlElement(required = true)
    protected TopicReplication topicReplication;

    /**
     * Whether replication is enabled.
     */
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the provider property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProvider() {
        // The empty propOrder lets provider, sessionReplication and topicReplication appear in any
        // order in the XML. The value may be null on an instance that was not unmarshalled.
        return provider;
    }

    /**
     * Sets the value of the provider property.
     * 
     * @param value
     *          allowed object is {@link String }
     * 
     */
    public void setProvider(String value) {
        // Stored as given. StringXmlAdapter applies only when converting to or from XML, not
        // through this setter.
        this.provider = value;
    }

    /**
     * Gets the value of the sessionReplication property.
     * 
     * @return possible object is {@link SessionReplication }
     * 
     */
    public SessionReplication getSessionReplication() {
        // Returned by reference, so changes to the returned object alter this configuration.
        return sessionReplication;
    }

    /**
     * Sets the value of the sessionReplication property.
     * 
     * @param value
     *          allowed object is {@link SessionReplication }
     * 
     */
    public void setSessionReplication(SessionReplication value) {
        this.sessionReplication = value;
    }

    /**
     * Gets the value of the topicReplication property.
     * 
     * @return possible object is {@link TopicReplication }
     * 
     */
    public TopicReplication getTopicReplication() {
        // Returned by reference, and null until set or unmarshalled.
        return topicReplication;
    }

    /**
     * Sets the value of the topicReplication property.
     * 
     * @param value
     *          allowed object is {@link TopicReplication }
     * 
     */
    public void setTopicReplication(TopicReplication value) {
        this.topicReplication = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isEnabled() {
        // A boxed Boolean that is null, not false, when enabled was never set. Unboxing it in a
        // condition then throws NullPointerException.
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *          allowed object is {@link Boolean }
     * 
     */
    public void setEnabled(Boolean value) {
        // Null is accepted, which leaves the required enabled attribute unset.
        this.enabled = value;
    }

}
