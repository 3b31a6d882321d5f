package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for selector-thread-pools complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selector-thread-pools", propOrder = {
    "_default",
    "selectorThreadPoolDefinitions"
})
public class SelectorThreadPools {

    // The Java field is named _default because default is a reserved word. The XML element is
    // still "default". It is optional and null when absent.
    @XmlElement(name = "default")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String _default;

    // There is no setter; the list is created lazily by the getter. The field is null until the
    // getter first runs or unmarshalling fills it.
    @XmlElement(name = "selector-thread-pool-definition", required = true)
    protected List<SelectorThreadPoolDefinition> selectorThreadPoolDefinitions;

    /**
     * Gets the value of the default property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefault() {
        return _default;
    }

    /**
     * Sets the value of the default property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefault(String value) {
        this._default = value;
    }

    /**
     * Gets the value of the selectorThreadPoolDefinitions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the selectorThreadPoolDefinitions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSelectorThreadPoolDefinitions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SelectorThreadPoolDefinition }
     * 
     * 
     */
    public List<SelectorThreadPoolDefinition> getSelectorThreadPoolDefinitions() {
        // The list is created on first access, so this getter never returns null. Callers add
        // items to the returned live list, and those items become part of this object.
        if (selectorThreadPoolDefinitions == null) {
            selectorThreadPoolDefinitions = new ArrayList<SelectorThreadPoolDefinition>();
        }
        return this.selectorThreadPoolDefinitions;
    }

}
