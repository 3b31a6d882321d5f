package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * File cache config settings.
 *
 * <p>
 * Java class for cache complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cache", propOrder = { "fileSizeLimit", "cacheSizeLimit", "fileLifeTime" })
public class CacheDefinition {

    // With type = String.class, the adapter converts between the XML text and the Integer field.
    // JAXB leaves a field untouched when it finds no element for it, so the initializer supplies
    // the value when the element is absent; keep it equal to defaultValue. For example, 1024000
    // bytes is 1000 × 1024.
    @XmlElement(name = "file-size-limit", type = String.class, defaultValue = "1024000")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer fileSizeLimit = 1024000;
    // The default cache limit, 10240000, is ten times the per-file default.
    @XmlElement(name = "cache-size-limit", type = String.class, defaultValue = "10240000")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer cacheSizeLimit = 10240000;
    // 86400000 ms is 24 hours, or 86400 seconds.
    @XmlElement(name = "file-life-time", type = String.class, defaultValue = "86400000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long fileLifeTime = 86400000L;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the fileSizeLimit property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getFileSizeLimit() {
        return fileSizeLimit;
    }

    /**
     * Sets the value of the fileSizeLimit property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setFileSizeLimit(Integer value) {
        // Setting null here stores null for the getter, because the default lives only in the
        // initializer.
        this.fileSizeLimit = value;
    }

    /**
     * Gets the value of the cacheSizeLimit property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getCacheSizeLimit() {
        return cacheSizeLimit;
    }

    /**
     * Sets the value of the cacheSizeLimit property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setCacheSizeLimit(Integer value) {
        this.cacheSizeLimit = value;
    }

    /**
     * Gets the value of the fileLifeTime property.
     *
     * @return possible object is
     * {@link Long }
     *
     */
    public Long getFileLifeTime() {
        return fileLifeTime;
    }

    /**
     * Sets the value of the fileLifeTime property.
     *
     * @param value allowed object is
     * {@link Long }
     *
     */
    public void setFileLifeTime(Long value) {
        this.fileLifeTime = value;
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
