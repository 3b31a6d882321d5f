package com.dortaria.diffusion.api.data.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Multiplicities as a caller builds and reads them.
 */
class MultiplicityTest {

    @Test
    void parsesAnUnboundedMaximumAsTheNamedConstant() throws Exception {
        assertEquals(new Multiplicity(1, Multiplicity.UNBOUNDED), Multiplicity.parse("1..*"));
    }
}
