/*
 * Keeps one process-wide, two-way mapping between topic names and short generated aliases, shared
 * by every caller through static maps. Mapping and unmapping check once without a lock, then again
 * under the class lock, so both maps change together and a name gets one alias even under
 * concurrent calls.
 */
package com.dortaria.diffusion.api.internal.topic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TopicAliasing {

    public static final String ALIAS_PREFIX = "!";
    private static Map<String, String> theAliasToNameMap = new ConcurrentHashMap<String, String>();
    private static Map<String, String> theNameToAliasMap = new ConcurrentHashMap<String, String>();
    private static volatile int theTopicAliasNumber = 0;

    private TopicAliasing() {
    }

    public final static void mapTopicAlias(String aTopicName) {
        // Names of four characters or fewer are never given an alias, so getAlias returns null for
        // them.
        if (aTopicName.length() > 4 && !theNameToAliasMap.containsKey(aTopicName)) {
            synchronized (TopicAliasing.class) {
                if (!theNameToAliasMap.containsKey(aTopicName)) {
                    String theAlias = generateAlias(aTopicName);
                    theNameToAliasMap.put(aTopicName, theAlias);
                    theAliasToNameMap.put(theAlias, aTopicName);
                }
            }
        }
    }

    private static String generateAlias(String aTopicName) {
        // This is only reached under the class lock, so increments do not race; clear does not
        // reset the counter, so numbering continues after it.
        theTopicAliasNumber ++;
        // The count is written in base 32, so the 33rd alias is "!11".
        return ALIAS_PREFIX + Integer.toString(theTopicAliasNumber, 32);
    }

    public final static boolean unmapTopic(String aTopicName) {
        if (theNameToAliasMap.containsKey(aTopicName)) {
            synchronized (TopicAliasing.class) {
                if (theNameToAliasMap.containsKey(aTopicName)) {
                    String theAlias = theNameToAliasMap.remove(aTopicName);
                    if (theAlias != null) {
                        theAliasToNameMap.remove(theAlias);
                    }
                } else {
                    return false;
                }
            }
            // True only when this call removed the mapping; a concurrent removal makes the inner
            // check return false.
            return true;
        }
        return false;
    }

    public static String getTopicLoadHeaderValue(String aTopicName) {
        String anAlias = theNameToAliasMap.get(aTopicName);
        if (anAlias != null) {
            StringBuilder sb = new StringBuilder();
            // A mapped name is followed directly by its alias, for example sports with alias !a
            // gives sports!a; unmapped names pass through unchanged.
            sb.append(aTopicName).append(anAlias);
            return sb.toString();
        } else {
            return aTopicName;
        }
    }

    public static String getAlias(String aTopicName) {
        return theNameToAliasMap.get(aTopicName);
    }

    public static String getTopicName(String anAlias) {
        return theAliasToNameMap.get(anAlias);
    }

    public synchronized static void clear() {
        theAliasToNameMap.clear();
        theNameToAliasMap.clear();
    }
}
