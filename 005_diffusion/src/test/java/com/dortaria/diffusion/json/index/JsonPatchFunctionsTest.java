/*
 * Applies a JSON patch of two test operations and one add to a stored value. The first test
 * compares an object whose members are in another order, and the second compares the integer 1
 * with the stored 1.0. Under JSON Patch the add only takes effect if both tests pass, so the added
 * member in the output shows that they did.
 */
package com.dortaria.diffusion.json.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.JSONPatcherImpl;

import org.junit.jupiter.api.Test;

class JsonPatchFunctionsTest {

    @Test
    void aTestOfAnObjectWithItsMembersInAnotherOrderOrANumberOfTheSameValuePasses() throws Exception {
        final JSONDataTypeImpl json = new JSONDataTypeImpl();
        final JSONPatcher patcher = new JSONPatcherImpl(new CborIndexCacheImpl(), new DataTypesImpl());
        // The patcher works on the JSON data type's binary form wrapped as IBytes, not on the JSON
        // text.
        final IBytes value = IBytes.toIBytes(json.fromJsonString("{\"o\":{\"a\":1,\"b\":2},\"n\":1.0}").toByteArray());

        final IBytes patched = patcher.patch(value, patcher.compilePatch(
            "[{\"op\":\"test\",\"path\":\"/o\",\"value\":{\"b\":2,\"a\":1}}," +
            "{\"op\":\"test\",\"path\":\"/n\",\"value\":1},{\"op\":\"add\",\"path\":\"/t\",\"value\":true}]"));

        // The existing members keep their order and n stays 1.0, so the tests changed nothing and
        // the add appended t at the end.
        assertEquals("{\"o\":{\"a\":1,\"b\":2},\"n\":1.0,\"t\":true}",
            json.readValue(patched.toByteArray()).toJsonString());
    }
}
