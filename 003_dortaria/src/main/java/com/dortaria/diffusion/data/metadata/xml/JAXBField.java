package com.dortaria.diffusion.data.metadata.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "field")
@XmlRootElement(name = "field")
public class JAXBField extends JAXBNode {

    /**
     * Required by the schema, yet the getter treats a missing value as STRING.
     */
    @XmlAttribute(required = true)
    protected JAXBDataType type;
    /**
     * Named _default because default is a Java keyword. The XML attribute is still "default".
     */
    @XmlAttribute(name = "default")
    protected String _default;
    /**
     * Stays null when the attribute is absent. No range is enforced here.
     */
    @XmlAttribute
    protected BigInteger scale;
    /**
     * A Boolean rather than a boolean, so null means the attribute was absent, which is not the
     * same as false. Callers must check for null before unboxing.
     */
    @XmlAttribute
    protected Boolean allowsEmpty;
    /**
     * Holds only the class name as text. Nothing here loads or checks the class.
     */
    @XmlAttribute
    protected String customFieldHandlerClassName;

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link JAXBDataType }
     *
     */
    public JAXBDataType getType() {
        if (type == null) {
            return JAXBDataType.STRING;
        } else {
            return type;
        }
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBDataType }
     *
     */
    public void setType(JAXBDataType value) {
        this.type = value;
    }

    /**
     * Gets the value of the default property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefault() {
        return _default;
    }

    /**
     * Sets the value of the default property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefault(String value) {
        this._default = value;
    }

    /**
     * Gets the value of the scale property.
     *
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getScale() {
        return scale;
    }

    /**
     * Sets the value of the scale property.
     *
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setScale(BigInteger value) {
        this.scale = value;
    }

    public Boolean isAllowsEmpty() {
        return allowsEmpty;
    }

    public void setAllowsEmpty(Boolean allowsEmpty) {
        this.allowsEmpty = allowsEmpty;
    }

    public String getCustomFieldHandlerClassName() {
        return customFieldHandlerClassName;
    }

    public void setCustomFieldHandlerClassName(
            String customFieldHandlerClassName) {
        this.customFieldHandlerClassName = customFieldHandlerClassName;
    }

}
