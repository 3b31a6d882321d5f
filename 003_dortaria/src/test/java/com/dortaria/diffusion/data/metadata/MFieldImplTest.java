/*
 * Checks that a decimal field allowing empty values, with an empty default, keeps that default
 * after being written to its JAXB form and read back.
 */
package com.dortaria.diffusion.data.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;

import org.junit.jupiter.api.Test;

/**
 * A field's metadata as written by toJaxbObject loads again.
 */
class MFieldImplTest {

    @Test
    void decimalFieldAllowingEmptyWithEmptyDefaultReloads() throws Exception {
        final MFieldDecimalString field =
            new MFieldDecimalString("price", null, Multiplicity.SINGLE_REQUIRED);
        field.setAllowsEmpty(true);
        field.setDefaultValue("");

        // Rebuilds the field from its JAXB object, with null as the second argument.
        final MFieldImpl reloaded = MFieldImpl.create((JAXBField) field.toJaxbObject(), null);

        assertEquals("", reloaded.getDefaultValue());
    }
}
