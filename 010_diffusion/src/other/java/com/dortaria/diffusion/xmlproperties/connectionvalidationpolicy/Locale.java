package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *                 Controls l10n of validation errors.
 *             
 * 
 * <p>Java class for locale complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="locale">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="country" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="language" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locale", propOrder = {

})
public class Locale {

    /**
     * at path: /diffusion/connection-validation-policy/locale
     */
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String country;
    /**
     * at path: /diffusion/connection-validation-policy/locale
     */
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String language;

    /**
     * Gets the value of the country property.
     * 
     * <p>
     * Value is owned by: /diffusion/connection-validation-policy/locale
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCountry() {
        // Both elements are optional and have no default, so this is null when country was not
        // configured. In this package the simple name Locale means this class, so code here
        // needing java.util.Locale must use the full name.
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * <p>
     * Value is owned by: /diffusion/connection-validation-policy/locale
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCountry(final String value) {
        // Null is stored as given and means no country.
        this.country = value;
    }

    /**
     * Gets the value of the language property.
     * 
     * <p>
     * Value is owned by: /diffusion/connection-validation-policy/locale
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLanguage() {
        // Optional like country, with no default. It is null when the language element was absent.
        return language;
    }

    /**
     * Sets the value of the language property.
     * 
     * <p>
     * Value is owned by: /diffusion/connection-validation-policy/locale
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setLanguage(final String value) {
        // Null is stored as given and means no language.
        this.language = value;
    }

}
