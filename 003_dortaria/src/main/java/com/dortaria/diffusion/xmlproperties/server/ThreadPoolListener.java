/*
 * Binds a thread-pool-listener element to a handler class name and two queue thresholds, each read
 * from element text through an adapter. Because of field access, JAXB fills the fields directly
 * and does not use the getters and setters.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.PercentXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the element order in marshalled output and the generated schema: handler class
 * first, then the upper threshold, then the lower one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thread-pool-listener", propOrder = {
    "queueNotificationHandlerClass",
    "queueUpperThreshold",
    "queueLowerThreshold"
})
public class ThreadPoolListener {

    @XmlElement(name = "queue-notification-handler-class", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String queueNotificationHandlerClass;
    // type = String.class tells JAXB the XML value is text, and PercentXmlAdapter converts it to
    // and from this Integer. Neither threshold has an initializer, so each stays null when its
    // element is absent and the document is not validated.
    @XmlElement(name = "queue-upper-threshold", required = true, type = String.class)
    @XmlJavaTypeAdapter(PercentXmlAdapter.class)
    protected Integer queueUpperThreshold;
    @XmlElement(name = "queue-lower-threshold", required = true, type = String.class)
    @XmlJavaTypeAdapter(PercentXmlAdapter.class)
    protected Integer queueLowerThreshold;

    public String getQueueNotificationHandlerClass() {
        return queueNotificationHandlerClass;
    }

    public void setQueueNotificationHandlerClass(
            String queueNotificationHandlerClass) {
        this.queueNotificationHandlerClass = queueNotificationHandlerClass;
    }

    public Integer getQueueUpperThreshold() {
        return queueUpperThreshold;
    }

    public void setQueueUpperThreshold(Integer queueUpperThreshold) {
        this.queueUpperThreshold = queueUpperThreshold;
    }

    public Integer getQueueLowerThreshold() {
        return queueLowerThreshold;
    }

    public void setQueueLowerThreshold(Integer queueLowerThreshold) {
        this.queueLowerThreshold = queueLowerThreshold;
    }
}
