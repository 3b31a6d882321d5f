package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Child elements may appear in any order; debug is an attribute of the cache element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cache", propOrder = {
})
public class CacheDefinition {

    // BytesXmlAdapter converts the text into an Integer, so the largest value is 2147483647 bytes;
    // the default 1024000 bytes is 1000 KiB.
    @XmlElement(name = "file-size-limit", type = String.class, defaultValue = "1024000")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer fileSizeLimit = 1024000;
    // Default 10240000 bytes, ten times the per-file default of 1024000.
    @XmlElement(name = "cache-size-limit", type = String.class, defaultValue = "10240000")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer cacheSizeLimit = 10240000;
    // Default 86400000 ms, which is 24 hours.
    @XmlElement(name = "file-life-time", type = String.class, defaultValue = "86400000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long fileLifeTime = 86400000L;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * @return Maximum size of a file in the cache, in bytes
     */
    public Integer getFileSizeLimit() {
        return fileSizeLimit;
    }

    /**
     * @param value Maximum size of a file in the cache, in bytes
     */
    public void setFileSizeLimit(Integer value) {
        this.fileSizeLimit = value;
    }

    /**
     * @return Maximum size of the cache, in bytes
     */
    public Integer getCacheSizeLimit() {
        return cacheSizeLimit;
    }

    /**
     * @param value Maximum size of the cache, in bytes
     */
    public void setCacheSizeLimit(Integer value) {
        this.cacheSizeLimit = value;
    }

    /**
     * @return Maximum age of a file in the cache, in milliseconds
     */
    public Long getFileLifeTime() {
        return fileLifeTime;
    }

    /**
     * @param value Maximum age of a file in the cache, in milliseconds
     */
    public void setFileLifeTime(Long value) {
        this.fileLifeTime = value;
    }

    /**
     * Gets the value of the debug property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isDebug() {
        // An absent debug attribute leaves the field null, and the getter then falls back to the
        // adapter's reading of "false", so the primitive return never unboxes null.
        if (debug == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
