package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.internal.topic.TopicSelectorAll;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorCache;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorName;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorPatterns;
import com.dortaria.diffusion.api.internal.topic.TopicSelectorSinglePattern;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diffusion TopicSelector object.
 *
 * <p>This class is the root class of a hierarchy of topic-selection
 * specifications including topic names themselves.</p>
 *
 * <p>Instances are obtained through {@link #parse(String)}, which caches
 * them.</p>
 */
public abstract class TopicSelector
{
    private static final Logger LOG = LoggerFactory.getLogger(TopicSelector.class);

    // The cache of selector instances
    private static final TopicSelectorCache selectorCache = new TopicSelectorCache();

    /**
     * Enumeration of the types of {@code TopicSelector} supported.
     */
    public enum  Type
    {
        /**
         * Selects all Topics.
         */
        ALL,


        /**
         * A single topic name.
         */
        NAME,


        /**
         * A single pattern element.
         */
        PATTERN,


        /**
         * A sequence of pattern elements delimited by {@code '/'}.
         */
        PATTERNS
    }


    static final char NAME_DELIMITER_CHAR = "/".charAt(0);

    /**
     * Topic names may not contain any of these characters, so a name can never be read as a
     * pattern. Selectors may use REGEX_METACHARS, but RESERVED_CHARS are refused in both.
     */
    private static final char[] REGEX_METACHARS = { '[', '\\', '^', '$', '.', '|', '?', '*', '+', '(', ')', '{', '}' };
    private static final char[] RESERVED_CHARS = { ',', '!' };

    private final boolean thisSelectsAllBelow;
    private final boolean thisSelectsAllInclusive;
    private final String  theSelectorString;


    /**
     * Get an instance of a topic selector, taking it from the cache if
     * present and otherwise constructing and caching it.
     *
     * @param selector any valid topic name or pattern: <b>must not be null or
     * empty</b>
     * @return instance of a particular topic selector
     * @throws TopicInvalidException when the specifier is null, empty or not valid
     */
    public static TopicSelector parse(String selector)
        throws TopicInvalidException
    {
        if (selector == null)
        {
            throw new TopicInvalidException("Null topic specifier");
        }

        // The trimmed text is both the cache key and the parse input, so " a/b " and "a/b" give
        // the same cached instance. Blank input fails as empty below.
        final String topicSelectorString = selector.trim();
        final int    len = topicSelectorString.length();

        if (len == 0)
        {
            throw new TopicInvalidException("Empty topic specifier");
        }

        // If the ensuing selector is cached, return it

        TopicSelector topicSelector;

        // A cache hit skips all validation. Only strings that once parsed successfully are cached,
        // because an invalid one throws before add.
        if ((topicSelector = selectorCache.get(topicSelectorString)) != null)
        {
            return topicSelector;
        }

        // Construct the selector

        topicSelector = constructNewSelector(topicSelectorString, len);

        // Cache topicSelector and return

        selectorCache.add(topicSelector);
        return topicSelector;
    }


    // Construct a new topic selector instance

    private static TopicSelector constructNewSelector(final String topicSelector,
                                                      final int len)
        throws TopicInvalidException
    {
        // len is the length of topicSelector and at least 1, since parse rejects empty input.
        // Trailing delimiters become flags: "a/b" sets neither, "a/b/" sets selectsAll, and
        // "a/b//" sets both. selectsInclusive is never set without selectsAll, and at most two
        // delimiters are stripped.
        boolean selectsAll       = false;
        boolean selectsInclusive = false;

        String  canonicalSelector = topicSelector;

        // Check for and strip any trailing delimiters

        if (canonicalSelector.charAt(len - 1) == NAME_DELIMITER_CHAR)
        {
            int remove = 1;

            selectsAll = true;

            // Edge case selector of all topics

            if (len == 1)
            {
                // "/" alone selects every topic, not inclusive.
                return new TopicSelectorAll(false);
            }

            // Check for '//'

            if (canonicalSelector.charAt(len - 2) == NAME_DELIMITER_CHAR)
            {
                // Edge case selector of all topics, inclusive

                if (len == 2)
                {
                    // "//" alone selects every topic, inclusive.
                    return new TopicSelectorAll(true);
                }

                selectsInclusive = true;
                remove = 2;
            }

            canonicalSelector = canonicalSelector.substring(0, len - remove);
        }

        // At this point trailing delimiter(s) have been stripped

        if (isTopicName(canonicalSelector))
        {
            // Names are tried before patterns. isTopicName rejects every regex metacharacter, so
            // anything it accepts carries no pattern syntax.
            return new TopicSelectorName(canonicalSelector, selectsAll, selectsInclusive);
        }

        // The remaining possibilities are one or more patterns

        if (isValidSelector(canonicalSelector))
        {
            if (canonicalSelector.indexOf(NAME_DELIMITER_CHAR) != -1)
            {
                return new TopicSelectorPatterns(canonicalSelector, selectsAll, selectsInclusive);
            }

            return new TopicSelectorSinglePattern(canonicalSelector, selectsAll, selectsInclusive);
        }

        // Reached by a leading '/', as in "/a", or by a reserved ',' or '!'.
        throw new TopicInvalidException(canonicalSelector + " is not a valid Topic name or selector");
    }


    /**
     * Test whether a supplied topic specifier is a valid topic name.
     *
     * <p>A topic name is composed of one or more elements delimited by
     * {@code '/'}, each of which must be a valid topic node name. It must not
     * end with a delimiter.</p>
     *
     * <p>The set of characters disallowed is defined by the
     * constant members {@linkplain #REGEX_METACHARS} and {@linkplain
     * #RESERVED_CHARS}.</p>
     *
     * @param name the topic name to be tested
     * @return true if and only if a valid topic name, false otherwise
     * @see #isValidTopicNodeName(String)
     * @see #isValidSelector(String)
     */
    public static boolean isTopicName(String name)
    {
        if (name == null)
        {
            return false;
        }

        final String fullName = name.trim();
        final int    len = fullName.length();

        if (len == 0)
        {
            return false;
        }

        // Check for erroneous trailing delimiters

        if (fullName.charAt(len - 1) == NAME_DELIMITER_CHAR)
        {
            // A trailing '/' belongs to the selectsAll forms, which parse strips before a name is
            // tested.
            return false;
        }

        // This splits the untrimmed name. Surrounding blanks end up in the first or last element,
        // which isValidTopicNodeName trims. A leading or doubled delimiter yields an empty
        // element, so "/a" and "a//b" are rejected.
        final String[] elements = name.split("/");

        if (elements.length == 0)
        {
            return false;
        }

        // Each element must be a valid node name; empty elements are rejected there

        for (String element : elements)
        {
            if (!isValidTopicNodeName(element))
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Test whether a supplied topic node name is valid.
     *
     * <p>A node name must not be empty and must only contain characters
     * accepted by {@link #isValidTopicNodeNameCharacter(char)}.</p>
     *
     * @param topicName the topic node name to be tested
     * @return true if and only if a valid topic node name
     * @see #isValidSelector(String)
     */
    public static boolean isValidTopicNodeName(String topicName)
    {
        if (topicName == null)
        {
            return false;
        }

        final String name = topicName.trim();

        if (name.length() == 0)
        {
            return false;
        }

        for (char aChar : name.toCharArray())
        {
            if (!isValidTopicNodeNameCharacter(aChar))
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Test whether a given character is a valid character for a topic node
     * name.
     *
     * <p>A valid character is any {@link Character#isValidCodePoint(int) valid
     * code point} unless it is included in the constant members
     * {@linkplain #REGEX_METACHARS} or {@linkplain #RESERVED_CHARS}.</p>
     *
     * @param character to be tested
     * @return true if and only if a character is a valid topic node name character
     */
    public static boolean isValidTopicNodeNameCharacter(char character)
    {
        // The order of these checks only changes which trace message is logged.
        if (isRegexMetachar(character))
        {
            // The guard avoids boxing the char for the log argument when tracing is off.
            if (LOG.isTraceEnabled())
            {
                LOG.trace("isValidTopicNodeNameCharacter {} isRegexMetachar", character);
            }

            return false;
        }

        if (isReservedCharacter(character))
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("isValidTopicNodeNameCharacter {} isReservedCharacter", character);
            }

            return false;
        }

        if (!Character.isValidCodePoint(character))
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("isValidTopicNodeNameCharacter {} isValidCodePoint", character);
            }

            return false;
        }

        return true;
    }


    /**
     * Test whether a given character is a valid character for a topic name.
     *
     * <p>As {@link #isValidTopicNodeNameCharacter(char)}, but also rejecting
     * the {@linkplain #NAME_DELIMITER_CHAR name delimiter}.</p>
     *
     * @param character to be tested
     * @return true if and only if a character is a valid topic name character
     */
    public static boolean isValidTopicNameCharacter(char character)
    {
        // This is the only check that rejects '/'; isValidTopicNodeNameCharacter accepts it.
        // isTopicName never passes one on, because split removes every delimiter.
        if (character == NAME_DELIMITER_CHAR)
        {
            return false;
        }

        return isValidTopicNodeNameCharacter(character);
    }


    /**
     * Test whether a character sequence represents a valid topic selector
     * pattern.
     *
     * <p>A valid selector is not empty, does not start with {@code '/'} and
     * contains no {@linkplain #RESERVED_CHARS reserved characters} or invalid
     * code points.</p>
     *
     * @param selector the selector to be tested
     * @return true if and only if a valid topic selector or false otherwise
     * @see #isTopicName(String)
     */
    public static boolean isValidSelector(final String selector)
    {
        if (selector == null)
        {
            return false;
        }

        final String name = selector.trim();

        if (name.length() == 0)
        {
            return false;
        }

        // Do not allow leading delimiters
        final char[] selectorChars = name.toCharArray();

        // A leading '/' would make the first element empty. From parse, "/" and "//" on their own
        // never get here, because they are handled first.
        if (selectorChars[0] == NAME_DELIMITER_CHAR)
        {
            return false;
        }

        // Check for individual selector chars

        for (char aChar : selectorChars)
        {
            if (!isValidSelectorChar(aChar))
            {
                return false;
            }
        }

        return true;
    }


    // Individual selector char checking; regex metachars are allowed here

    private static boolean isValidSelectorChar(char aChar)
    {
        // Unlike node names, selectors may contain regex metacharacters and '/'. Only ',' and '!'
        // and invalid code points are refused.
        if (isReservedCharacter(aChar))
        {
            return false;
        }

        if (!Character.isValidCodePoint(aChar))
        {
            return false;
        }

        return true;
    }


    // Internal method to check if a char is a regex metachar
    private static boolean isRegexMetachar(char aChar)
    {
        for (char regexChar : REGEX_METACHARS)
        {
            if (regexChar == aChar)
            {
                return true;
            }
        }

        return false;
    }


    // Internal method to check if a char is expressly reserved
    private static boolean isReservedCharacter(char aChar)
    {
        for (char reservedChar : RESERVED_CHARS)
        {
            if (reservedChar == aChar)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Constructor for subclasses.
     *
     * @param selectorString the selector string
     * @param selectsAllBelow true if the selector also selects topics below it
     * @param selectsAllInclusive true if the selector also selects topics below it, inclusively
     */
    protected TopicSelector(String selectorString,
                            boolean selectsAllBelow,
                            boolean selectsAllInclusive)
    {
        theSelectorString = selectorString;

        thisSelectsAllBelow = selectsAllBelow;
        thisSelectsAllInclusive = selectsAllInclusive;
    }


    /**
     * Returns the {@linkplain Type type of a selector}.
     *
     * @return the type of a {@code TopicSelector}
     */
    public abstract Type getType();


    /**
     * True if the {@code TopicSelector} is selecting a single Topic name,
     * with no child selection.
     *
     * @return true if and only if a topic name selector that does not select children
     */
    public final boolean isSimpleTopicNameSelector()
    {
        // A name selector parsed from "a/b/" or "a/b//" is not simple, because one of its child
        // flags is set.
        return isTopicNameSelector() && !selectsChildren();
    }


    /**
     * True if the {@code TopicSelector} is selecting a Topic name.
     *
     * @return true if and only if a topic name selector
     */
    public abstract boolean isTopicNameSelector();


    /**
     * Returns the Topic name selected, if any.
     *
     * @return the Topic name, or null
     */
    public String getTopicName()
    {
        // The base returns null, so callers must handle null for selectors that name no single
        // topic.
        return null;
    }


    /**
     * True if this selector selects all below or all inclusive.
     *
     * @return true if {@link #selectsAllBelow()} or {@link #selectsAllInclusive()}
     */
    public final boolean selectsChildren()
    {
        return thisSelectsAllBelow || thisSelectsAllInclusive;
    }


    /**
     * Whether the selector was parsed with a trailing delimiter.
     *
     * @return true if selection matches all topics below.
     * @see #selectsAllInclusive()
     */
    public final boolean selectsAllBelow()
    {
        return thisSelectsAllBelow;
    }


    /**
     * Whether the selector was parsed with a trailing {@code "//"}.
     *
     * @return true if selection matches all topics below, inclusively.
     * @see #selectsAllBelow()
     */
    public final boolean selectsAllInclusive()
    {
        return thisSelectsAllInclusive;
    }


    /**
     * Select all topics matching this selector, starting from the start
     * {@link TopicTreeNode}.
     *
     * @param start to start from
     * @return the {@code Set} of matching topics
     */
    public abstract Set<Topic> select(TopicTreeNode start);


    /**
     * Test whether a supplied topic name matches this selector.
     *
     * @param target the topic name to be tested
     * @return true if it matches
     */
    public abstract boolean matches(final String target);


    /**
     * Two selectors are equal if their selector strings are equal.
     *
     * @param selector to test for equality
     * @return true if equal, false otherwise
     */
    @Override
    public final boolean equals(final Object selector)
    {
        // Equality and hashCode use only the selector string. Two instances built with the same
        // string are therefore equal whatever their subclass or flags. Both methods are final so
        // they stay consistent with each other.
        return selector != null &&
                selector instanceof TopicSelector &&
                theSelectorString.equals(((TopicSelector) selector).theSelectorString);
    }


    @Override
    public final int hashCode()
    {
        return theSelectorString.hashCode();
    }


    /**
     * Returns the selector string.
     *
     * @return the selector string
     */
    @Override
    public final String toString()
    {
        return theSelectorString;
    }

}
