package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Only addresses and locales are elements, so only they appear in propOrder. name, type and
 * automatic are attributes, which propOrder must not list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policy", propOrder = {
    "addresses",
    "locales"
})
public class Policy {

    // With no XmlElement annotation, the element name defaults to the field name, addresses. This
    // field stays null when the element is absent, unlike the list getters.
    protected Addresses addresses;
    @XmlElement(name = "locale")
    protected List<Locale> locales;
    // required only shapes the schema. Unmarshalling without schema validation does not reject a
    // policy that lacks name or type, so these may still be null.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "type", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String type;
    // Kept as a nullable Boolean so an absent attribute can be told apart from an explicit false.
    // isAutomatic turns null into true.
    @XmlAttribute(name = "automatic")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean automatic;

    /**
     * Gets the value of the addresses property.
     *
     * @return
     *     possible object is
     *     {@link Addresses }
     */
    public Addresses getAddresses() {
        return this.addresses;
    }

    /**
     * Sets the value of the addresses property.
     *
     * @param value
     *     allowed object is
     *     {@link Addresses }
     */
    public void setAddresses(Addresses value) {
        this.addresses = value;
    }

    /**
     * Gets the value of the locale property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the locale property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocales().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Locale }
     *
     *
     */
    public List<Locale> getLocales() {
        if (locales == null) {
            locales = new ArrayList<Locale>();
        }
        return this.locales;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the automatic property, true if not set.
     *
     * @return the automatic flag
     */
    public boolean isAutomatic() {
        // The default goes through the same adapter as document values, so "true" is parsed by its
        // rules rather than written as a literal. setAutomatic(null) restores this default.
        if (automatic == null) {
            return new BooleanXmlAdapter().unmarshal("true");
        } else {
            return automatic;
        }
    }

    /**
     * Sets the value of the automatic property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setAutomatic(Boolean value) {
        this.automatic = value;
    }
}
