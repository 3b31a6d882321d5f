package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PercentXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *         The type information for a queue definition for client queues.
 * 
 *         The queue name will be used to identify the queue for a topic or for
 *         a subscription. A default name of "default" must be specified so
 *         that unnamed queues can be created.
 * 
 *         The (approximate) maximum queue depth is specified by the max-depth
 *         property and must be a positive integer value.
 *         
 *         The option to conflate messages held on the queue can be set to true or false. 
 *         By default, conflation is not enabled. 
 *         If Conflates is set to True, the queue will be a conflatable queue, 
 *         and the type of conflation used is defined by the conflation policy 
 *         for the topic which will use the queue. Conflation does not 
 *         occur on queues that use unordered delivery.
 * 
 *         If supported, the upper threshold provides the size, expressed as a
 *         percentage of the maximum queue depth, at which a message queue fires
 *         a queue depth alert when the message queue size reaches this level
 *         while growing. If the upper threshold is not supported, percent
 *         values of 0 and 100 are ignored.
 * 
 *         If supported, the lower threshold provides the size, expressed as a
 *         percentage of the maximum queue depth, at which a message queue fires
 *         a queue depth alert when the message queue size reaches this level
 *         while shrinking. If the lower threshold is not supported, percent
 *         values of 0 and 100 are ignored.
 * 
 *         If autofragmentation is enabled (value of 'true'), updates that are
 *         held on a queue are autofragmented using delta fragmentation in order
 *         to avoid keeping the complete updates on the queue. The default
 *         Diffusion fragmentor is used to carry out the delta fragmentation.
 *      
 *
 *
 * <p>Java class for queue-definition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="queue-definition"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="max-depth" type="{}positive-integer-string"/&gt;
 *         &lt;element name="conflates" type="{}boolean-string" default="false" minOccurs="0"/&gt;
 *         &lt;element name="upper-threshold" type="{}percent-string" minOccurs="0"/&gt;
 *         &lt;element name="lower-threshold" type="{}percent-string" minOccurs="0"/&gt;
 *         &lt;element name="auto-fragment" type="{}boolean-string" default="false" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="name" use="required"&gt;
 *         &lt;simpleType&gt;
 *           &lt;restriction base="{}string"&gt;
 *             &lt;minLength value="1"/&gt;
 *           &lt;/restriction&gt;
 *         &lt;/simpleType&gt;
 *       &lt;/attribute&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queue-definition", propOrder = {
    "maxDepth",
    "conflates",
    "upperThreshold",
    "lowerThreshold",
    "autoFragment"
})
public class QueueDefinition {

    // Required, with no default or initializer, so a missing max-depth leaves this null unless a
    // schema validates the input. The thresholds are percentages of this depth.
    @XmlElement(name = "max-depth", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxDepth;
    // The element name defaults to the field name, conflates. The initializer makes it false when
    // absent and must stay equal to defaultValue.
    @XmlElement(type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean conflates = false;
    // Percentage of maxDepth at which an alert fires while the queue grows; null when absent. With
    // max-depth 1000 and upper-threshold 80, the alert is at 800 messages.
    @XmlElement(name = "upper-threshold", type = String.class)
    @XmlJavaTypeAdapter(PercentXmlAdapter.class)
    protected Integer upperThreshold;
    // The shrinking alert uses the same percentage basis; with max-depth 1000 and lower-threshold
    // 20, the alert is at 200. Null when absent.
    @XmlElement(name = "lower-threshold", type = String.class)
    @XmlJavaTypeAdapter(PercentXmlAdapter.class)
    protected Integer lowerThreshold;
    // False when absent, as with conflates; keep the initializer and defaultValue equal.
    @XmlElement(name = "auto-fragment", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean autoFragment = false;
    // Required attribute naming the queue. ClientQueues.defaultQueueDefinition and topics refer to
    // a queue by this name, and one entry is expected to be named "default".
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the maxDepth property.
     * @return Integer
     */
    public Integer getMaxDepth() {
        return maxDepth;
    }

    /**
     * Sets the value of the maxDepth property.
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxDepth(Integer value) {
        // Null is accepted even though the element is required.
        this.maxDepth = value;
    }

    /**
     * Gets the value of the conflates property.
     * @return Boolean
     */
    public Boolean isConflates() {
        // Returns the wrapper, so this can be null if setConflates(null) was called; callers that
        // unbox should check first.
        return conflates;
    }

    /**
     * Sets the value of the conflates property.
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setConflates(Boolean value) {
        this.conflates = value;
    }

    /**
     * Gets the value of the upperThreshold property.
     * @return Integer
     */
    public Integer getUpperThreshold() {
        return upperThreshold;
    }

    /**
     * Sets the value of the upperThreshold property.
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setUpperThreshold(Integer value) {
        this.upperThreshold = value;
    }

    /**
     * Gets the value of the lowerThreshold property.
     * @return Integer
     */
    public Integer getLowerThreshold() {
        return lowerThreshold;
    }

    /**
     * Sets the value of the lowerThreshold property.
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setLowerThreshold(Integer value) {
        this.lowerThreshold = value;
    }

    /**
     * Gets the value of the autoFragment property.
     * @return Boolean
     */
    public Boolean isAutoFragment() {
        // May be null for the same reason as isConflates.
        return autoFragment;
    }

    /**
     * Sets the value of the autoFragment property.
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoFragment(Boolean value) {
        this.autoFragment = value;
    }

    /**
     * Gets the value of the name property.
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
