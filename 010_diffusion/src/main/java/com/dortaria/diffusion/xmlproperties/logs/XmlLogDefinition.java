package com.dortaria.diffusion.xmlproperties.logs;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.LogLevelXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.TimeUnitXmlAdapter;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Fields are bound directly, so the getters and setters below play no part in unmarshalling. The
 * empty propOrder lets child elements appear in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "log", propOrder = {

})
public class XmlLogDefinition {

    @XmlElement(name = "log-directory", required = false)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String logDirectory;

    // The initializer and defaultValue must stay equal. An absent element never touches the field,
    // so the initializer is what the caller sees. The default holds one %s placeholder.
    @XmlElement(name = "file-pattern", required = false, defaultValue = "%s.log")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String filePattern = "%s.log";

    @XmlElement(required = false, defaultValue = "INFO")
    @XmlJavaTypeAdapter(LogLevelXmlAdapter.class)
    protected String level = "INFO";

    // type = String.class makes the element read as text, which BooleanXmlAdapter then turns into
    // the Boolean field. The same pattern applies to the other typed elements below.
    @XmlElement(name = "xml-format", type = String.class, required = false, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean xmlFormat = false;

    // Defaults to 0 when the element is absent, kept in step with defaultValue.
    @XmlElement(name = "file-limit", type = String.class, required = false, defaultValue = "0")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer fileLimit = 0;

    @XmlElement(name = "file-append", type = String.class, required = false, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean fileAppend = false;

    // Defaults to 1 when absent. The initializer is not passed through
    // PositiveNonZeroIntXmlAdapter, which runs only on XML text.
    @XmlElement(name = "file-count", type = String.class, required = false, defaultValue = "1")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer fileCount = 1;

    @XmlElement(name = "rotate-daily", type = String.class, required = false, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean rotateDaily = false;

    // Unlike the other strings, this attribute has no StringXmlAdapter, so its raw attribute text
    // is stored. required = true shapes the schema, but without schema validation a missing name
    // unmarshals as null.
    @XmlAttribute(name = "name", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;

    // Neither rotation attribute has an initializer or default, so each is null unless present in
    // the XML. Callers must check for null before unboxing.
    @XmlAttribute(name = "rotation-period", required = false)
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer rotationPeriod;

    @XmlAttribute(name = "rotation-unit", required = false)
    @XmlJavaTypeAdapter(TimeUnitXmlAdapter.class)
    protected TimeUnit rotationUnit;

    /**
     * Gets the value of the logDirectory property.
     */
    public String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Sets the value of the logDirectory property.
     */
    public void setLogDirectory(String value) {
        this.logDirectory = value;
    }

    /**
     * Gets the value of the filePattern property.
     */
    public String getFilePattern() {
        return filePattern;
    }

    /**
     * Sets the value of the filePattern property.
     */
    public void setFilePattern(String value) {
        this.filePattern = value;
    }

    /**
     * Gets the value of the level property.
     */
    public String getLevel() {
        return level;
    }

    /**
     * Sets the value of the level property.
     */
    public void setLevel(String value) {
        this.level = value;
    }

    /**
     * Gets the value of the xmlFormat property.
     */
    public Boolean isXmlFormat() {
        return xmlFormat;
    }

    /**
     * Sets the value of the xmlFormat property.
     */
    public void setXmlFormat(Boolean value) {
        this.xmlFormat = value;
    }

    /**
     * Gets the value of the fileLimit property.
     */
    public Integer getFileLimit() {
        return fileLimit;
    }

    /**
     * Sets the value of the fileLimit property.
     */
    public void setFileLimit(Integer value) {
        this.fileLimit = value;
    }

    /**
     * Gets the value of the fileAppend property.
     */
    public Boolean isFileAppend() {
        return fileAppend;
    }

    /**
     * Sets the value of the fileAppend property.
     */
    public void setFileAppend(Boolean value) {
        this.fileAppend = value;
    }

    /**
     * Gets the value of the fileCount property.
     */
    public Integer getFileCount() {
        return fileCount;
    }

    /**
     * Sets the value of the fileCount property.
     */
    public void setFileCount(Integer value) {
        this.fileCount = value;
    }

    /**
     * Gets the value of the rotateDaily property.
     */
    public Boolean isRotateDaily() {
        return rotateDaily;
    }

    /**
     * Sets the value of the rotateDaily property.
     */
    public void setRotateDaily(Boolean value) {
        this.rotateDaily = value;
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

    /**
     * Gets the value of the rotationPeriod property.
     */
    public Integer getRotationPeriod() {
        return rotationPeriod;
    }

    /**
     * Sets the value of the rotationPeriod property.
     */
    public void setRotationPeriod(Integer value) {
        this.rotationPeriod = value;
    }

    /**
     * Gets the value of the rotationUnit property.
     */
    public TimeUnit getRotationUnit() {
        return rotationUnit;
    }

    /**
     * Sets the value of the rotationUnit property.
     */
    public void setRotationUnit(TimeUnit value) {
        this.rotationUnit = value;
    }

}
