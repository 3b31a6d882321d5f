package com.dortaria.diffusion.xmlproperties.logs;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.logs package.
 * <p>An ObjectFactory allows you to programatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing
 * the binding of schema type definitions, element declarations and model
 * groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.dortaria.diffusion.xmlproperties.logs
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Logs }
     *
     */
    public Logs createLogs() {
        // Logs has @XmlRootElement, so a logs document can be unmarshalled straight into the
        // instance this factory's class registers.
        return new Logs();
    }

}
