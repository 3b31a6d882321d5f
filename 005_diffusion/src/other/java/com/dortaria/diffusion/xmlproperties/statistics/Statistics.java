package com.dortaria.diffusion.xmlproperties.statistics;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of the statistics configuration; its child elements have no fixed order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statistics", propOrder = {
})
@XmlRootElement(name = "statistics")
public class Statistics {

    // Stays null when the document has no client-statistics element, because no instance is
    // created by default.
    @XmlElement(name = "client-statistics")
    protected ClientStatistics clientStatistics;

    /**
     * Gets the value of the clientStatistics property.
     * 
     * @return
     *     possible object is
     *     {@link ClientStatistics }
     *     
     */
    public ClientStatistics getClientStatistics() {
        return clientStatistics;
    }

    /**
     * Sets the value of the clientStatistics property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClientStatistics }
     *     
     */
    public void setClientStatistics(ClientStatistics value) {
        this.clientStatistics = value;
    }

}
