package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps Topic names to aliases and vice versa.
 */
public final class TopicAliasMap implements MessageHeaderTransformer {
	/**
	 * The two maps are kept as inverses of each other. Every change happens under this instance's
	 * lock, so a name and its alias are always added or cleared together. Lookups use only the
	 * per-map locks.
	 */
	private Map<String, String> theNameToAliasMap = Collections.synchronizedMap(new HashMap<String, String>());
	private Map<String, String> theAliasToNameMap = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Call to clear all mappings, including those added using {@link
	 * #map(String, String)}
	 */
	public synchronized void clear() {
		theNameToAliasMap.clear();
		theAliasToNameMap.clear();
	}

	/**
	 * Maps the specified Topic to the given alias.
	 * 
	 * @param aName Name of Topic
	 * @param anAlias Alias value for Topic
	 * @throws APIException if Topic or alias is already mapped
	 */
	public synchronized void map(String aName, String anAlias) throws APIException {
		// Mapping the same name to the same alias again is allowed and has no effect. Only a clash
		// on either side throws, and it throws before either map is touched.
		String existingName = theAliasToNameMap.get(anAlias);
		if (existingName != null && !existingName.equals(aName)) {
			throw new APIException("Failed to map Topic " + aName + " to alias " + anAlias +
				" as alias is already mapped to " + existingName);
		} else {
			String existingAlias = theNameToAliasMap.get(aName);
			if (existingAlias != null && !existingAlias.equals(anAlias)) {
				throw new APIException("Failed to map Topic " + aName + " to alias " + anAlias +
					" as Topic is already mapped to alias  " + existingAlias);
			} else {
				// Both puts come after both checks, so a rejected call leaves both maps unchanged.
				theAliasToNameMap.put(anAlias, aName);
				theNameToAliasMap.put(aName, anAlias);
			}
		}
	}

	/**
	 * Get alias for given Topic name.
	 * 
	 * @param aName The Topic name
	 * @return The alias or null if not mapped
	 */
	public String getAlias(String aName) {
		return theNameToAliasMap.get(aName);
	}

	/**
	 * Get the name of the Topic for the given alias.
	 * 
	 * @param anAlias
	 * @return The Topic name or null if not mapped
	 */
	public String getTopicName(String anAlias) {
		return theAliasToNameMap.get(anAlias);
	}

}
