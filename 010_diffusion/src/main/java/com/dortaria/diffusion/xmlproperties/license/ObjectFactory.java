package com.dortaria.diffusion.xmlproperties.license;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.dortaria.diffusion.xmlproperties.license package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.dortaria.diffusion.xmlproperties.license
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link com.dortaria.diffusion.xmlproperties.license.Products }
     * 
     */
    public Products createProducts() {
        // A JAXBContext built from this package name finds the bound classes through this
        // registry. A new bound type needs a create method here too.
        return new Products();
    }

    /**
     * Create an instance of {@link com.dortaria.diffusion.xmlproperties.license.Product }
     * 
     */
    public Product createProduct() {
        return new Product();
    }

    /**
     * Create an instance of {@link com.dortaria.diffusion.xmlproperties.license.Address }
     * 
     */
    public Address createAddress() {
        return new Address();
    }

    /**
     * Create an instance of {@link LicenseDetails }
     * 
     */
    public LicenseDetails createLicenseDetails() {
        // Each factory method returns an empty instance with no fields set, so required elements
        // stay null until filled.
        return new LicenseDetails();
    }

}
