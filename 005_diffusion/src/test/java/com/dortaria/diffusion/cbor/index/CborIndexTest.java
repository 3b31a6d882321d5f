package com.dortaria.diffusion.cbor.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import org.junit.jupiter.api.Test;

class CborIndexTest {

    @Test
    void readingAScalarByPointerLeavesTheCursorOnTheValue() throws Exception {
        final IBytes value = IBytes.toIBytes(
            new JSONDataTypeImpl().fromJsonString("{\"price\":10,\"id\":\"k1\"}").toByteArray());
        final CborIndex.Cursor cursor = CborIndex.buildIndex(value).createCursor(value);

        assertEquals("k1", cursor.readScalar(JSONPointer.parse("/id")).toString());
        // As a topic view's insert reads the path of the topic to insert from, then inserts into the value
        assertEquals(CborIndex.Cursor.NodeType.OBJECT, cursor.type());
        assertEquals(value.length(), cursor.readValueShared().length());
    }
}
