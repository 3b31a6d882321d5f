package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Fields are bound directly, so virtual-host and alias-file may appear in either order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "web-server", propOrder = {

})
public class WebServer {

    // This is optional and null when absent.
    @XmlElement(name = "virtual-host", required = false)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String virtualHost;

    // required = true shapes the schema only. Without schema validation, a missing alias-file
    // unmarshals as null.
    @XmlElement(name = "alias-file", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String aliasFile;

    /**
     * Gets the value of the virtualHost property.
     */
    public String getVirtualHost() {
        return virtualHost;
    }

    /**
     * Sets the value of the virtualHost property.
     */
    public void setVirtualHost(String value) {
        this.virtualHost = value;
    }

    /**
     * Gets the value of the aliasFile property.
     */
    public String getAliasFile() {
        return aliasFile;
    }

    /**
     * Sets the value of the aliasFile property.
     */
    public void setAliasFile(String value) {
        this.aliasFile = value;
    }

}
