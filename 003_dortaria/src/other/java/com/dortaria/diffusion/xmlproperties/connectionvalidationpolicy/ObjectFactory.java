/*
 * JAXB registry for the connection validation policy bindings; each method returns a new empty
 * instance, with list getters creating their lists on first call.
 */
package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    public ConnectionValidationPolicies createConnectionValidationPolicies() {
        return new ConnectionValidationPolicies();
    }

    public Policy createPolicy() {
        return new Policy();
    }

    public Locale createLocale() {
        return new Locale();
    }

    public Addresses createAddresses() {
        return new Addresses();
    }
}
