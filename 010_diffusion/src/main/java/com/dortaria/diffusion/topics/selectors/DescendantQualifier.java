package com.dortaria.diffusion.topics.selectors;

/**
 * Qualifies which paths a selector selects relative to the paths its expression matches: the
 * matched paths, their descendants, or both. An expression ending in "/" selects only the
 * descendants, one ending in "//" the matched paths and their descendants.
 */
public enum DescendantQualifier {

    /** Selects the matched paths only. */
    MATCH(""),

    /** Selects the descendants of the matched paths only. */
    DESCENDANTS_OF_MATCH("/"),

    /** Selects the matched paths and their descendants. */
    MATCH_AND_DESCENDANTS("//");

    private final String suffix;

    DescendantQualifier(String suffix) {
        this.suffix = suffix;
    }

    /**
     * @return the suffix of an expression with this qualifier
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @return whether matched paths are selected
     */
    public boolean includesMatch() {
        return this != DESCENDANTS_OF_MATCH;
    }

    /**
     * @return whether descendants of matched paths are selected
     */
    public boolean includesDescendants() {
        return this != MATCH;
    }
}
