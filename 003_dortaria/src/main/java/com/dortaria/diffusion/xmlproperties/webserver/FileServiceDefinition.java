package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Settings for the file service.
 *
 * <p>
 * Java class for file-service complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-service", propOrder = { "virtualHosts", "writeTimeout" })
public class FileServiceDefinition {

    // required tells the schema to expect at least one <virtual-host>, but the getter still
    // returns an empty list when none were given. The elements repeat with no wrapper.
    @XmlElement(name = "virtual-host", required = true)
    protected List<VirtualHostDefinition> virtualHosts;
    // The initializer gives 3000 ms, or three seconds, when <write-timeout> is absent. Keep it
    // equal to defaultValue.
    @XmlElement(name = "write-timeout", type = String.class, defaultValue = "3000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long writeTimeout = 3000L;
    // This is still null when never set, despite required.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the virtualHosts property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the virtualHosts property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVirtualHosts().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VirtualHostDefinition }
     *
     */
    public List<VirtualHostDefinition> getVirtualHosts() {
        // This uses lazy creation, so it never returns null, and additions to the list change this
        // object.
        if (virtualHosts == null) {
            virtualHosts = new ArrayList<VirtualHostDefinition>();
        }
        return this.virtualHosts;
    }

    /**
     * Gets the value of the writeTimeout property.
     *
     * @return possible object is
     * {@link Long }
     *
     */
    public Long getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Sets the value of the writeTimeout property.
     *
     * @param value allowed object is
     * {@link Long }
     *
     */
    public void setWriteTimeout(Long value) {
        // Null may be stored here and is returned as it is.
        this.writeTimeout = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
