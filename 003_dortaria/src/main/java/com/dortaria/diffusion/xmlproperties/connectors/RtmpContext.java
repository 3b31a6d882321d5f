package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for rtmp-context complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtmp-context", propOrder = {"home", "applications"})
public class RtmpContext {

    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String home;
    // Because the field is a List, the adapter is applied to each application string separately
    // rather than to the list.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> applications;

    /**
     * Gets the value of the home property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getHome() {
        return home;
    }

    /**
     * Sets the value of the home property.
     *
     * @param value allowed object is
     *          {@link String }
     */
    public void setHome(String value) {
        this.home = value;
    }

    /**
     * Gets the value of the applications property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the applications property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getApplications().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getApplications() {
        // Created on demand, so a context without application elements yields an empty list
        // instead of null.
        if (applications == null) {
            applications = new ArrayList<String>();
        }
        return this.applications;
    }
}
