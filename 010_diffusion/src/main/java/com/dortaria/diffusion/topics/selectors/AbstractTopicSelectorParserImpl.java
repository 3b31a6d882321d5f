/*
 * Turns selector expressions into selectors according to their first character: '>' a literal
 * path, '*' a full path regex, '?' a split path pattern, '#' a set, and anything else a literal
 * path. Every parse goes through the cache keyed by the raw expression, including the recursive
 * parses of set members and of disjunction expansions, so equal sub-expressions resolve to one
 * cached selector. One ParseContext is shared by all the nested parses of a top-level call and
 * counts how many selectors disjunction expansion has produced, so that expansion stops once
 * EXPANSION_LIMIT is reached. The concrete selector objects come from the four factories supplied
 * by the subclass.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * Parses topic selector expressions.
 *
 */
@ThreadSafe
@Immutable
public abstract class AbstractTopicSelectorParserImpl<T extends TopicSelector> implements TopicSelectorParser {

    /**
     * Delimiter between the expressions of a selector set.
     */
    public static final String DELIMITER = "////";
    /**
     * The lookahead makes a run of more than four slashes split at its last four, so "x/////y"
     * yields "x/" and "y".
     */
    private static final Pattern DELIMITER_SPLIT_PATTERN = Pattern.compile("////(?!/)");

