package com.dortaria.diffusion.xmlproperties.mail;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for mail-server complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mail-server", propOrder = {"host", "port", "username", "password", "tls", "sslProtocols"})
public class MailServer {

    // Host, port, username, password and tls are required elements. Optional ssl-protocols stays
    // null when absent.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;
    // Port is read as text and converted by PortXmlAdapter, which handles parsing and any range
    // checks.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer port;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String username;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String password;
    // Read as text through BooleanXmlAdapter. The field stays null if nothing is read, and isTls
    // has no default.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean tls;
    @XmlElement(name = "ssl-protocols")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String sslProtocols;
    // Name is an XML attribute, not an element. It is the key XmlMailProperties.getServerByName
    // matches on, so names should be unique.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    // Optional attribute; an absent value is handled in isDebug.
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the host property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     *
     * @param value allowed object is
     *          {@link String }
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the port property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     *
     * @param value allowed object is
     *          {@link Integer }
     */
    public void setPort(Integer value) {
        this.port = value;
    }

    /**
     * Gets the value of the username property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     *
     * @param value allowed object is
     *          {@link String }
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     *
     * @param value allowed object is
     *          {@link String }
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the tls property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public Boolean isTls() {
        // May return null when no tls value was read or set, so unboxing it in a caller can throw.
        return tls;
    }

    /**
     * Sets the value of the tls property.
     *
     * @param value allowed object is
     *          {@link Boolean }
     */
    public void setTls(Boolean value) {
        this.tls = value;
    }

    /**
     * Gets the value of the sslProtocols property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getSslProtocols() {
        return sslProtocols;
    }

    /**
     * Sets the value of the sslProtocols property.
     *
     * @param value allowed object is
     *          {@link String }
     */
    public void setSslProtocols(String value) {
        this.sslProtocols = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *          {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the debug property, false when it is not set.
     *
     * @return the debug flag
     */
    public boolean isDebug() {
        // An absent debug attribute is parsed from the literal "false" by the same adapter as a
        // written value, so both paths are converted alike.
        if (debug == null) {
            return new BooleanXmlAdapter().unmarshal("false").booleanValue();
        } else {
            return debug.booleanValue();
        }
    }

    /**
     * Sets the value of the debug property.
     *
     * @param value allowed object is
     *          {@link Boolean }
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }
}
