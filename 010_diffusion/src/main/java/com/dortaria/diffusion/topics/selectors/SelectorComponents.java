package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import net.jcip.annotations.Immutable;

/**
 * The parts of a topic selector expression: its type, its remainder (the expression without the
 * type character), the descendant qualifier given by the remainder's trailing slashes, the base
 * (the remainder without them), and the base split into a literal path prefix and the rest.
 */
@Immutable
public final class SelectorComponents {

    private static final String REGEX_META_CHARACTERS = "\\^$.|?*+()[]{}";

    private final TopicSelector.Type type;
    private final String remainder;
    private final DescendantQualifier qualifier;
    private final String base;
    private final String prefix;
    private final String suffix;

    private SelectorComponents(
        TopicSelector.Type type,
        String remainder,
        DescendantQualifier qualifier,
        String base,
        String prefix,
        String suffix) {
        this.type = type;
        this.remainder = remainder;
        this.qualifier = qualifier;
        this.base = base;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Splits the remainder of an expression into its components.
     *
     * @param type the type of the expression
     * @param remainder the expression without its type character
     * @return the components
     */
    public static SelectorComponents create(TopicSelector.Type type, String remainder) {
        if (type == TopicSelector.Type.SELECTOR_SET) {
            return new SelectorComponents(type, remainder, DescendantQualifier.MATCH, remainder, "", remainder);
        }
        final DescendantQualifier qualifier;
        String base;
        if (remainder.endsWith("//")) {
            qualifier = DescendantQualifier.MATCH_AND_DESCENDANTS;
            base = remainder.substring(0, remainder.length() - 2);
        }
        else if (remainder.endsWith("/")) {
            qualifier = DescendantQualifier.DESCENDANTS_OF_MATCH;
            base = remainder.substring(0, remainder.length() - 1);
        }
        else {
            qualifier = DescendantQualifier.MATCH;
            base = remainder;
        }
        if (type == TopicSelector.Type.PATH) {
            final String path = base.startsWith("/") ? base.substring(1) : base;
            return new SelectorComponents(type, remainder, qualifier, base, path, "");
        }
        // A full path pattern with an alternation may match paths outside any literal prefix.
        if (type == TopicSelector.Type.FULL_PATH_PATTERN && base.indexOf('|') >= 0) {
            return new SelectorComponents(type, remainder, qualifier, base, "", base);
        }
        int prefixEnd = 0;
        int partStart = 0;
        while (true) {
            int partEnd = base.indexOf('/', partStart);
            if (partEnd < 0) {
                partEnd = base.length();
            }
            if (containsRegexMetaCharacters(base.substring(partStart, partEnd))) {
                break;
            }
            prefixEnd = partEnd;
            if (partEnd == base.length()) {
                return new SelectorComponents(type, remainder, qualifier, base, base, "");
            }
            partStart = partEnd + 1;
        }
        return new SelectorComponents(
            type,
            remainder,
            qualifier,
            base,
            base.substring(0, prefixEnd),
            base.substring(prefixEnd == 0 ? 0 : prefixEnd + 1));
    }

    /**
     * @return whether a character has a special meaning in a regular expression
     */
    public static boolean isRegexMetaCharacter(char c) {
        return REGEX_META_CHARACTERS.indexOf(c) >= 0;
    }

    /**
     * @return whether a string holds any character that has a special meaning in a regular
     * expression
     */
    public static boolean containsRegexMetaCharacters(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isRegexMetaCharacter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public TopicSelector.Type getType() {
        return type;
    }

    public String getRemainder() {
        return remainder;
    }

    public DescendantQualifier getQualifier() {
        return qualifier;
    }

    /**
     * @return the remainder without the qualifier's trailing slashes
     */
    public String getBase() {
        return base;
    }

    /**
     * @return the leading parts of the base that hold no pattern, without a trailing separator
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @return the parts of the base that follow the prefix
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @return whether the expression selects a single path, so a path selector serves it
     */
    public boolean usePathSelector() {
        return type == TopicSelector.Type.PATH || type != TopicSelector.Type.SELECTOR_SET && suffix.isEmpty();
    }
}
