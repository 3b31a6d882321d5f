package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for jms-artefact-map complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="jms-artefact-map">
 *   <complexContent>
 *     <attribute name="jms" use="required" type="{}topic-path-type" />
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jms-artefact-map")
public class JmsArtefactMap {

    /**
     * Required, and typed as a topic path in the schema. Without schema validation a missing
     * attribute leaves it null.
     */
    @XmlAttribute(name = "jms", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String jms;
    /**
     * Boxed, so an absent attribute stays distinguishable from an explicit false.
     */
    @XmlAttribute(name = "descendants")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean descendants;

    /**
     * Gets the value of the jms property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getJms() {
        return jms;
    }

    /**
     * Sets the value of the jms property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setJms(String value) {
        this.jms = value;
    }

    /**
     * Gets the value of the descendants property.
     *
     * @return
     *     the descendants flag, false if not set
     *
     */
    public boolean isDescendants() {
        // An absent attribute is read as false by passing "false" through the same adapter that
        // parses the attribute. A change to the adapter therefore changes the default too.
        if (descendants == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return descendants;
        }
    }

    /**
     * Sets the value of the descendants property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setDescendants(Boolean value) {
        this.descendants = value;
    }

}
