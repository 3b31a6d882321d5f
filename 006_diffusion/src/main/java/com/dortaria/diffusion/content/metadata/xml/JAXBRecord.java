/*
 * Record element holding nested records and fields in one list that keeps document order.
 * JAXBMessage extends it, so a message is the top-level record.
 */
package com.dortaria.diffusion.content.metadata.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A structure of fields and possibly other records.
 * @see JAXBMessage
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "record",
    propOrder = "recordsAndFields"
)
@XmlSeeAlso({
    JAXBMessage.class
})
@XmlRootElement(name = "record")
public class JAXBRecord extends JAXBNode {

    @XmlElements({
        // The element name picks the class, so <record> becomes JAXBRecord and <field> becomes
        // JAXBField.
        @XmlElement(name = "record", type = JAXBRecord.class),
        @XmlElement(name = "field", type = JAXBField.class)
    })
    private List<JAXBNode> recordsAndFields;


    public List<JAXBNode> getRecordsAndFields() {
        // The list is created on first use and there is no setter. Callers add to the returned
        // live list, and it is never null.
        if (recordsAndFields == null) {
            recordsAndFields = new ArrayList<JAXBNode>();
        }
        return recordsAndFields;
    }

}
