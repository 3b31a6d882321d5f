package com.dortaria.diffusion.xmlproperties.twitter;

import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Client configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-definition", propOrder = {
    "stackSize",
    "maxIdsPerCredentials",
    "maxKeywordsPerCredentials",
    "processForMillis",
    "backoff"
})
public class ClientDefinition {

    // The XML text reaches the adapter as a String. stackSize and processForMillis use
    // PositiveNonZeroIntXmlAdapter, and the two per-credentials limits use PositiveIntXmlAdapter.
    @XmlElement(name = "stack-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer stackSize;
    @XmlElement(name = "max-ids-per-credentials", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxIdsPerCredentials;
    @XmlElement(name = "max-keywords-per-credentials", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxKeywordsPerCredentials;
    @XmlElement(name = "process-for-millis", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer processForMillis;
    // No name is given, so the element is matched as "backoff", taken from the field name.
    // Renaming the field changes the XML it expects.
    @XmlElement(required = true)
    protected Backoff backoff;

    /**
     * Gets the value of the stackSize property.
     */
    public Integer getStackSize() {
        // This may be null if the element was absent and the document was not validated against a
        // schema. Unboxing it then throws NullPointerException.
        return stackSize;
    }

    /**
     * Sets the value of the stackSize property.
     */
    public void setStackSize(Integer value) {
        // Under field access JAXB fills fields directly, so code placed in setters does not run
        // during unmarshalling.
        this.stackSize = value;
    }

    /**
     * Gets the value of the maxIdsPerCredentials property.
     */
    public Integer getMaxIdsPerCredentials() {
        return maxIdsPerCredentials;
    }

    /**
     * Sets the value of the maxIdsPerCredentials property.
     */
    public void setMaxIdsPerCredentials(Integer value) {
        this.maxIdsPerCredentials = value;
    }

    /**
     * Gets the value of the maxKeywordsPerCredentials property.
     */
    public Integer getMaxKeywordsPerCredentials() {
        return maxKeywordsPerCredentials;
    }

    /**
     * Sets the value of the maxKeywordsPerCredentials property.
     */
    public void setMaxKeywordsPerCredentials(Integer value) {
        this.maxKeywordsPerCredentials = value;
    }

    /**
     * Gets the value of the processForMillis property.
     */
    public Integer getProcessForMillis() {
        return processForMillis;
    }

    /**
     * Sets the value of the processForMillis property.
     */
    public void setProcessForMillis(Integer value) {
        this.processForMillis = value;
    }

    /**
     * Gets the value of the backoff property.
     */
    public Backoff getBackoff() {
        // This is null when the backoff element is missing, so callers must check it before
        // reading its values.
        return backoff;
    }

    /**
     * Sets the value of the backoff property.
     */
    public void setBackoff(Backoff value) {
        this.backoff = value;
    }

}
