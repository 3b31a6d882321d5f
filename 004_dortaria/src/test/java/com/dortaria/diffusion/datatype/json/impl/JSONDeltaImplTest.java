/*
 * Checks that a JSON delta still reports an insertion at /y when both the string at /x and the
 * value at /y differ between the two values.
 */
package com.dortaria.diffusion.datatype.json.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDelta;

import org.junit.jupiter.api.Test;

/**
 * Structural deltas between two JSON values.
 */
class JSONDeltaImplTest {

    private static final JSONDataTypeImpl JSON_TYPE = new JSONDataTypeImpl();

    @Test
    void reportsAnInsertAfterAMatchThatEndsOnAKey() {
        final JSON original = JSON_TYPE.fromJsonString("{\"x\":\"aaabcabc\",\"y\":28}");
        final JSON newValue = JSON_TYPE.fromJsonString("{\"x\":\"aabc\",\"y\":null}");

        final JSONDelta delta = newValue.diff(original);

        // The delta's text is the failure message, so a failure shows which pointers the delta did
        // report.
        assertFalse(delta.inserted().intersection("/y").isEmpty(), delta.toString());
    }
}
