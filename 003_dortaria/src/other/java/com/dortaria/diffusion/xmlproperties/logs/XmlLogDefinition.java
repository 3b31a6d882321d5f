package com.dortaria.diffusion.xmlproperties.logs;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.LogLevelXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for log complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "log", propOrder = {
    "logDirectory",
    "filePattern",
    "level",
    "xmlFormat",
    "fileLimit",
    "fileAppend",
    "fileCount",
    "rotateDaily"
})
public class XmlLogDefinition {

    // This has no initializer value, so it is null when the element is absent.
    @XmlElement(name = "log-directory")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String logDirectory;

    // The defaultValue string must match the initializer's "%s.log".
    @XmlElement(name = "file-pattern", defaultValue = "%s.log")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String filePattern;

    // The element name is the field name, "level", because no name is given.
    @XmlElement(defaultValue = "INFO")
    @XmlJavaTypeAdapter(LogLevelXmlAdapter.class)
    protected String level;

    @XmlElement(name = "xml-format", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean xmlFormat;

    // BytesXmlAdapter converts the text. The default of 0 must match the initializer.
    @XmlElement(name = "file-limit", type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer fileLimit;

    @XmlElement(name = "file-append", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean fileAppend;

    // PositiveNonZeroIntXmlAdapter converts the text. The default of 1 must match the initializer.
    @XmlElement(name = "file-count", type = String.class, defaultValue = "1")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer fileCount;

    @XmlElement(name = "rotate-daily", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean rotateDaily;

    // This attribute is required but has no initializer value, so it is null until set.
    @XmlAttribute(name = "name", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;

    {
        // These run before unmarshalling and cover absent elements. Each must equal the
        // defaultValue string on its field.
        filePattern = "%s.log";
        level = "INFO";
        xmlFormat = false;
        // This is the same 0 as the file-limit defaultValue.
        fileLimit = 0;
        fileAppend = false;
        // This is the same 1 as the file-count defaultValue.
        fileCount = 1;
        rotateDaily = false;
    }

    /**
     * Gets the value of the logDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Sets the value of the logDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLogDirectory(String value) {
        this.logDirectory = value;
    }

    /**
     * Gets the value of the filePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilePattern() {
        return filePattern;
    }

    /**
     * Sets the value of the filePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilePattern(String value) {
        this.filePattern = value;
    }

    /**
     * Gets the value of the level property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLevel() {
        return level;
    }

    /**
     * Sets the value of the level property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLevel(String value) {
        this.level = value;
    }

    /**
     * Gets the value of the xmlFormat property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isXmlFormat() {
        return xmlFormat;
    }

    /**
     * Sets the value of the xmlFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setXmlFormat(Boolean value) {
        this.xmlFormat = value;
    }

    /**
     * Gets the value of the fileLimit property.
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     *     
     */
    public Integer getFileLimit() {
        return fileLimit;
    }

    /**
     * Sets the value of the fileLimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     *     
     */
    public void setFileLimit(Integer value) {
        this.fileLimit = value;
    }

    /**
     * Gets the value of the fileAppend property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isFileAppend() {
        return fileAppend;
    }

    /**
     * Sets the value of the fileAppend property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setFileAppend(Boolean value) {
        this.fileAppend = value;
    }

    /**
     * Gets the value of the fileCount property.
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     *     
     */
    public Integer getFileCount() {
        return fileCount;
    }

    /**
     * Sets the value of the fileCount property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     *     
     */
    public void setFileCount(Integer value) {
        this.fileCount = value;
    }

    /**
     * Gets the value of the rotateDaily property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isRotateDaily() {
        return rotateDaily;
    }

    /**
     * Sets the value of the rotateDaily property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setRotateDaily(Boolean value) {
        this.rotateDaily = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
