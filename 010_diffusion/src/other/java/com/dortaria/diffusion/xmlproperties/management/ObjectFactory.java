package com.dortaria.diffusion.xmlproperties.management;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This registers Users, Management and JmxUser for a JAXBContext built on this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.management
     */
    public ObjectFactory() {

    }

    /**
     * Create an instance of {@link Users }
     */
    public Users createUsers() {
        return new Users();
    }

    /**
     * Create an instance of {@link Management }
     */
    public Management createManagement() {
        return new Management();
    }

    /**
     * Create an instance of {@link JmxUser }
     */
    public JmxUser createJmxUser() {
        return new JmxUser();
    }

}
