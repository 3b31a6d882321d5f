package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for geo-ip complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="geo-ip"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="file-name" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="enabled" type="{}boolean-string" default="true" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "geo-ip", propOrder = {
    "fileName"
})
public class GeoIp {

    // Optional; null when file-name is absent.
    @XmlElement(name = "file-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String fileName;
    // Left null when the attribute is absent, so marshalling writes no enabled attribute. The
    // documented default of true is applied in isEnabled instead.
    @XmlAttribute(name = "enabled")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * @return String
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * @return boolean
     */
    public boolean isEnabled() {
        if (enabled == null) {
            // The default goes through the same adapter as a written value, so an absent attribute
            // reads the same as enabled="true".
            return new BooleanXmlAdapter().unmarshal("true");
        } else {
            // Unboxed to the primitive return type; a non-null field always gives a plain true or
            // false.
            return enabled;
        }
    }

    /**
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
