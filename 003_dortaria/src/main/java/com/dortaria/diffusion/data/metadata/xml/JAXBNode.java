package com.dortaria.diffusion.data.metadata.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "node")
@XmlSeeAlso({
    JAXBRecord.class,
    JAXBField.class
})
public class JAXBNode {

    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute
    protected String multiplicity;


    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }


    /**
     * Gets the value of the multiplicity property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMultiplicity() {
        // A missing attribute reads as "1", and setting null brings that default back. The text is
        // not parsed here.
        if (multiplicity == null) {
            return "1";
        } else {
            return multiplicity;
        }
    }


    /**
     * Sets the value of the multiplicity property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMultiplicity(String value) {
        this.multiplicity = value;
    }

}
