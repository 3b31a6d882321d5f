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
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * HTTP or Client service settings.
 *
 * <p>
 * Java class for http-service complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "http-service", propOrder = { "clazz", "urlPattern", "log", "maxInboundRequestSize", "properties" })
public class HttpServiceDefinition {

    // The XML element is <class>, which is a Java keyword, hence the field name clazz. propOrder
    // must use clazz, the field name.
    @XmlElement(name = "class", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String clazz;
    // Nothing in this class checks required, so getClazz and getUrlPattern return null when the
    // element was missing.
    @XmlElement(name = "url-pattern", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String urlPattern;
    // Without @XmlElement, the element name comes from the field, <log>. The element is optional
    // and the field stays null when it is absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String log;
    // Unlike the same element in ClientServiceDefinition, this has no default, so null means
    // unset.
    @XmlElement(name = "max-inbound-request-size", type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer maxInboundRequestSize;
    // These are repeated <property> elements with no wrapper, kept in the list in document order.
    @XmlElement(name = "property")
    protected List<Property> properties;
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the clazz property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getClazz() {
        // The value is the class name text as written; this method neither loads nor checks it.
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setClazz(String value) {
        this.clazz = value;
    }

    /**
     * Gets the value of the urlPattern property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * Sets the value of the urlPattern property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setUrlPattern(String value) {
        this.urlPattern = value;
    }

    /**
     * Gets the value of the log property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getLog() {
        // This returns null when <log> was absent.
        return log;
    }

    /**
     * Sets the value of the log property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setLog(String value) {
        this.log = value;
    }

    /**
     * Gets the value of the maxInboundRequestSize property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getMaxInboundRequestSize() {
        // This returns null when the element was absent.
        return maxInboundRequestSize;
    }

    /**
     * Sets the value of the maxInboundRequestSize property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setMaxInboundRequestSize(Integer value) {
        this.maxInboundRequestSize = value;
    }

    /**
     * Gets the value of the properties property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the properties property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperties().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Property }
     *
     */
    public List<Property> getProperties() {
        // This uses lazy creation, so it never returns null.
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getName() {
        // This returns null if the name attribute was absent.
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
     * Gets the value of the debug property.
     *
     */
    public boolean isDebug() {
        if (debug == null) {
            // An absent debug attribute yields what debug="false" would unmarshal to.
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     *
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
