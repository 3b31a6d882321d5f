/*
 * Exposes one session property as a nullable single-value CQEngine attribute. The attribute name
 * is the property name, and each value is read with getProperty.
 */
package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.attribute.SimpleNullableAttribute;
import com.googlecode.cqengine.query.option.QueryOptions;

import net.jcip.annotations.Immutable;

/**
 * {@link Attribute} implementation that indexes single valued properties.
 *
 */
@Immutable
public final class SingleValuePropertyAttribute extends SimpleNullableAttribute<SessionProperties, String> {

    /**
     * Constructor.
     */
    public SingleValuePropertyAttribute(String property) {
        super(SessionProperties.class, String.class, property);
    }

    @Override
    public String getValue(SessionProperties properties, QueryOptions queryOptions) {
        // An absent property returns null, which SimpleNullableAttribute turns into no values, so
        // the object is left out of that index.
        return properties.getProperty(getAttributeName());
    }

}
