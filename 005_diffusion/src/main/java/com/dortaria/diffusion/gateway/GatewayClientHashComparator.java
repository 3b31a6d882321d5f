package com.dortaria.diffusion.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Compares 2 gateway configurations.
 * If both are valid JSON, returns true if the data contains the same logical elements.
 * Order does not matter, and this includes the order of objects in an array.
 */
@ThreadSafe
public final class GatewayClientHashComparator {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private GatewayClientHashComparator() {
        // no instances allowed
    }

    /**
     * Compares 2 byte arrays representing the gateway configuration.
     * This method will compare a single default top level element. We just need to check whether they
     * represent the same logical data structure, not the syntax.
     * We do not need to cater for an elements order in an array.
     * If either array is not valid JSON, the raw bytes are compared.
     *
     * @param array1 the array to compare
     * @param array2 the other array to compare
     * @return true if equal
     */
    public static boolean isEqual(byte[] array1, byte[] array2) {
        try {
            final JsonNode jsonNode1 = MAPPER.readTree(array1);
            final JsonNode jsonNode2 = MAPPER.readTree(array2);
            return isJsonLogicallyEqual(jsonNode1, jsonNode2);
        }
        catch (IllegalArgumentException | IOException ex) {
            return Arrays.equals(array1, array2);
        }
    }

    /**
     * Compares 2 json structures to determine if the data contains the same elements.
     * Order is not considered important for elements in arrays.
     *
     * @param jsonNode1 the json structure to compare
     * @param jsonNode2 the other json structure to compare
     * @return true if equal
     */
    private static boolean isJsonLogicallyEqual(JsonNode jsonNode1, JsonNode jsonNode2) {

        if (jsonNode1 == null || jsonNode2 == null) {
            return jsonNode1 == jsonNode2;
        }

        if (jsonNode1.isObject() && jsonNode2.isObject()) {
            Iterator<String> fieldNames = jsonNode1.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                if (!jsonNode2.has(field) || !isJsonLogicallyEqual(jsonNode1.get(field), jsonNode2.get(field))) {
                    return false;
                }
            }
            return jsonNode1.size() == jsonNode2.size();
        }

        else if (jsonNode1.isArray() && jsonNode2.isArray()) {
            final List<JsonNode> list1 = new ArrayList<>();
            final List<JsonNode> list2 = new ArrayList<>();
            jsonNode1.forEach(list1::add);
            jsonNode2.forEach(list2::add);
            if (list1.size() == list2.size()) {
                // An order independent comparison for array list elements.
                for (JsonNode inNode1 : list1) {
                    boolean found = false;
                    Iterator<JsonNode> iter = list2.iterator();
                    while (iter.hasNext()) {
                        JsonNode inNode2 = iter.next();
                        if (isJsonLogicallyEqual(inNode1, inNode2)) {
                            iter.remove();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
                return list2.isEmpty();
            }
            return false;
        }
        return jsonNode1.equals(jsonNode2);
    }
}
