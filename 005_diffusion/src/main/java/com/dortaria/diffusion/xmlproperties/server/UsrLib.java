package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for usr-lib complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "usr-lib", propOrder = {
    "directories"
})
public class UsrLib {

    // Each repeated directory element becomes one entry. The adapter on a list field is applied to
    // each string item, not to the list.
    @XmlElement(name = "directory", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> directories;

    /**
     * Gets the value of the directories property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the directories property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDirectories().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDirectories() {
        // The list is created on first access, so this getter never returns null. Callers change
        // the directories through the returned live list.
        if (directories == null) {
            directories = new ArrayList<String>();
        }
        return this.directories;
    }

}
