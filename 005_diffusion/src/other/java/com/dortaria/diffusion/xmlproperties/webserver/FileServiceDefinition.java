package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Unlike the unordered types, propOrder fixes the virtual-host elements before write-timeout.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-service", propOrder = {
    "virtualHosts",
    "writeTimeout"
})
public class FileServiceDefinition {

    // One or more virtual-host elements are declared required; the list keeps them in document
    // order.
    @XmlElement(name = "virtual-host", required = true)
    protected List<VirtualHostDefinition> virtualHosts;
    // Default 3000 ms, three seconds.
    @XmlElement(name = "write-timeout", type = String.class, defaultValue = "3000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long writeTimeout = 3000L;
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the virtualHosts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the virtualHosts property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVirtualHosts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VirtualHostDefinition }
     * 
     * 
     */
    public List<VirtualHostDefinition> getVirtualHosts() {
        // Created on first access, so the getter never returns null; with no setter, callers
        // change hosts through this list.
        if (virtualHosts == null) {
            virtualHosts = new ArrayList<VirtualHostDefinition>();
        }
        return this.virtualHosts;
    }

    /**
     * @return The timeout to use should the len of a file begin to change while serving it, in milli-seconds.
     */
    public Long getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * @param value The timeout to use should the len of a file begin to change while serving it, in milli-seconds.
     */
    public void setWriteTimeout(Long value) {
        this.writeTimeout = value;
    }

    /**
     * @return The name of this service
     */
    public String getName() {
        return name;
    }

    /**
     * @param value The name of this service
     */
    public void setName(String value) {
        this.name = value;
    }

}
