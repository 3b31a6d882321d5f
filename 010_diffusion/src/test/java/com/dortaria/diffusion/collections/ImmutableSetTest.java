package com.dortaria.diffusion.collections;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * An immutable set copies itself into an array of the requested type.
 */
class ImmutableSetTest {

    @Test
    void toArrayGivesTheRequestedType() {
        final String[] array = ImmutableSet.from(Set.of("a")).toArray(new String[0]);

        assertArrayEquals(new String[] {"a"}, array);
    }
}
