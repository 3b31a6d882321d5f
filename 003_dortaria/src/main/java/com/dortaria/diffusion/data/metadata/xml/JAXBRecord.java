package com.dortaria.diffusion.data.metadata.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "record", propOrder = {
    "recordsAndFields"
})
@XmlRootElement(name = "record")
@XmlSeeAlso(JAXBMessage.class)
public class JAXBRecord extends JAXBNode {


    // The element name picks the class: <record> becomes JAXBRecord and <field> becomes JAXBField.
    // Both kinds share one list and keep document order.
    @XmlElements( {
        @XmlElement(name = "record", type = JAXBRecord.class),
            @XmlElement(name = "field", type = JAXBField.class)
    })
    protected List<JAXBNode> recordsAndFields;

    /**
     * Gets the value of the recordsAndFields property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the recordsAndFields property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRecordsAndFields().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link JAXBRecord }
     * {@link JAXBField }
     *
     *
     */
    public List<JAXBNode> getRecordsAndFields() {
        // Created on first access, so this never returns null. There is no setter, so callers
        // change the returned live list.
        if (recordsAndFields == null) {
            recordsAndFields = new ArrayList<JAXBNode>();
        }
        return this.recordsAndFields;
    }

}
