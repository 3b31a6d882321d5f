/*
 * Checks that a decimal field with scale seven gives its default and parses small values as plain
 * digits with seven decimal places, not in exponent form.
 */
package com.dortaria.diffusion.content.metadata.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Decimal fields with a scale of seven.
 */
class MDecimalStringImplTest {

    @Test
    void givesSmallValuesInPlainDigits() throws Exception {
        final MDecimalStringImpl field = (MDecimalStringImpl) new MDecimalStringImpl.Builder("price").scale(7).build();

        assertEquals("0.0000000", field.getDefaultValue());
        assertEquals("0.0000001", field.parse("0.0000001"));
    }
}
