/*
 * Base element for records and fields, carrying the name and multiplicity attributes. @XmlSeeAlso
 * brings both subclasses into the same JAXB context.
 */
package com.dortaria.diffusion.content.metadata.xml;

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

    @XmlAttribute(
        name = "name",
        required = true)
    private String theName;

    @XmlAttribute(name = "multiplicity")
    private String theMultiplicity;


    public String getName() {
        return theName;
    }


    public void setName(String value) {
        theName = value;
    }


    public String getMultiplicity() {
        // A missing multiplicity reads as "1"; otherwise the raw attribute text is returned
        // unparsed.
        if (theMultiplicity == null) {
            return "1";
        } else {
            return theMultiplicity;
        }
    }


    public void setMultiplicity(String value) {
        theMultiplicity = value;
    }

}
