package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of a validation policy document. Its only content is the repeated policy elements,
 * held in the list in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-validation-policies", propOrder = {
    "policies"
})
@XmlRootElement(name = "connection-validation-policies")
public class ConnectionValidationPolicies {

    @XmlElement(name = "policy")
    protected List<Policy> policies;

    /**
     * Gets the value of the policy property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the policy property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPolicies().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Policy }
     *
     *
     */
    public List<Policy> getPolicies() {
        // Created lazily so the getter never returns null, even for a document with no policy
        // elements.
        if (policies == null) {
            policies = new ArrayList<Policy>();
        }
        return this.policies;
    }
}
