package com.dortaria.diffusion.xmlproperties.management;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * class represented by this package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.management
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Management }
     * 
     */
    public Management createManagement() {
        // The new instance holds the port and register-topics defaults. Users and enabled are
        // null.
        return new Management();
    }

    /**
     * Create an instance of {@link Users }
     * 
     */
    public Users createUsers() {
        // The list inside the new instance is created lazily by getUsers().
        return new Users();
    }

    /**
     * Create an instance of {@link JmxUser }
     * 
     */
    public JmxUser createJmxUser() {
        // All fields of the new instance are null.
        return new JmxUser();
    }

}
