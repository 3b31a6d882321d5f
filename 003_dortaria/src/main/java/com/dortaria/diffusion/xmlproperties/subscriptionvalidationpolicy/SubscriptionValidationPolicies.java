package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element for subscription validation policies.
 *
 * <p>
 * Java class for subscription-validation-policies complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subscription-validation-policies", propOrder = { "topics", "policies" })
@XmlRootElement(name = "subscription-validation-policies")
public class SubscriptionValidationPolicies {

    // This class is the document element, <subscription-validation-policies>. Its <topics> child,
    // named after the field, is written before the repeated <policy> elements, as propOrder sets.
    protected Topics topics;
    @XmlElement(name = "policy")
    protected List<Policy> policies;

    /**
     * Gets the value of the topics property.
     *
     * @return possible object is
     * {@link Topics }
     *
     */
    public Topics getTopics() {
        return topics;
    }

    /**
     * Sets the value of the topics property.
     *
     * @param value allowed object is
     * {@link Topics }
     *
     */
    public void setTopics(Topics value) {
        this.topics = value;
    }

    /**
     * Gets the value of the policies property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the policies property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPolicies().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Policy }
     *
     */
    public List<Policy> getPolicies() {
        // This uses lazy creation, so a document with no <policy> elements gives an empty list,
        // never null.
        if (policies == null) {
            policies = new ArrayList<Policy>();
        }
        return this.policies;
    }

}
