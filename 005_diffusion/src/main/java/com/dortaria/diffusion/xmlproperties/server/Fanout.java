package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Zero or more connection elements, with no attribute or other child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fanout", propOrder = {
    "connections"
})
public class Fanout {

    @XmlElement(name = "connection")
    protected List<FanoutConnection> connections;

    /**
     * Gets the value of the connections property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the connections property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConnections().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FanoutConnection }
     * 
     * 
     */
    public List<FanoutConnection> getConnections() {
        // Lazily created so an empty fanout reads as an empty list, not null; add connections
        // through the returned list.
        if (connections == null) {
            connections = new ArrayList<FanoutConnection>();
        }
        return this.connections;
    }

}
