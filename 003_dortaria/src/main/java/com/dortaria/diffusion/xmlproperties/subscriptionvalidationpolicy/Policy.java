package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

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
 * A subscription validation policy.
 *
 * <p>
 * Java class for policy complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policy", propOrder = { "addresses", "locales" })
public class Policy {

    // Without @XmlElement, this child element takes the field name, <addresses>. Locales are
    // repeated <locale> elements with no wrapper.
    protected Addresses addresses;
    @XmlElement(name = "locale")
    protected List<Locale> locales;
    // The getters still return null when name or type was never set, so callers cannot rely on
    // required alone.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "type", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String type;
    @XmlAttribute(name = "automatic")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean automatic;
    // Unlike automatic, this attribute has no adapter, so JAXB's own boolean handling converts its
    // text.
    @XmlAttribute(name = "validate-children")
    protected Boolean validateChildren;

    /**
     * Gets the value of the addresses property.
     *
     * @return possible object is
     * {@link Addresses }
     *
     */
    public Addresses getAddresses() {
        return addresses;
    }

    /**
     * Sets the value of the addresses property.
     *
     * @param value allowed object is
     * {@link Addresses }
     *
     */
    public void setAddresses(Addresses value) {
        this.addresses = value;
    }

    /**
     * Gets the value of the locales property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the locales property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocales().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Locale }
     *
     */
    public List<Locale> getLocales() {
        // This uses lazy creation, so it never returns null. The list returned is the stored one.
        if (locales == null) {
            locales = new ArrayList<Locale>();
        }
        return this.locales;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the automatic property.
     *
     */
    public boolean isAutomatic() {
        if (automatic == null) {
            // An absent attribute yields whatever automatic="true" would unmarshal to, so absent
            // and "true" behave alike.
            return new BooleanXmlAdapter().unmarshal("true");
        } else {
            return automatic;
        }
    }

    /**
     * Sets the value of the automatic property.
     *
     */
    public void setAutomatic(Boolean value) {
        // Passing null brings back the default computed in isAutomatic.
        this.automatic = value;
    }

    /**
     * Gets the value of the validateChildren property.
     *
     */
    public boolean isValidateChildren() {
        if (validateChildren == null) {
            // An absent validate-children attribute counts as false.
            return false;
        } else {
            return validateChildren;
        }
    }

    /**
     * Sets the value of the validateChildren property.
     *
     */
    public void setValidateChildren(Boolean value) {
        this.validateChildren = value;
    }

}
