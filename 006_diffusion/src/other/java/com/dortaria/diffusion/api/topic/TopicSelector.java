package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.internal.topic.TopicSelectorAll;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorName;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorPatterns;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorSinglePattern;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsed form of a topic selector string. Instances are cached by trimmed string, and two
 * selectors are equal when their selector strings are equal.
 */
public abstract class TopicSelector {

    private static final Logger LOG = LoggerFactory.getLogger(TopicSelector.class);

    /**
     * Cache of parsed {@link TopicSelector}s, held by weak value.
     */
    private static final WeakValueCache<String, TopicSelector> selectorCache = new WeakValueCache<String, TopicSelector>(10000L);

    /**
     * Runs once per class load. The cache's task then runs every periodMillis.
     */
    static
    {
        final Pair<Long, Runnable> periodicTask = selectorCache.getPeriodicTask();
        final long periodMillis = periodicTask.getFirst();
        final Runnable task = periodicTask.getSecond();
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("TopicSelectorCache", 2));
        executor.scheduleAtFixedRate(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public static enum Type {
        /** Selects all topics. */
        ALL,
        /** Selects a single topic using its name explicitly - no patterns. */
        NAME,
        /** Selects topics using a single pattern. */
        PATTERN,
        /** Selects topics using multiple patterns. */
        PATTERNS;
    }

    /**
     * Topic naming separator character.
     */
    static final char NAME_DELIMITER_CHAR = "/".charAt(0);

    /**
     * All of the reserved metacharacters in the regex grammar that cannot be allowed in a {@link Topic} name as single
     * characters.
     */
    private static final char[] REGEX_METACHARS = ("[\\^$.|?*+(){}").toCharArray();

    /**
     * Reserved Topic characters.
     */
    private static final char[] RESERVED_CHARS = (",!").toCharArray();

    /**
     * @param selector a single {@link Topic} name or a pattern that matches any topic.
     * @return a parsed selector.
     * @throws TopicInvalidException if the selector is not valid.
     */
    public static TopicSelector parse(String selector) throws TopicInvalidException {

        // Null and blank input are rejected before the cache is touched. Trimming means " a/b "
        // and "a/b" share one cache entry.
        if (selector == null) throw new TopicInvalidException("Null topic specifier");
        final String topicSelectorString = selector.trim();
        final int len = topicSelectorString.length();
        if (len == 0) throw new TopicInvalidException("Empty topic specifier");

        // Lookup and insert are separate calls. Two threads parsing the same new string may each
        // build a selector, and the later put wins. The two compare equal, since equality is by
        // selector string.
        TopicSelector topicSelector = selectorCache.get(topicSelectorString);
        if (topicSelector != null) return topicSelector;
        topicSelector = constructNewSelector(topicSelectorString, len);
        selectorCache.put(topicSelectorString, topicSelector);
        return topicSelector;
    }

    /**
     * Suffix rules, worked: "/" selects all, "//" selects all inclusively, "a/b/" is "a/b" plus
     * everything below, and "a/b//" also includes "a/b" itself. The below flag stays true in the
     * inclusive case.
     */
    private static TopicSelector constructNewSelector(String topicSelector, final int len) throws TopicInvalidException {
        boolean thisSelectsAllBelow = false;
        boolean thisSelectsAllInclusive = false;
        if (topicSelector.charAt(len - 1) == NAME_DELIMITER_CHAR) {
            int remove = 1;
            thisSelectsAllBelow = true;
            if (len == 1)
                return new TopicSelectorAll(false);
            else if (topicSelector.charAt(len - 2) == NAME_DELIMITER_CHAR) {
                if (len == 2) {
                    return new TopicSelectorAll(true);
                }
                thisSelectsAllInclusive = true;
                remove = 2;
            }
            // Strips the trailing one or two delimiters. "///" leaves "/", which is neither a name
            // nor a selector and so throws.
            topicSelector = topicSelector.substring(0, len - remove);
        }
        // Names are tried first. Only a string that fails the stricter name check, such as one
        // with regex metacharacters or an empty level like "a//b", becomes a pattern.
        if (isTopicName(topicSelector)) {
            return new TopicSelectorName(topicSelector, thisSelectsAllBelow, thisSelectsAllInclusive);
        } else if (isValidSelector(topicSelector)) {
            // A pattern spanning several levels is handled as several patterns. One without a
            // delimiter is a single pattern.
            if (topicSelector.indexOf(NAME_DELIMITER_CHAR) != -1) {
                return new TopicSelectorPatterns(topicSelector, thisSelectsAllBelow, thisSelectsAllInclusive);
            } else {
                return new TopicSelectorSinglePattern(topicSelector, thisSelectsAllBelow, thisSelectsAllInclusive);
            }
        } else {
            throw new TopicInvalidException(topicSelector + " is not a valid Topic name or selector");
        }
    }

    /**
     * A name is one or more "/"-separated node names, each valid by isValidTopicNodeName. A
     * leading "/" yields an empty first element and fails.
     */
    public static boolean isTopicName(String name) {
        if (name == null) return false;
        String fullName = name.trim();
        int len = fullName.length();
        if (len == 0) return false;
        // String.split drops trailing empty strings. Without this check, "a/b/" would split to
        // "a","b" and pass.
        if (fullName.charAt(len - 1) == NAME_DELIMITER_CHAR)
            return false;

        String[] elements = name.split("/");
        if (elements.length == 0)
            return false;

        for (String element : elements) {
            if (!isValidTopicNodeName(element))
                return false;
        }
        return true;
    }

    /**
     * Surrounding whitespace is trimmed away. Inner spaces are allowed, so "a b" is a valid node
     * name.
     */
    public static boolean isValidTopicNodeName(String topicName) {
        if (topicName == null) return false;
        String name = topicName.trim();
        if (name.length() == 0) return false;

        for (char aChar : name.toCharArray()) {

            if (!isValidTopicNodeNameCharacter(aChar))
                return false;

        }
        return true;
    }

    /**
     * Accepts "/". Use isValidTopicNameCharacter when the delimiter must be excluded too.
     */
    public static boolean isValidTopicNodeNameCharacter(char character)
    {
        if (isRegexMetachar(character)) {
            // The enabled check avoids boxing the char for a trace call that would be discarded.
            if (LOG.isTraceEnabled()) LOG.trace("isValidTopicNodeNameCharacter {} isRegexMetachar", character);
            return false;
        }
        if (isReservedCharacter(character)) {
            if (LOG.isTraceEnabled()) LOG.trace("isValidTopicNodeNameCharacter {} isReservedCharacter", character);
            return false;
        }
        if (!Character.isValidCodePoint(character)) {
            if (LOG.isTraceEnabled()) LOG.trace("isValidTopicNodeNameCharacter {} isValidCodePoint", character);
            return false;
        }
        return true;
    }

    /**
     * Excludes the level delimiter on top of the node-name rules.
     */
    public static boolean isValidTopicNameCharacter(char character) {
        if (character == NAME_DELIMITER_CHAR) return false;
        return isValidTopicNodeNameCharacter(character);
    }

    /**
     * @param selector a single {@link Topic} name or a pattern that matches any topic.
     * @return true if the selector is composed of valid characters.
     */
    public static boolean isValidSelector(String selector) {
        // Looser than isTopicName: regex metacharacters are allowed. Only blank input, a leading
        // "/", and the reserved "," or "!" are rejected. "," is also TopicSet's separator.
        if (selector == null) return false;
        String name = selector.trim();
        if (name.length() == 0) return false;
        char[] selectorChars = name.toCharArray();
        if (selectorChars[0] == NAME_DELIMITER_CHAR)
            return false;
        for (char aChar : selectorChars) {
            if (isReservedCharacter(aChar)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRegexMetachar(char aChar) {
        for (char regexChar : REGEX_METACHARS) {
            if (regexChar == aChar) return true;
        }
        return false;
    }

    private static boolean isReservedCharacter(char aChar) {
        for (char reservedChar : RESERVED_CHARS) {
            if (reservedChar == aChar) return true;
        }
        return false;
    }

    private final boolean thisSelectsAllBelow;
    private final boolean thisSelectsAllInclusive;
    private final String theSelectorString;

    /**
     * The flags are fixed at construction and reported by selectsChildren(), selectsAllBelow() and
     * selectsAllInclusive().
     */
    protected TopicSelector(String theSelectorString, boolean thisSelectsAllBelow, boolean thisSelectsAllInclusive) {
        this.theSelectorString = theSelectorString;
        this.thisSelectsAllBelow = thisSelectsAllBelow;
        this.thisSelectsAllInclusive = thisSelectsAllInclusive;
    }

    public abstract Type getType();

    /**
     * @return true if this selector addresses only one topic name and does not match any children of that name.
     */
    public final boolean isSimpleTopicNameSelector() {
        // True only for a plain name with no trailing "/" or "//".
        return isTopicNameSelector() && !selectsChildren();
    }

    public abstract boolean isTopicNameSelector();

    /**
     * @return the Topic name, or null by default.
     */
    public String getTopicName() {
        return null;
    }

    /**
     * @return true if this selector selects all below or all inclusive.
     */
    public final boolean selectsChildren() {
        // True for both the "/" and "//" suffixes, since the inclusive form also sets the below
        // flag.
        return thisSelectsAllBelow || thisSelectsAllInclusive;
    }

    /**
     * @return true if this selector matches all sub topics of any topic matched.
     */
    public final boolean selectsAllBelow() {
        return thisSelectsAllBelow;
    }

    /**
     * @return true if this selector matches all sub topics of any topic matched, and the topic itself.
     */
    public final boolean selectsAllInclusive() {
        return thisSelectsAllInclusive;
    }

    @Deprecated
    public abstract Set<Topic> select(TopicTreeNode fromNode);

    /**
     * @return true if this topic selector matches.
     */
    public abstract boolean matches(String topicName);

    /**
     * Compares only the selector strings, whatever the subclass or flags. The method is final so
     * hashCode stays consistent with it.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TopicSelector)) return false;
        return theSelectorString.equals(((TopicSelector)obj).theSelectorString);
    }

    /**
     * Must stay in step with equals, which also uses only the selector string.
     */
    @Override
    public final int hashCode() {
        return theSelectorString.hashCode();
    }

    @Override
    public final String toString() {
        return theSelectorString;
    }
}
