package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Fields are bound directly, and the empty propOrder lets child elements appear in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server", propOrder = {

})
public class Server {

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;

    // port, both buffer sizes and failPolicy are required but have no initializer. Without schema
    // validation, each is null when its element is missing.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer port;

    // Defaults to false when absent, kept in step with defaultValue.
    @XmlElement(type = String.class, required = false, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean ssl = false;

    // Both keystore elements are optional with no default, so each is null unless given. Nothing
    // in this class ties them to the ssl flag.
    @XmlElement(name = "keystore-file-location", required = false)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String keystoreFileLocation;

    @XmlElement(name = "keystore-password", required = false)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String keystorePassword;

    @XmlElement(name = "input-buffer-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer inputBufferSize;

    @XmlElement(name = "output-buffer-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer outputBufferSize;

    @XmlElement(name = "fail-policy", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String failPolicy;

    // The initializer 5000L must match defaultValue "5000", because an absent element leaves the
    // initializer in place. The value passes through MillisXmlAdapter only when read from XML.
    @XmlElement(name = "retry-interval", type = String.class, required = false, defaultValue = "5000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long retryInterval = 5000L;

    // This field is unannotated, but with field access it still binds as an optional "credentials"
    // element and is null when absent.
    protected ServerCredentials credentials;

    @XmlElement(name = "queue-definition", required = false)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String queueDefinition;

    // Unlike the unadapted name in XmlLogDefinition, this name attribute goes through
    // StringXmlAdapter.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the host property.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the port property.
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     */
    public void setPort(Integer value) {
        this.port = value;
    }

    /**
     * Gets the value of the ssl property.
     */
    public Boolean isSsl() {
        return ssl;
    }

    /**
     * Sets the value of the ssl property.
     */
    public void setSsl(Boolean value) {
        this.ssl = value;
    }

    /**
     * Gets the value of the keystoreFileLocation property.
     */
    public String getKeystoreFileLocation() {
        return keystoreFileLocation;
    }

    /**
     * Sets the value of the keystoreFileLocation property.
     */
    public void setKeystoreFileLocation(String value) {
        this.keystoreFileLocation = value;
    }

    /**
     * Gets the value of the keystorePassword property.
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * Sets the value of the keystorePassword property.
     */
    public void setKeystorePassword(String value) {
        this.keystorePassword = value;
    }

    /**
     * Gets the value of the inputBufferSize property.
     */
    public Integer getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * Sets the value of the inputBufferSize property.
     */
    public void setInputBufferSize(Integer value) {
        this.inputBufferSize = value;
    }

    /**
     * Gets the value of the outputBufferSize property.
     */
    public Integer getOutputBufferSize() {
        return outputBufferSize;
    }

    /**
     * Sets the value of the outputBufferSize property.
     */
    public void setOutputBufferSize(Integer value) {
        this.outputBufferSize = value;
    }

    /**
     * Gets the value of the failPolicy property.
     */
    public String getFailPolicy() {
        return failPolicy;
    }

    /**
     * Sets the value of the failPolicy property.
     */
    public void setFailPolicy(String value) {
        this.failPolicy = value;
    }

    /**
     * Gets the value of the retryInterval property.
     */
    public Long getRetryInterval() {
        return retryInterval;
    }

    /**
     * Sets the value of the retryInterval property.
     */
    public void setRetryInterval(Long value) {
        this.retryInterval = value;
    }

    /**
     * Gets the value of the credentials property.
     */
    public ServerCredentials getCredentials() {
        return credentials;
    }

    /**
     * Sets the value of the credentials property.
     */
    public void setCredentials(ServerCredentials value) {
        this.credentials = value;
    }

    /**
     * Gets the value of the queueDefinition property.
     */
    public String getQueueDefinition() {
        return queueDefinition;
    }

    /**
     * Sets the value of the queueDefinition property.
     */
    public void setQueueDefinition(String value) {
        this.queueDefinition = value;
    }

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

}
