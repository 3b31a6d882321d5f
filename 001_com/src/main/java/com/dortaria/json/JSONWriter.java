package com.dortaria.json;

/**
 * Interface that should be implemented to generate JSON
 */
public interface JSONWriter {
	/**
	 * JSONUtil inserts the returned text verbatim into arrays, so it must already be valid JSON.
	 */
	public String JSONRepresentation();
}
