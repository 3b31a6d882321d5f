package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.internal.topic.TopicSelectorAll;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorName;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorPatterns;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorSinglePattern;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Immutable topic selectors provide a mechanism to select individual topics
 * or a topic tree, depending on the characters used while constructing the
 * selector, and topic names.
 * </p>
 * <ul>
 * <li>the character '/' is used to separate the levels of the hierarchy</li>
 * <li>a single '/' at the end of a selector indicates all topics below that level (but not
 * that level) are selected</li>
 * <li>'//' at the end of a selector indicates all topics below, and
 * that level are selected</li>
 * <li>a selector that is not a valid topic name is treated as a pattern</li>
 * </ul>
 * <p>
 * <b>Note:</b> please see {@link java.util.regex.Pattern} for full specification of the
 * regular expression for patterns that are not exact topic names
 * </p>
 *
 */
public abstract class TopicSelector {

    protected static final String NAME_DELIMITER = "/";
    private static final Logger LOG = LoggerFactory.getLogger(TopicSelector.class);
    /**
     * Parsed selectors are cached by their trimmed string, with weakly held values.
     */
    private static final WeakValueCache<String, TopicSelector> selectorCache = new WeakValueCache<>(10000l);

    static {
        // The cache supplies both its own periodic task and that task's period in milliseconds. A
        // dedicated single-thread executor runs it.
        Pair<Long, Runnable> periodicTask = selectorCache.getPeriodicTask();
        long periodMillis = periodicTask.getFirst();
        Runnable task = periodicTask.getSecond();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("TopicSelectorCache"));
        executor.scheduleAtFixedRate(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    static final char NAME_DELIMITER_CHAR = NAME_DELIMITER.charAt(0);
    /**
     * Characters refused in a topic node name. A string containing them can still be accepted as a
     * pattern selector.
     */
    private static final char[] REGEX_METACHARS = new char[]{'[', '\\', '^', '$', '.', '|', '?', '*', '+', '(', ')', '{', '}'};
    /**
     * ',' and '!' are refused in both names and selectors. ',' is also the delimiter that TopicSet
     * splits on.
     */
    private static final char[] RESERVED_CHARS = new char[]{',', '!'};

    public enum Type {
        ALL, NAME, PATTERN, PATTERNS
    }

    /**
     * Create a TopicSelector from the supplied string<br/>
     * The resulting TopicSelector will be matched using the rules above.
     *
     * @param selector the topic selector string to parse to a TopicSelector instance
     * @return the topic selector
     * @throws TopicInvalidException If the selector is null or empty, or is
     *                               not a valid topic name or selector
     */
    public static TopicSelector parse(final String selector) throws TopicInvalidException {
        if (selector == null) {
            throw new TopicInvalidException("Null topic specifier");
        }
        final String topicSelectorString = selector.trim();
        final int len = topicSelectorString.length();
        if (len == 0) {
            throw new TopicInvalidException("Empty topic specifier");
        }

        // The cache key is the trimmed string, so " a/b " and "a/b" share one selector. Two
        // threads may both build the same selector between get and put, but the results are equal
        // because equality uses the string.
        TopicSelector topicSelector = selectorCache.get(topicSelectorString);
        if (topicSelector != null) {
            return topicSelector;
        }

        topicSelector = constructNewSelector(topicSelectorString, len);
        selectorCache.put(topicSelectorString, topicSelector);
        return topicSelector;
    }

    private static TopicSelector constructNewSelector(String topicSelector, int len) throws TopicInvalidException {
        boolean selectsAll = false;
        boolean selectsInclusive = false;

        // Trailing delimiters set the flags and are removed before validation. "a/b/" becomes name
        // "a/b" selecting all below it, and "a/b//" becomes "a/b" with the inclusive flag. A bare
        // "/" or "//" selects all topics.
        if (topicSelector.charAt(len - 1) == NAME_DELIMITER_CHAR) {
            int remove = 1;
            selectsAll = true;
            if (len == 1) {
                return new TopicSelectorAll(false);
            }
            if (topicSelector.charAt(len - 2) == NAME_DELIMITER_CHAR) {
                if (len == 2) {
                    return new TopicSelectorAll(true);
                }
                selectsInclusive = true;
                remove = 2;
            }
            topicSelector = topicSelector.substring(0, len - remove);
        }

        // The string is tried as a name first and only then as a pattern. A pattern containing '/'
        // is handled per level; otherwise it is a single pattern.
        if (isTopicName(topicSelector)) {
            return new TopicSelectorName(topicSelector, selectsAll, selectsInclusive);
        } else if (isValidSelector(topicSelector)) {
            if (topicSelector.indexOf(NAME_DELIMITER_CHAR) != -1) {
                return new TopicSelectorPatterns(topicSelector, selectsAll, selectsInclusive);
            } else {
                return new TopicSelectorSinglePattern(topicSelector, selectsAll, selectsInclusive);
            }
        } else {
            throw new TopicInvalidException(topicSelector + " is not a valid Topic name or selector");
        }
    }

    /**
     * Check if the supplied string is a valid topic name, according to the
     * rules above.
     *
     * @param name topic name String
     * @return true if valid topic name
     */
    public static boolean isTopicName(final String name) {
        if (name == null) {
            return false;
        }
        final String fullName = name.trim();
        final int len = fullName.length();
        if (len == 0) {
            return false;
        }
        // A trailing '/' marks a selector, not a name.
        if (fullName.charAt(len - 1) == NAME_DELIMITER_CHAR) {
            return false;
        }

        // An empty level fails node validation, so "/a" and "a//b" are not names.
        final String[] elements = name.split(NAME_DELIMITER);
        if (elements.length == 0) {
            return false;
        }

        for (String element : elements) {
            if (!isValidTopicNodeName(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate the supplied string as a valid topic name node
     *
     * @param topicName the String to validate
     * @return true if the topicName is valid
     */
    public static boolean isValidTopicNodeName(final String topicName) {
        if (topicName == null) {
            return false;
        }
        // Surrounding whitespace is ignored, but inner characters are each checked, so "a b"
        // passes.
        final String name = topicName.trim();
        if (name.length() == 0) {
            return false;
        }
        for (char aChar : name.toCharArray()) {
            if (!isValidTopicNodeNameCharacter(aChar)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate the supplied character as a valid topic name node character
     *
     * @param aChar the character to validate
     * @return true if the character is valid, false otherwise
     */
    public static boolean isValidTopicNodeNameCharacter(final char aChar) {
        if (isRegexMetachar(aChar)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("isValidTopicNodeNameCharacter {} isRegexMetachar", aChar);
            }
            return false;
        }
        if (isReservedCharacter(aChar)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("isValidTopicNodeNameCharacter {} isReservedCharacter", aChar);
            }
            return false;
        }
        if (!Character.isValidCodePoint(aChar)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("isValidTopicNodeNameCharacter {} isValidCodePoint", aChar);
            }
            return false;
        }
        return true;
    }

    /**
     * Check if the specified character is a valid topic name character.
     *
     * @param aChar the character to validate
     * @return true if <code>aChar</code> describes a valid topic name character,
     *         false otherwise.
     */
    public static boolean isValidTopicNameCharacter(final char aChar) {
        // '/' separates levels, so it is invalid within one level name although it is valid in a
        // full topic name.
        if (aChar == NAME_DELIMITER_CHAR) {
            return false;
        }
        return isValidTopicNodeNameCharacter(aChar);
    }

    /**
     * Validate the provided selector string
     *
     * @param selector topic selector String
     * @return true if valid topic selector
     */
    public static boolean isValidSelector(final String selector) {
        if (selector == null) {
            return false;
        }
        final String name = selector.trim();
        if (name.length() == 0) {
            return false;
        }
        char[] selectorChars = name.toCharArray();
        // Only a leading '/' and the reserved characters are refused here. Regular expression
        // syntax is not checked.
        if (selectorChars[0] == NAME_DELIMITER_CHAR) {
            return false;
        }
        for (char aChar : selectorChars) {
            if (isReservedCharacter(aChar)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRegexMetachar(final char aChar) {
        for (char regexChar : REGEX_METACHARS) {
            if (regexChar == aChar) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReservedCharacter(final char aChar) {
        for (char reservedChar : RESERVED_CHARS) {
            if (reservedChar == aChar) {
                return true;
            }
        }
        return false;
    }

    // Instance Stuff
    private final boolean thisSelectsAllBelow;
    private final boolean thisSelectsAllInclusive;
    private final String theSelectorString;

    /**
     * Equality, hashing and toString use only the selector string.
     */
    protected TopicSelector(String selectorString, boolean selectsAllBelow, boolean selectsAllInclusive) {
        theSelectorString = selectorString;
        thisSelectsAllBelow = selectsAllBelow;
        thisSelectsAllInclusive = selectsAllInclusive;
    }

    public abstract Type getType();

    /**
     * Returns true if this selector selects a single topic, and not its
     * children.
     *
     * @return true if this selector selects a single topic, and not its
     *         children, false otherwise.
     * @see TopicSelector#isTopicNameSelector()
     * @see TopicSelector#getTopicName()
     */
    public final boolean isSimpleTopicNameSelector() {
        return (isTopicNameSelector() && !selectsChildren());
    }

    /**
     * Returns true if this selector selects a single topic. Note that this will
     * return true whether or not this selector selects children.
     *
     * @return true if this selector selects a single topic, false otherwise.
     * @see TopicSelector#isSimpleTopicNameSelector()
     * @see TopicSelector#getTopicName()
     */
    public abstract boolean isTopicNameSelector();

    /**
     * Returns the name of the topic that this selector selects. <br/>
     * If {@link #isTopicNameSelector()} returns false, this method will return
     * null (rather than throwing an exception).
     *
     * @return the name of the topic that this selector selects, or null if this
     *         selector does not select a single topic.
     * @see TopicSelector#isSimpleTopicNameSelector()
     * @see TopicSelector#isTopicNameSelector()
     */
    public String getTopicName() {
        return null;
    }

    /**
     * @return true if this selector selects children of topics (if any), false
     *         otherwise.
     */
    public final boolean selectsChildren() {
        return (thisSelectsAllBelow || thisSelectsAllInclusive);
    }

    /**
     * @return true if the selector selects all topics below this,
     *         but not this, false otherwise.
     */
    public final boolean selectsAllBelow() {
        return thisSelectsAllBelow;
    }

    /**
     * @return true if the selector selects all topics below this,
     *         including this, false otherwise.
     */
    public final boolean selectsAllInclusive() {
        return thisSelectsAllInclusive;
    }

    /**
     * Check if the the supplied candidate topic name matches this selector<br/>
     * If the selector contains any wildcards, then the candidate will be
     * matched to be all equal to, or within the selected tree.
     *
     * @param candidateTopicName String topic name
     * @return true if the supplied candidate topic name matches this selector
     */
    public abstract boolean matches(String candidateTopicName);

    /**
     * @return true if obj is a TopicSelector instance, and its selector string
     *         matches this topic selector string exactly.
     */
    @Override
    public final boolean equals(Object obj) {
        // Selectors are equal when their strings are equal, whatever their subclass, so cached and
        // newly built instances compare equal.
        return (obj != null && obj instanceof TopicSelector && theSelectorString.equals(((TopicSelector) obj).theSelectorString));
    }

    @Override
    public final int hashCode() {
        return theSelectorString.hashCode();
    }

    @Override
    public final String toString() {
        return theSelectorString;
    }
}
