package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TopicAliasMap is a class that represents a map of Topic to Alias.
 * <p>
 * A Topic can be {@link TopicAliasMap#map(String, String) mapped} to an alias.
 * <p>
 * An alias is always assumed to be unique and attempts to remap it to a
 * different Topic are not permitted. Any such attempt results in a
 * {@link APIException}.
 *
 */
public final class TopicAliasMap implements MessageHeaderTransformer {

    private ConcurrentHashMap<String, String> theAliasToNameMap;
    private ConcurrentHashMap<String, String> theNameToAliasMap;

    public TopicAliasMap() {
        theAliasToNameMap = new ConcurrentHashMap<String, String>();
        theNameToAliasMap = new ConcurrentHashMap<String, String>();
    }

    public void clear() {
        theAliasToNameMap.clear();
        theNameToAliasMap.clear();
    }

    /**
     * Map a Topic to an alias.
     *
     * <p>
     * Any attempt to remap an alias to a different Topic results in a
     * APIException.
     *
     * @param aTopicName
     * @param anAlias
     * @throws APIException
     */
    public void map(String aTopicName, String anAlias) throws APIException {
        // putIfAbsent claims the alias atomically. Of two callers mapping one alias to different
        // topics, only one succeeds. The other gets the existing topic back and throws.
        String theExistingTopic = theAliasToNameMap.putIfAbsent(anAlias, aTopicName);
        if (theExistingTopic == null) {
            // A topic may hold several aliases. The name-to-alias map keeps only the last one
            // mapped, so getAlias returns that alias.
            theNameToAliasMap.put(aTopicName, anAlias);
        } else if (theExistingTopic.equals(aTopicName)) {
            theAliasToNameMap.put(anAlias, aTopicName);
            theNameToAliasMap.put(aTopicName, anAlias);
        } else {
            throw new APIException("Failed to map Topic " + aTopicName +
                    " to alias " + anAlias +
                    " as alias is already mapped to " + theExistingTopic);
        }
    }

    /**
     * Get the alias associated with a Topic.
     *
     * @param aTopicName
     * @return String representing the alias associated with the Topic
     */
    public String getAlias(String aTopicName) {
        return theNameToAliasMap.get(aTopicName);
    }

    /**
     * Get the Topic associated with an alias.
     *
     * @param anAlias
     * @return String representing the Topic associated with the alias
     */
    public String getTopicName(String anAlias) {
        return theAliasToNameMap.get(anAlias);
    }

    /**
     * Unmap an alias.
     *
     * @param anAlias
     * @return boolean indicating whether the Topic was unmapped
     */
    public boolean unMap(String anAlias) {
        String theTopicName;
        // An unknown alias removes nothing and returns false. Otherwise the topic's reverse entry
        // is removed as well, unless it names a later alias of the topic.
        if ((theTopicName = theAliasToNameMap.remove(anAlias)) != null) {
            theNameToAliasMap.remove(theTopicName, anAlias);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder theResult = new StringBuilder();
        theResult.append("theAliasToNameMap:\n");
        // Only the alias-to-name direction is printed.
        for (Map.Entry<String, String> theEntry : theAliasToNameMap.entrySet()) {
            theResult.append(theEntry.getKey()).append(":");
            theResult.append(theEntry.getValue()).append("\n");
        }
        return theResult.toString();
    }

}
