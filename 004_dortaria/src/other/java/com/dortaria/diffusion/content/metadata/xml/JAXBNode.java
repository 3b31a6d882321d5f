/*
 * Base binding for named metadata nodes. The name attribute is required, so Simple XML rejects an
 * element without it on read, while multiplicity is optional.
 */
package com.dortaria.diffusion.content.metadata.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "node")
public class JAXBNode {

    @Attribute(name = "name", required = true)
    private String theName;
    @Attribute(name = "multiplicity", required = false)
    private String theMultiplicity;

    /**
     * Gets name attribute.
     */
    public String getName() {
        return theName;
    }

    /**
     * Sets name attribute.
     */
    public void setName(String value) {
        this.theName = value;
    }

    /**
     * Gets multiplicity attribute.
     */
    public String getMultiplicity() {
        // An absent multiplicity reads as "1"; the value stays a string and is not parsed or
        // validated here.
        if (theMultiplicity == null) {
            return "1";
        } else {
            return theMultiplicity;
        }
    }

    /**
     * Sets multiplicity attribute.
     */
    public void setMultiplicity(String value) {
        this.theMultiplicity = value;
    }
}