    /**
     * Read once from a system property, defaulting to 128; expansion is only tried while the
     * running count is below this value, and a single expansion can take the count past it.
     */
    private static final int EXPANSION_LIMIT = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.split_path_disjunction_expansion_limit",
        128);

    /**
     * Keyed by the exact expression text, so "a" and ">a" are cached separately even though both
     * yield path selectors.
     */
    private final Cache<String, T> cache;
    private final Function<SelectorComponents, T> createPathSelector;
    private final CreateSplitPathSelector<T> createSplitPathSelector;
    private final CreateFullPathSelector<T> createFullPathSelector;
    private final CreateSetSelector<T> createSetSelector;

    /**
     * Constructor.
     *
     * @param cache the cache to use when performing parsing.
     * @param createPathSelector factory method for creating path selectors.
     * @param createSplitPathSelector factory method for creating split path selectors.
     * @param createFullPathSelector factory method for creating full path selectors.
     * @param createSetSelector factory method for creating set selectors.
     */
    protected AbstractTopicSelectorParserImpl(
            Cache<String, T> cache,
            Function<SelectorComponents, T> createPathSelector,
            CreateSplitPathSelector<T> createSplitPathSelector,
            CreateFullPathSelector<T> createFullPathSelector,
            CreateSetSelector<T> createSetSelector) {
        this.cache = cache;
        this.createPathSelector = createPathSelector;
        this.createSplitPathSelector = createSplitPathSelector;
        this.createFullPathSelector = createFullPathSelector;
        this.createSetSelector = createSetSelector;
    }

    /**
     * Parse an expression and convert it into a topic selector.
     *
     * @param expression the expression to be parsed.
     * @return the topic selector represented by the expression.
     * @throws IllegalArgumentException if the expression is invalid.
     */
    @Override
    public T parse(String expression)
        throws IllegalArgumentException {
        // A fresh context per top-level call restarts the expansion count at 1; a cache hit skips
        // parseExpression and leaves the count untouched.
        return parseInternal(expression, new ParseContext());
    }

    private T parseInternal(
        String expression,
        ParseContext context)
        throws IllegalArgumentException {
        return cache.computeIfAbsent(
            expression,
            k -> parseExpression(k, context));
    }

    /**
     * Create a selector representing the supplied set of selectors.
     *
     * @param selectors the selectors.
     * @return a selector representing the supplied selectors.
     */
    @Override
    public TopicSelector selectorSet(List<? extends TopicSelector> selectors) {
        // SelectorSet::new is the factory here, so sets built through this method are SelectorSet
        // objects whatever selector type the subclass produces.
        final CreateSetSelector<TopicSelector> factory = SelectorSet::new;
        return selectorSet(factory, selectors);
    }

    /**
     * Create a {@link SelectorSet} from the supplied selectors, except that if only one
     * is supplied it is returned as is.  Nested {@link SelectorSet}s are
     * flattened as well.
     */
    // For efficiency, don't bother flattening unless necessary.
    protected static final <X extends TopicSelector> X selectorSet(
        CreateSetSelector<X> factory,
        List<? extends X> selectors) {
        // A lone selector is returned unchanged, even if it is itself a set; it is neither
        // flattened nor copied.
        if (selectors.size() == 1) {
            return selectors.get(0);
        }
        final List<X> flattened = flattenSelectors(Streams.stream(selectors));
        // Flattening can collapse the input to one selector, e.g. [A, A] or [set{A}, A] both
        // become A, which is then returned on its own.
        if (flattened.size() == 1) {
            return flattened.get(0);
        }
        return factory
            .apply(
                flattened,
                selectorSetRemainder(flattened),
                TopicSelector.Type.SELECTOR_SET);
    }

    /**
     * Joins the member expressions with DELIMITER, so two members with expressions E1 and E2 give
     * "E1////E2". Every member must be an AbstractTopicSelector because of the cast below.
     */
    private static String selectorSetRemainder(List<? extends TopicSelector> selectors) {
        final StringBuilder remainder = new StringBuilder(selectors.size() * 30);
        for (TopicSelector s : selectors) {
            if (remainder.length() > 0) {
                remainder.append(DELIMITER);
            }
            ((AbstractTopicSelector) s).appendExpression(remainder);
        }
        return remainder.toString();
    }

    // Expand SELECTOR_SETs, and remove duplicates
    private static <X extends TopicSelector> List<X> flattenSelectors(Stream<? extends X> selectors) {
        // Members of a nested SelectorSet take its place one level deep; distinct() then drops
        // repeats by equals, keeping the first occurrence and the input order.
        return selectors
            .flatMap(s -> {
                if (s instanceof SelectorSet) {
                    final Collection<X> nested = (Collection<X>) ((SelectorSet) s).getComponentSelectors();
                    return Streams.stream(nested);
                } else {
                    return Streams.streamOf(s);
                }
            })
            .distinct()
            .collect(Collectors.toList());
    }


    //
    // Implementation
    // 

    private T parseExpression(String expression, ParseContext context)
        throws IllegalArgumentException {
        final SelectorComponents components = parseComponents(expression);
        if (components.usePathSelector()) {
            return createPathSelector.apply(components);
        }
        // Only the two pattern types get their own parsers; every other type reaching this switch
        // is parsed as a set.
        switch (components.getType()) {
            case SPLIT_PATH_PATTERN:
                return parseSplitPatternSelector(components, context);
            case FULL_PATH_PATTERN:
                return parseFullPatternSelector(components);
            default:
                return parseSetSelector(components, context);
        }
    }

    /**
     * Tests the region from index from up to toExclusive of s, which lets a topic path be checked
     * part by part without splitting it.
     */
    @FunctionalInterface
    protected static interface StringPredicate {
        boolean test(String s, int from, int toExclusive);
    }

    @FunctionalInterface
    protected static interface CreateSplitPathSelector<T extends TopicSelector> {
        T apply(StringPredicate[] predicates, String[] literals, SelectorComponents components);
    }

    /**
     * Builds one predicate per part of the suffix; prefixParts is only used to number parts in
     * error messages from the start of the whole path.
     */
    private T parseSplitPatternSelector(SelectorComponents components, ParseContext parseContext) {
        final int prefixParts = TopicPathUtilities.countParts(components.getPrefix(), 0);
        // A limit of -1 keeps trailing empty strings, so a suffix ending in "/" produces an empty
        // last part, which is rejected just below.
        final String[] partExpressions = components.getSuffix().split(TopicPathUtilities.PATH_SEPARATOR_STRING, -1);
        final StringPredicate[] predicates = new StringPredicate[partExpressions.length];
        final String[] literals = new String[partExpressions.length];
        for (int i = 0; i < partExpressions.length; ++i) {
            final String part = partExpressions[i];
            final String context = "part #" + (prefixParts + i) + " of \"" + components.getRemainder() + "\"";
            if (part.isEmpty()) {
                throw new IllegalArgumentException(
                    "An empty regular expression will never match. [" + context + "]");
            }
            if (SelectorComponents.containsRegexMetaCharacters(part)) {
                // Expansion is only attempted for the first suffix part, because
                // maybeExpandDisjunctionsToSelectorSet rebuilds the expression by cutting that
                // part off the front of the suffix.
                if (i == 0 && parseContext.getExpandedCount() < EXPANSION_LIMIT) {
                    T expanded = maybeExpandDisjunctionsToSelectorSet(components, part, parseContext);
                    if (expanded != null) {
                        // When the first part expands, the set of expanded selectors replaces the
                        // whole selector and no further parts are examined here.
                        return expanded;
                    }
                }
                predicates[i] = compilePredicate(part, context);
            } else {
                // A part without regex metacharacters is compared literally, and its "/"-prefixed
                // form goes in literals; entries for regex parts stay null.
                predicates[i] = (p, s, e) -> hasPathSuffix(p, s, e, part);
                literals[i] = "/" + part;
            }
        }
        return createSplitPathSelector.apply(predicates, literals, components);
    }

    /**
     * Rewrites the expression once per disjunct and parses each rewrite through the cache. For
     * prefix "a" and suffix "(?:b|c)/d" the rewrites are "?a/b/d" and "?a/c/d", each followed by
     * the qualifier's suffix.
     */
    private T maybeExpandDisjunctionsToSelectorSet(
        SelectorComponents components,
        String part,
        ParseContext parseContext) {
        final Stream<String> disjunctParts = maybeExpandPartToDisjunctParts(part);
        if (disjunctParts == null) {
            return null;
        }
        final String prefix = components.getPrefix();
        final String partTypeAndPrefix = prefix.isEmpty() ? "?" : "?" + prefix + "/";
        // Relies on part being the leading text of the suffix, so cutting off part.length()
        // characters leaves the remaining parts with their leading "/".
        final String partSuffix = components.getSuffix().substring(part.length());
        final List<String> expressions = disjunctParts
            .map(p -> partTypeAndPrefix + p + partSuffix + components.getQualifier().getSuffix())
            .collect(Collectors.toList());
        // Adds the extra selectors (n - 1) before the rewrites are parsed, so nested parses see
        // the raised count.
        parseContext.addToExpandedCount(expressions.size() - 1);
        // The set keeps the original remainder and the SPLIT_PATH_PATTERN type, so its expression
        // is the input expression rather than a '#' list of the rewrites.
        return createSetSelector.apply(
            flattenSelectors(
                Streams.stream(expressions)
                    .map(e -> parseInternal(e, parseContext))),
            components.getRemainder(),
            TopicSelector.Type.SPLIT_PATH_PATTERN);
    }

    /**
     * The pattern is compiled once; each test copies the region and needs the whole part to match,
     * so "b" does not match the part "abc".
     */
    private static StringPredicate compilePredicate(String expression, String context) {
        if (selectsAnything(expression)) {
            return (p, s, e) -> true;
        }
        final Pattern pattern = compileRegularExpression(expression, context);
        return (path, s, e) -> {
            return pattern.matcher(path.substring(s, e)).matches();
        };
    }

    // Fast-path syntaxes which are easily recognizable as matching anything
    private static boolean selectsAnything(String expression) {
        // These four spellings get a predicate that accepts every part without running a regex.
        return ".*".equals(expression)
            || ".*+".equals(expression)
            || ".+".equals(expression)
            || ".++".equals(expression);
    }

    /**
     * Length is compared first so regionMatches only runs on equal-length regions; for path
     * "a/bc/d", start 2, end 4 and suffix "bc" the result is true.
     */
    private static boolean hasPathSuffix(String path, int start, int end, String suffix) {
        final int length = end - start;
        return length == suffix.length()
            && path.regionMatches(start, suffix, 0, length);
    }

    // Attempts to convert a regex containing top-level disjunctions in the "(?:a|b)" form
    // to a stream of strings covering the full range of disjuncts, or null on failure.
    private static Stream<String> maybeExpandPartToDisjunctParts(String part) {
        // Scans once, recording where a "(?:" group opens (prefixEnd) and where the current
        // disjunct starts (s). Any metacharacter in the text before the group, inside a disjunct
        // or after the closing ")" gives null. For "x(?:a|b)y" the result is "xay" and "xby"; for
        // the ungrouped "a|b" it is "a" and "b".
        List<String> disjunctParts = null;
        int prefixEnd = 0, s = 0;
        for (int i = 0; i < part.length(); ++i) {
            final char c = part.charAt(i);
            // Only a group opened before the first '|' counts; the index jumps past "?:" so that
            // the loop's increment lands on the first disjunct character.
            if (disjunctParts == null && c == '(' && part.regionMatches(i + 1, "?:", 0, 2)) {
                prefixEnd = i;
                s = (i += 2) + 1;
            } else if (c == '|') {
                if (disjunctParts == null) {
                    disjunctParts = new ArrayList<>();
                }
                disjunctParts.add(part.substring(s, i));
                s = i + 1;
            } else if (disjunctParts == null || c != ')') {
                if (SelectorComponents.isRegexMetaCharacter(c)) {
                    return null;
                }
            } else {
                // The first ')' after a '|' ends the group; whatever follows it must be literal,
                // because it is appended to every disjunct.
                final String suffix = part.substring(i + 1);
                if (SelectorComponents.containsRegexMetaCharacters(suffix)) {
                    return null;
                }
                disjunctParts.add(part.substring(s, i));
                String prefix = part.substring(0, prefixEnd);
                return Streams.stream(disjunctParts)
                    .map(d -> prefix + d + suffix);
            }
        }
        // No '|' means nothing to expand, and a "(?:" still at prefixEnd means the group was
        // opened but never closed.
        if (disjunctParts == null || part.startsWith("(?:", prefixEnd)) {
            // An unclosed group is left for regex compilation to reject.
            return null;
        }
        disjunctParts.add(part.substring(s));
        return Streams.stream(disjunctParts);
    }

    /**
     * The first pattern is the base regex alone; the second adds the qualifier and is the one that
     * decides whether a path is selected.
     */
    @FunctionalInterface
    protected static interface CreateFullPathSelector<T extends TopicSelector> {
        T apply(Pattern selectTreePattern, Pattern selectsPattern, SelectorComponents components);
    }

    private T parseFullPatternSelector(SelectorComponents components) {
        final String baseRegex = components.getBase();
        // The set delimiter is not allowed inside a full path pattern; the check runs before any
        // compilation.
        if (baseRegex.contains(DELIMITER)) {
            throw new IllegalArgumentException("Regular expression contains illegal sequence \"" + DELIMITER + "\"");
        }
        final String context = "in full path pattern \"" + components.getRemainder() + "\"";
        final Pattern selectTreePattern = compileRegularExpression(baseRegex, context);
        final String regex;
        // With base "a/b", MATCH selects only "a/b", and DESCENDANTS_OF_MATCH selects "a/b/c" but
        // not "a/b"; the group keeps a base such as "a|b" from binding the "/.+" to its last
        // alternative only.
        switch (components.getQualifier()) {
            case MATCH:
                regex = baseRegex;
                break;
            case DESCENDANTS_OF_MATCH:
                regex = "(?:" + baseRegex + ")/.+";
                break;
            default:
                // Matches the base itself or any descendant. For base "a/b", this selects both
                // "a/b" and "a/b/c". The group keeps the suffix on every alternative of "a|b".
                regex = "(?:" + baseRegex + ")(?:$|/.+)";
                break;
        }
        final Pattern selectsPattern = compileRegularExpression(regex, context);
        return createFullPathSelector.apply(selectTreePattern, selectsPattern, components);
    }

    /**
     * Without this guard an empty remainder would come back from splitAsStream as a single empty
     * string and fail as "Empty expression"; with it, "#" yields no members.
     */
    private static Stream<String> splitRemainder(String remainder) {
        if (remainder.isEmpty()) {
            return Stream.empty();
        }
        return DELIMITER_SPLIT_PATTERN
            .splitAsStream(remainder);
    }

    @FunctionalInterface
    protected static interface CreateSetSelector<T extends TopicSelector> {
        T apply(Collection<T> selectors, String remainder, TopicSelector.Type type);
    }

    /**
     * Members are parsed through the cache and repeats are dropped; a single survivor is returned
     * as is, so "#>a////>a" yields the path selector for "a". The set's remainder is rebuilt from
     * the parsed members rather than copied from the input.
     */
    private T parseSetSelector(
        SelectorComponents components,
        ParseContext context) {
        final List<T> selectors = splitRemainder(components.getRemainder())
            .map(e -> parseInternal(e, context))
            .distinct()
            .collect(Collectors.toList());
        if (selectors.size() == 1) {
            return selectors.get(0);
        }
        return createSetSelector.apply(selectors, selectorSetRemainder(selectors), TopicSelector.Type.SELECTOR_SET);
    }

    /**
     * Syntax errors come back as IllegalArgumentException carrying the regex message and the
     * caller's context.
     */
    private static Pattern compileRegularExpression(String expression, String context) {
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("An empty regular expression will never match. [" + context + "]");
        }
        try {
            return Pattern.compile(expression);
        } catch (final PatternSyntaxException e) {
            throw new IllegalArgumentException(
                "Bad regular expression [" + e.getMessage() + ", " + context + "]", e);
        }
    }

    /**
     * Only the first character picks the type; it is stripped for the four known markers and kept
     * when the default applies, so "a/b" parses the same way as ">a/b".
     */
    private static SelectorComponents parseComponents(String expression) {
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }
        final char first = expression.charAt(0);
        final TopicSelector.Type type;
        final String remainder;
        switch (first) {
            case '>': // Literal topic path
                type = TopicSelector.Type.PATH;
                remainder = expression.substring(1);
                break;
            case '*': // Full path pattern
                type = TopicSelector.Type.FULL_PATH_PATTERN;
                remainder = optimiseFullPathSuffix(expression.substring(1));
                break;
            case '?': // Split path pattern
                type = TopicSelector.Type.SPLIT_PATH_PATTERN;
                remainder = optimiseSplitPathSuffix(expression.substring(1));
                break;
            case '#': // Topic selector set
                type = TopicSelector.Type.SELECTOR_SET;
                remainder = expression.substring(1);
                break;
            // These leading characters are rejected outright rather than being read as part of a
            // literal path.
            case '<':
            case '&':
            case '$':
            case '%':
                throw new IllegalArgumentException("Unknown expression type: " + expression);
            default:
                // Default to Topic Path
                type = TopicSelector.Type.PATH;
                remainder = expression;
                break;
        }
        return SelectorComponents.create(type, remainder);
    }


    private static String optimiseFullPathSuffix(final String path) {
        // Rewrite trailing wildcards as the equivalent descendant qualifier
        if (path.length() > 5 && path.endsWith("/.*//")) {
            return path.substring(0, path.length() - 4);
        } else if (path.length() > 3 && path.endsWith("/.*")) {
            return path.substring(0, path.length() - 2);
        } else if (path.endsWith(".*")) {
            return path + "//";
        } else {
            return path;
        }
    }

    private static String optimiseSplitPathSuffix(final String path) {
        int l = path.length();
        if (l > 5 && path.startsWith("/.*//", l - 5)) {
            l -= 4;
            while (l > 4 && path.startsWith("/.*", l - 4)) {
                l -= 3;
            }
            return path.substring(0, l);
        } else {
            return path;
        }
    }

    /**
     * Mutable and unsynchronised; one instance is created per top-level parse and passed down that
     * call's nested parses. The count starts at 1 for the selector being parsed.
     */
    @NotThreadSafe
    private static final class ParseContext {
        private int expanded = 1;

        ParseContext() {
        }

        int getExpandedCount() {
            return expanded;
        }

        void addToExpandedCount(int i) {
            expanded += i;
        }
    }
}
