package com.dortaria.diffusion.xmlproperties.logs;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.LogLevelXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for logs complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logs", propOrder = {
    "consoleLogLevel",
    "logMessageData",
    "serverLog",
    "defaultLogDirectory",
    "asyncLogging",
    "loggingQueueSize",
    "threadNameLogging",
    "logs"
})
@XmlRootElement(name = "logs")
public class Logs {

    // The initializer block below gives this field its value when the element is absent. The
    // annotation's defaultValue string and the initializer value must be kept equal.
    @XmlElement(name = "console-log-level", defaultValue = "INFO")
    @XmlJavaTypeAdapter(LogLevelXmlAdapter.class)
    protected String consoleLogLevel;

    // type = String.class means the adapter reads the element as text and converts it to a
    // Boolean.
    @XmlElement(name = "log-message-data", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean logMessageData;

    // This is required but has no initializer value, so it stays null until unmarshalling or the
    // setter fills it.
    @XmlElement(name = "server-log", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String serverLog;

    @XmlElement(name = "default-log-directory", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String defaultLogDirectory;

    @XmlElement(name = "async-logging", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean asyncLogging;

    // The string "131072" is the same number as the initializer's 128 * 1024. Change both
    // together.
    @XmlElement(name = "logging-queue-size", type = String.class, defaultValue = "131072")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer loggingQueueSize;

    @XmlElement(name = "thread-name-logging", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean threadNameLogging;

    // This stays null until getLogs() is first called or unmarshalling fills it.
    @XmlElement(name = "log")
    protected List<XmlLogDefinition> logs;

    {
        // Instance initializers run before unmarshalling sets any field, so an element missing
        // from the XML keeps these values. Each value mirrors the defaultValue on its field.
        consoleLogLevel = "INFO";
        logMessageData = true;
        asyncLogging = true;
        // 128 * 1024 = 131072, which matches the defaultValue on loggingQueueSize.
        loggingQueueSize = (128 * 1024);
        threadNameLogging = true;
    }

    /**
     * Gets the value of the consoleLogLevel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConsoleLogLevel() {
        return consoleLogLevel;
    }

    /**
     * Sets the value of the consoleLogLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConsoleLogLevel(String value) {
        this.consoleLogLevel = value;
    }

    /**
     * Gets the value of the logMessageData property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isLogMessageData() {
        // This returns a Boolean, and the setter accepts null, so unboxing the result can throw.
        return logMessageData;
    }

    /**
     * Sets the value of the logMessageData property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setLogMessageData(Boolean value) {
        this.logMessageData = value;
    }

    /**
     * Gets the value of the serverLog property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerLog() {
        return serverLog;
    }

    /**
     * Sets the value of the serverLog property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerLog(String value) {
        this.serverLog = value;
    }

    /**
     * Gets the value of the defaultLogDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultLogDirectory() {
        return defaultLogDirectory;
    }

    /**
     * Sets the value of the defaultLogDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultLogDirectory(String value) {
        this.defaultLogDirectory = value;
    }

    /**
     * Gets the value of the asyncLogging property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isAsyncLogging() {
        return asyncLogging;
    }

    /**
     * Sets the value of the asyncLogging property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setAsyncLogging(Boolean value) {
        this.asyncLogging = value;
    }

    /**
     * Gets the value of the loggingQueueSize property.
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     *     
     */
    public Integer getLoggingQueueSize() {
        return loggingQueueSize;
    }

    /**
     * Sets the value of the loggingQueueSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     *     
     */
    public void setLoggingQueueSize(Integer value) {
        this.loggingQueueSize = value;
    }

    /**
     * Gets the value of the threadNameLogging property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isThreadNameLogging() {
        return threadNameLogging;
    }

    /**
     * Sets the value of the threadNameLogging property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setThreadNameLogging(Boolean value) {
        this.threadNameLogging = value;
    }

    /**
     * Gets the value of the logs property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the logs property.</p>
     * 
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getLogs().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link XmlLogDefinition }
     * 
     * 
     */
    public List<XmlLogDefinition> getLogs() {
        // The list is created on first access, so this never returns null. Callers add to the live
        // list, not a copy.
        if (logs == null) {
            logs = new ArrayList<>();
        }
        return this.logs;
    }

}
