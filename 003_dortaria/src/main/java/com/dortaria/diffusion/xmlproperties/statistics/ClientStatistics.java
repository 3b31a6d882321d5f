package com.dortaria.diffusion.xmlproperties.statistics;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for client-statistics complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="client-statistics">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}log-name" minOccurs="0"/>
 *         &lt;element ref="{}output-frequency" minOccurs="0"/>
 *         &lt;element ref="{}reset-frequency" minOccurs="0"/>
 *         &lt;element ref="{}monitor-instances" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-statistics", propOrder = {
    "logName",
    "outputFrequency",
    "resetFrequency",
    "monitorInstances"
})
public class ClientStatistics {

	// With FIELD access JAXB reads and writes these fields directly, so the setters below are not
	// called during unmarshal. logName has no initializer and stays null when log-name is absent.
	@XmlElement(name = "log-name")
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String logName;
    
    // The initializer supplies 3600000 when output-frequency is absent, because JAXB builds the
    // object with its no-arg constructor and only assigns the elements it finds. Keep it equal to
    // defaultValue. type = String.class makes the XML side text, which MillisXmlAdapter converts
    // to Long.
    @XmlElement(name = "output-frequency", defaultValue = "3600000", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long outputFrequency = 3600000L;
    
    // Same default rule as output-frequency. The two values are set independently, so changing one
    // leaves the other at 3600000.
    @XmlElement(name = "reset-frequency", defaultValue = "3600000", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long resetFrequency = 3600000L;
    
    @XmlElement(name = "monitor-instances", defaultValue = "false", type = String.class)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean monitorInstances = false;
    
    // required only shapes the schema. With no initializer the field is null until it is set or
    // unmarshalled, so unboxing it can throw.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the logName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLogName() {
        return logName;
    }

    /**
     * Sets the value of the logName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLogName(String value) {
        this.logName = value;
    }

    /**
     * Gets the value of the outputFrequency property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getOutputFrequency() {
        return outputFrequency;
    }

    /**
     * Sets the value of the outputFrequency property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setOutputFrequency(Long value) {
        // Passing null replaces the 3600000 default, and a null element is left out when
        // marshalled.
        this.outputFrequency = value;
    }

    /**
     * Gets the value of the resetFrequency property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getResetFrequency() {
        return resetFrequency;
    }

    /**
     * Sets the value of the resetFrequency property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setResetFrequency(Long value) {
        this.resetFrequency = value;
    }

    /**
     * Gets the value of the monitorInstances property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isMonitorInstances() {
        // JAXB reads the field, so this is-named getter on a Boolean wrapper plays no part in
        // binding.
        return monitorInstances;
    }

    /**
     * Sets the value of the monitorInstances property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMonitorInstances(Boolean value) {
        this.monitorInstances = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
