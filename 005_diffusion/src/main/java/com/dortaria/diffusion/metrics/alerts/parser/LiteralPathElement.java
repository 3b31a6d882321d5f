/*
 * Supplies a fixed path segment: get ignores the cursor and returns the stored text, isStatic
 * reports true, and toString yields that same text, so a path made only of these renders
 * identically with or without a value.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.cbor.index.CborIndex;

import net.jcip.annotations.Immutable;

/**
 * Literal path element representation.
 *
 */
@Immutable
public final class LiteralPathElement implements PathElement {

    private final String value;

    /**
     * Constructor
     *
     * @param value the value of the path element
     */
    public LiteralPathElement(final String value) {
        this.value = value;
    }

    @Override
    public String get(final CborIndex.Cursor cursor) {
        return value;
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public String toString() {
        return value;
    }
}
