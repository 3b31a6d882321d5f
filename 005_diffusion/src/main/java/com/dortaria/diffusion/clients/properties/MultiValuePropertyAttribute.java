/*
 * Exposes one session property as a CQEngine multi-value attribute. The property's string value is
 * split into a set by PropertyUtils.stringToSet, so a single SessionProperties is indexed under
 * each element of that set.
 */
package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.attribute.MultiValueAttribute;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Attribute} implementation that indexes a multi-valued property.
 *
 */
@Immutable
public final class MultiValuePropertyAttribute extends MultiValueAttribute<SessionProperties, String> {

    private final String baseProperty;

    /**
     * Constructor.
     */
    public MultiValuePropertyAttribute(String property) {
        // The registered attribute name carries a "$$" prefix, so getValues reads the property
        // through baseProperty rather than getAttributeName.
        super(SessionProperties.class, String.class, "$$"+property);
        baseProperty = property;
    }

    @Override
    public Set<String> getValues(SessionProperties properties, QueryOptions queryOptions) {
        String propertyValue = properties.getProperty(baseProperty);
        // A missing property yields an empty set, so the object is indexed under no value and
        // never under null.
        return (propertyValue != null) ? PropertyUtils.stringToSet(propertyValue) : Collections.emptySet();
    }

}
