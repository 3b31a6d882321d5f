package com.dortaria.diffusion.xmlproperties.license;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.dortaria.diffusion.xmlproperties.license
 * package.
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
     * The namespace URI is empty, so license-details is in no namespace. This matches the
     * namespace = "" declaration on the factory method below.
     */
    private static final QName _LicenseDetails_QNAME = new QName("", "license-details");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.license
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Address }
     * 
     * @return The new {@link Address }
     */
    public Address createAddress() {
        return new Address();
    }

    /**
     * Create an instance of {@link Product }
     * 
     * @return The new {@link Product }
     */
    public Product createProduct() {
        return new Product();
    }

    /**
     * Create an instance of {@link Products }
     * 
     * @return The new {@link Products }
     */
    public Products createProducts() {
        return new Products();
    }

    /**
     * Create an instance of {@link LicenseDetails }
     * 
     * @return The new {@link LicenseDetails }
     */
    public LicenseDetails createLicenseDetails() {
        // This overload builds an empty bean. The one-argument overload below wraps an existing
        // bean as a license-details element.
        return new LicenseDetails();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LicenseDetails }
     * {@code >}
     * 
     * @param value The value to wrap.
     * @return The new {@link JAXBElement }{@code <}{@link LicenseDetails }{@code >}
     */
    @XmlElementDecl(namespace = "", name = "license-details")
    public JAXBElement<LicenseDetails> createLicenseDetails(LicenseDetails value) {
        // JAXBElement treats a null scope as global scope, so this element is a global declaration
        // rather than one local to a type.
        return new JAXBElement<>(_LicenseDetails_QNAME, LicenseDetails.class, null, value);
    }

}
