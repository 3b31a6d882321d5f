package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *         The type information for the conflation used by the data store and
 *         clients.
 * 
 *         The list of conflation policies provides support for defining
 *         barriers for conflation using a strategy marked 'method'. This may be
 *         selected for use on a per-topic basis though the topic conflation
 *         definition list.
 * 
 *         If no default conflation policy is specified, the default
 *         configuration will be used (which conflates by path). This is
 *         exactly equivalent to specifying a default conflation policy of:
 *       
 * 
 *         <pre>
 * 
 * &lt;conflation&gt;
 *     &lt;default-conflation-policy&gt;path&lt;/default-conflation-policy&gt;
 *     &lt;conflation-policy name="path"&gt;
 *         &lt;conflation-strategy&gt;path&lt;/conflation-strategy&gt;
 *     &lt;/conflation-policy&gt;
 *     &lt;conflation-policy name="full"&gt;
 *         &lt;conflation-strategy&gt;full&lt;/conflation-strategy&gt;
 *     &lt;/conflation-policy&gt;
 *     &lt;topic-conflation conflation-policy="full"&gt;x&lt;/topic-conflation&gt;
 *     &lt;topic-conflation conflation-policy="full"&gt;y&lt;/topic-conflation&gt;
 * &lt;/conflation&gt;
 * 
 * </pre>
 * 
 *         In this configuration, the conflation policy named "path" is the
 *         default. It conflates messages by path only. In addition, a "full"
 *         conflation policy is also defined. This conflates messages by path
 *         and method. Two topics, x and y, are used for full conflation. All
 *         other topics use path conflation by default.
 *      
 *
 *
 * <p>Java class for conflation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="conflation"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="default-conflation-policy" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="conflation-policy" type="{}conflation-policy-definition" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="topic-conflation" type="{}topic-conflation" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "conflation", propOrder = {
    "defaultConflationPolicy",
    "conflationPolicies",
    "topicConflations"
})
public class Conflation {

    // Null when the element is absent, which the class doc states is the same as naming a path
    // policy. The schema's minimum length of one character is only checked with schema validation.
    @XmlElement(name = "default-conflation-policy")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String defaultConflationPolicy;
    // Entries come from conflation-policy elements. In the doc example each is named, and the
    // default policy and topic-conflation entries refer to them by that name. None of these
    // references is resolved in this class.
    @XmlElement(name = "conflation-policy")
    protected List<ConflationPolicyDefinition> conflationPolicies;
    // Maps topics to a named policy. Topics not listed fall back to the default policy, as the
    // class doc describes.
    @XmlElement(name = "topic-conflation")
    protected List<TopicConflation> topicConflations;

    /**
     * The policy of default conflation. By default this will do path
     * conflation.
     * @return String
     */
    public String getDefaultConflationPolicy() {
        return defaultConflationPolicy;
    }

    /**
     * The policy of default conflation. By default this will do path
     * conflation.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultConflationPolicy(String value) {
        // Null clears the setting and so restores the documented path default.
        this.defaultConflationPolicy = value;
    }

    /**
     * Gets the value of the conflationPolicies property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the conflationPolicies property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConflationPolicies().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConflationPolicyDefinition }
     * 
     * 
     * @return List
     */
    public List<ConflationPolicyDefinition> getConflationPolicies() {
        // Created lazily so an absent conflation-policy list reads as empty rather than null; the
        // list returned is the live field.
        if (conflationPolicies == null) {
            conflationPolicies = new ArrayList<ConflationPolicyDefinition>();
        }
        return this.conflationPolicies;
    }

    /**
     * Gets the value of the topicConflations property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the topicConflations property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTopicConflations().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TopicConflation }
     * 
     * 
     * @return List
     */
    public List<TopicConflation> getTopicConflations() {
        // Same lazy rule as getConflationPolicies: never null, and changes to the returned list
        // are changes to this object.
        if (topicConflations == null) {
            topicConflations = new ArrayList<TopicConflation>();
        }
        return this.topicConflations;
    }

}
