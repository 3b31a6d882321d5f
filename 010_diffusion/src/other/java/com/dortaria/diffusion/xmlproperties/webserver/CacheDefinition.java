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
 * <p>
 * Java class for the cache complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cache", propOrder = {

})
public class CacheDefinition {

    // 1024000 is 1000 × 1024. The limit is held as an Integer, so a value above 2147483647 cannot
    // be stored.
    @XmlElement(name = "file-size-limit", type = String.class, defaultValue = "1024000")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer fileSizeLimit = 1024000;
    // 10240000 is ten times the default file size limit.
    @XmlElement(name = "cache-size-limit", type = String.class, defaultValue = "10240000")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer cacheSizeLimit = 10240000;
    // Read as milliseconds, 86400000 is 24 × 3600000, one day.
    @XmlElement(name = "file-life-time", type = String.class, defaultValue = "86400000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long fileLifeTime = 86400000L;
    // There is no initializer, so debug is null when the attribute is absent, and isDebug maps
    // that case to false.
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the fileSizeLimit property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getFileSizeLimit() {
        return fileSizeLimit;
    }

    /**
     * Sets the value of the fileSizeLimit property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setFileSizeLimit(Integer value) {
        this.fileSizeLimit = value;
    }

    /**
     * Gets the value of the cacheSizeLimit property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getCacheSizeLimit() {
        return cacheSizeLimit;
    }

    /**
     * Sets the value of the cacheSizeLimit property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setCacheSizeLimit(Integer value) {
        this.cacheSizeLimit = value;
    }

    /**
     * Gets the value of the fileLifeTime property.
     * 
     * @return possible object is {@link Long }
     */
    public Long getFileLifeTime() {
        return fileLifeTime;
    }

    /**
     * Sets the value of the fileLifeTime property.
     * 
     * @param value allowed object is {@link Long }
     */
    public void setFileLifeTime(Long value) {
        this.fileLifeTime = value;
    }

    /**
     * Gets the value of the debug property, false when unset.
     * 
     * @return the debug flag
     */
    public boolean isDebug() {
        if (debug == null) {
            // The fallback goes through the adapter, so an unset flag is read the same way as an
            // explicit debug="false".
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setDebug(Boolean value) {
        // Passing null restores the unset state, and isDebug then falls back again.
        this.debug = value;
    }

}
