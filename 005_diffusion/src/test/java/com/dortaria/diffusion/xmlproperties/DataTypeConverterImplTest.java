/*
 * Checks that DataTypeConverterImpl swaps a brace-delimited token for the Env property of that
 * name, while an earlier unmatched close brace stays as plain text.
 */
package com.dortaria.diffusion.xmlproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.env.Property;

import org.junit.jupiter.api.Test;

/**
 * Values with environment tokens, as configuration files give them.
 */
class DataTypeConverterImplTest {

    @Test
    void resolvesATokenAfterACloseBrace() {
        final Property property = new Property();
        property.setName("port");
        property.setValue("8080");
        final Env env = new Env();
        env.getProperties().add(property);

        // Only "{port}" is a token, so "a}b{port}" gives "a}b8080".
        assertEquals("a}b8080", new DataTypeConverterImpl(env).getStringValue("a}b{port}"));
    }
}
