/*
 * Simple XML binding for a field element, adding five optional attributes to the name and
 * multiplicity inherited from JAXBNode. Only the type getter supplies a default. The other getters
 * return null when the attribute was absent, including the Boolean allowsEmpty, which therefore
 * has three states.
 */
package com.dortaria.diffusion.content.metadata.xml;

import java.math.BigInteger;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "field")
public class JAXBField extends JAXBNode {

    @Attribute(name = "type", required = false)
    private JAXBDataType theType;

    @Attribute(name = "default", required = false)
    private String theDefault;

    /**
     * Scale is an arbitrary-precision integer with no range check here.
     */
    @Attribute(name = "scale", required = false)
    private BigInteger theScale;

    @Attribute(name = "allowsEmpty", required = false)
    private Boolean thisAllowsEmpty;

    /**
     * Holds only a class name as text; nothing here loads or checks the class.
     */
    @Attribute(name = "customFieldHandlerClassName", required = false)
    private String theCustomFieldHandlerClassName;

    /**
     * Gets type attribute.
     */
    public JAXBDataType getType() {
        // A missing type attribute reads as STRING, so getType never returns null, even after
        // setType(null).
        if (theType == null) {
            return JAXBDataType.STRING;
        } else {
            return theType;
        }
    }

    /**
     * Sets type attribute.
     */
    public void setType(JAXBDataType value) {
        theType = value;
    }

    /**
     * Gets default attribute.
     */
    public String getDefault() {
        return theDefault;
    }

    /**
     * Sets default attribute.
     */
    public void setDefault(String value) {
        theDefault = value;
    }

    /**
     * Gets scale attribute.
     */
    public BigInteger getScale() {
        return theScale;
    }

    /**
     * Sets scale attribute.
     */
    public void setScale(BigInteger value) {
        theScale = value;
    }

    /**
     * Gets allowsEmpty attribute.
     */
    public Boolean isAllowsEmpty() {
        return thisAllowsEmpty;
    }

    /**
     * Sets allowsEmpty attribute.
     */
    public void setAllowsEmpty(Boolean value) {
        thisAllowsEmpty = value;
    }

    public String getCustomFieldHandlerClassName() {
        return theCustomFieldHandlerClassName;
    }

    public void setCustomFieldHandlerClassName(
        String customFieldHandlerClassName) {
        theCustomFieldHandlerClassName = customFieldHandlerClassName;
    }

}
