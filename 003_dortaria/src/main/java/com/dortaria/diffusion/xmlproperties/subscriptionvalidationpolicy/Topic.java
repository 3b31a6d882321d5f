package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for topic complex type: a topic and the name of the
 * subscription validation policy that applies to it, such as
 * <code>&lt;topic policy="name"&gt;topic&lt;/topic&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topic", propOrder = { "value" })
public class Topic {

    @XmlValue
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String value;
    @XmlAttribute(name = "policy", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String policy;

    /**
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return possible object is {@link String }
     */
    public String getPolicy() {
        return policy;
    }

    /**
     * @param value allowed object is {@link String }
     */
    public void setPolicy(String value) {
        this.policy = value;
    }
}
