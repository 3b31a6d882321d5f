package com.dortaria.diffusion.xmlproperties.webserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rest-apis", propOrder = {
    "restApis"
})
public class RestApis {

    // At least one rest-api element is declared required; entries keep their document order.
    @XmlElement(name = "rest-api", required = true)
    protected List<RestApi> restApis;

    /**
     * Gets the value of the restApis property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the restApis property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRestApis().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RestApi }
     * 
     * 
     */
    public List<RestApi> getRestApis() {
        // Created on first access, so the getter never returns null.
        if (restApis == null) {
            restApis = new ArrayList<RestApi>();
        }
        return this.restApis;
    }

}
