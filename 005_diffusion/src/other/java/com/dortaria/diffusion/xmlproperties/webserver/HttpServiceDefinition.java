package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Elements must appear in this order: class, url-pattern, log, max-inbound-request-size, then any
 * property elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "http-service", propOrder = {
    "clazz",
    "urlPattern",
    "log",
    "maxInboundRequestSize",
    "properties"
})
public class HttpServiceDefinition {

    // The element is named class, a Java keyword, hence the field name clazz.
    @XmlElement(name = "class", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String clazz;
    @XmlElement(name = "url-pattern", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String urlPattern;
    // Without @XmlElement the element name comes from the field, log; it is optional and stays
    // null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String log;
    // No default, so this is null when the element is absent; Integer caps it at 2147483647 bytes.
    @XmlElement(name = "max-inbound-request-size", type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxInboundRequestSize;
    // Zero or more property elements, kept in document order.
    @XmlElement(name = "property")
    protected List<Property> properties;
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * @return Fully qualified class name of the HttpRequestFactory
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * @param value Fully qualified class name of the HttpRequestFactory
     */
    public void setClazz(String value) {
        this.clazz = value;
    }

    /**
     * @return Url pattern to match incoming requests against
     */
    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * @param value Url pattern to match incoming requests against
     */
    public void setUrlPattern(String value) {
        this.urlPattern = value;
    }

    /**
     * @return name of the log that this HTTP access events are logged to
     */
    public String getLog() {
        return log;
    }

    /**
     * @param value name of the log that this HTTP access events are logged to
     */
    public void setLog(String value) {
        this.log = value;
    }

    /**
     * @return the maximum size of an inbound HTTP message for application channel clients
     */
    public Integer getMaxInboundRequestSize() {
        return maxInboundRequestSize;
    }

    /**
     * @param value the maximum size of an inbound HTTP message for application channel clients
     */
    public void setMaxInboundRequestSize(Integer value) {
        this.maxInboundRequestSize = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the properties property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperties().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Property }
     * 
     * 
     */
    public List<Property> getProperties() {
        // Created on first access, so callers get an empty list rather than null when no property
        // elements were read.
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }

    /**
     * @return Name of service
     */
    public String getName() {
        return name;
    }

    /**
     * @param value Name of service
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * @return {@code true} if this service should be placed in debug mode
     */
    public boolean isDebug() {
        // An absent debug attribute falls back to the adapter's reading of "false", so the
        // primitive return never unboxes null.
        if (debug == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * @param value {@code true} if this service should be placed in debug mode
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
