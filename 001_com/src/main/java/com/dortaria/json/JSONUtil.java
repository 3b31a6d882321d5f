/*
 * Static helpers that write a collection of JSONWriter objects as name:[a,b,...]. Each element's
 * JSONRepresentation is joined with commas, and the name is written unquoted, exactly as given.
 */
package com.dortaria.json;

import java.util.Vector;

/**
 * Provides methods for generating JSON objects
 */
public class JSONUtil {

    /**
     * Every element is written, so a null element throws NullPointerException. For example, name
     * "rows" with elements x and y gives rows:[x,y], and an empty vector gives rows:[].
     */
    public static String VectorToJSON(Vector<JSONWriter> object, String name) {

        StringBuilder buffer = new StringBuilder(name);

        buffer.append(":[");

        for (int i = 0; i < object.size();i++) {

            if (i != 0) {

                buffer.append(",");

            }

            buffer.append(object.get(i).JSONRepresentation());

        }

        buffer.append("]");


        return buffer.toString();

    }

    /**
     * Null entries are skipped, and every other entry must be a JSONWriter or the cast throws
     * ClassCastException.
     */
    public static String arrayToJSON(Object[] object, String name) {

        StringBuilder buffer = new StringBuilder(name);
        // Null entries are skipped, so the separator depends on what was written
        boolean first = true;

        buffer.append(":[");

        for (int i = 0; i < object.length;i++) {


            JSONWriter jObject = (JSONWriter) object[i];

            if (jObject != null) {

                // For [null, a, b] the first written element is a, so the output is name:[a,b]
                // with no leading comma.
                if (!first) {

                    buffer.append(",");

                }
                first = false;

                buffer.append(jObject.JSONRepresentation());

            }

        }

        buffer.append("]");


        return buffer.toString();

    }
}
