package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;

public final class TopicViewDebugger {

    /**
     * Created on first use without synchronization. Concurrent first calls may each create an
     * instance, and the last assignment is kept.
     */
    private static JSONDataType json = null;

    private TopicViewDebugger() {
        // Do nothing
    }

    /**
     * Returns a string representing the {@link IBytes} {@code iBytes}
     * as a JSON representation, and the value at the cursor {@code cursor}
     * as a JSON value, following the message {@code message}.
     *
     * @param message the message
     * @param iBytes the {@link IBytes} to inspect
     * @param cursor the cursor to inspect
     * @return the resolved report
     */
    public static String debug(
        String message,
        IBytes iBytes,
        CborIndex.Cursor cursor) {
        if (json == null) {
            json = new JSONDataTypeImpl();
        }
        final StringBuilder sb =
            new StringBuilder(message)
                .append(" Value=");
        if (iBytes == null) {
            sb.append("null");
        }
        else if (iBytes == ChainNode.VALUE_FROM_CURSOR) {
            sb.append("VALUE_FROM_CURSOR");
        }
        else {
            try {
                sb.append(json.readValue(iBytes).toJsonString());
            }
            catch (final Throwable ex) {
                sb.append(ex.getMessage());
            }
        }
        sb.append(", Cursor=");
        if (cursor == null) {
            sb.append("null");
        }
        else {
            try {
                sb.append(json.readValue(cursor.readValueCopy()).toJsonString());
            }
            catch (final Throwable ex) {
                sb.append(ex.getMessage());
            }
        }
        return sb.toString();
    }
}
