package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.attribute.Attribute;
import com.dortaria.diffusion.clients.properties.SessionProperties;

/**
 * Provide attributes for single valued properties.
 */
public interface CQSessionPropertyAttributeProvider {

    /**
     * Obtain the attribute.
     *
     * @param propertyName
     *            the property name
     * @return the attribute
     */
    Attribute<SessionProperties, String> getAttribute(String propertyName);
}
