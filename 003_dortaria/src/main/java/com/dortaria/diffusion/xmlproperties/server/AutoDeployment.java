package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 *
 *         The type information for the auto deployment.
 * 
 *         The auto deployment must specify the directory that should be
 *         scanned.
 * 
 *         There is an optional scan frequency that defines the number of ms
 *         between auto deployment scans.
 *      
 *
 *
 * <p>Java class for auto-deployment complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="auto-deployment"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}directory"/&gt;
 *         &lt;element name="scan-frequency" type="{}millis-string" form="unqualified" default="5000"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "auto-deployment", propOrder = {
    "directory",
    "scanFrequency"
})
public class AutoDeployment {

    // Required only marks the element in the schema. Unless the unmarshaller validates against a
    // schema, a missing directory element leaves this null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String directory;
    // The XML value is a string that MillisXmlAdapter converts to this Long. JAXB only sets fields
    // for elements it reads, so the initializer is what applies when the element is missing; keep
    // it equal to defaultValue. 5000 ms is five seconds between scans.
    @XmlElement(name = "scan-frequency", type = String.class, defaultValue = "5000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long scanFrequency = 5000L;

    /**
     * The path to the deployment directory.
     * @return String
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * The path to the deployment directory.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDirectory(String value) {
        this.directory = value;
    }

    /**
     * The number of millisenconds between each scan of the deployment directory
     * for deployment files.
     * @return Long
     */
    public Long getScanFrequency() {
        return scanFrequency;
    }

    /**
     * The number of millisenconds between each scan of the deployment directory
     * for deployment files.
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setScanFrequency(Long value) {
        // Null is accepted and replaces the 5000 ms default.
        this.scanFrequency = value;
    }

}
