package com.dortaria.diffusion.xmlproperties.logs;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for logs complex type.
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * <pre>
 * &lt;complexType name="logs">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="default-log-directory" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="console-monitored-log" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logs", propOrder = {
    "defaultLogDirectory",
    "consoleMonitoredLog"
})
@XmlRootElement(name = "logs")
public class Logs {

    // With field access, JAXB sets this field directly, so setDefaultLogDirectory is not called
    // while reading XML. The element is optional and stays null when absent. The propOrder writes
    // it before console-monitored-log.
    @XmlElement(name = "default-log-directory")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String defaultLogDirectory;

    // This element is also optional and stays null when absent. What StringXmlAdapter returns for
    // the token text is what the field holds.
    @XmlElement(name = "console-monitored-log")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String consoleMonitoredLog;

    /**
     * Gets the value of the defaultLogDirectory property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultLogDirectory() {
        // Returns null when the XML had no default-log-directory element and no setter call
        // supplied one.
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
     * Gets the value of the consoleMonitoredLog property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getConsoleMonitoredLog() {
        // Returns null when the XML had no console-monitored-log element and no setter call
        // supplied one.
        return consoleMonitoredLog;
    }

    /**
     * Sets the value of the consoleMonitoredLog property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConsoleMonitoredLog(String value) {
        this.consoleMonitoredLog = value;
    }

}
