package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for artefact-names complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <attribute name="jms" use="required" type="{}binding-string-type" />
 *     <attribute name="diffusion" use="required" type="{}name-string-type" />
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "artefact-names")
public class ArtefactNames {

    /**
     * The "required" flag is only enforced when the unmarshaller validates against a schema.
     * Otherwise a missing attribute leaves the field null.
     */
    @XmlAttribute(name = "jms", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String jms;
    /**
     * Required like jms. It passes through the same StringXmlAdapter on both read and write.
     */
    @XmlAttribute(name = "diffusion", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String diffusion;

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
     * Gets the value of the diffusion property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDiffusion() {
        return diffusion;
    }

    /**
     * Sets the value of the diffusion property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDiffusion(String value) {
        this.diffusion = value;
    }

}
