package com.dortaria.diffusion.xmlproperties.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of a connectors document, holding the repeated connector elements in document
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connectors", propOrder = {
    "connectors"
})
@XmlRootElement(name = "connectors")
public class Connectors {

    @XmlElement(name = "connector")
    protected List<ConnectorDefinition> connectors;

    /**
     * Gets the value of the connector property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the connector property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConnectors().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConnectorDefinition }
     *
     *
     */
    public List<ConnectorDefinition> getConnectors() {
        // Created on first access, so a document with no connector element still gives an empty
        // list rather than null. Changes to the returned list change this object.
        if (connectors == null) {
            connectors = new ArrayList<ConnectorDefinition>();
        }
        return this.connectors;
    }
}
