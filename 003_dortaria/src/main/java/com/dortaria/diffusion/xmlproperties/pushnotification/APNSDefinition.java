package com.dortaria.diffusion.xmlproperties.pushnotification;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for APNS-definition complex Type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "APNS-definition", propOrder = {"certificate", "passphrase", "production"})
public class APNSDefinition {

    // Certificate and passphrase are required elements, read as text through StringXmlAdapter.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String certificate;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String passphrase;
    // The field initializer supplies false when the element is absent, because unmarshalling only
    // sets fields that appear. A written value replaces it through BooleanXmlAdapter.
    @XmlElement(required = true, type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean production = false;
    // Required attribute naming this definition.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the certificate property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getCertificate() {
        return certificate;
    }

    /**
     * Sets the value of the certificate property.
     *
     * @param value allowed object is {@link String }
     */
    public void setCertificate(String value) {
        this.certificate = value;
    }

    /**
     * Gets the value of the passphrase property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getPassphrase() {
        return passphrase;
    }

    /**
     * Sets the value of the passphrase property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPassphrase(String value) {
        this.passphrase = value;
    }

    /**
     * Gets the value of the production property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public Boolean isProduction() {
        // Still null if setProduction(null) was called, so callers unboxing the result can throw.
        return production;
    }

    /**
     * Sets the value of the production property.
     *
     * @param value allowed object is {@link Boolean }
     */
    public void setProduction(Boolean value) {
        this.production = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }
}
