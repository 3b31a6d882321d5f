package com.dortaria.diffusion.usage.json;

import java.util.function.Function;

/**
 * Function converting an object into a JSON string.
 */
public interface ObjectToJsonStringMapper extends Function<Object, String> {

}
