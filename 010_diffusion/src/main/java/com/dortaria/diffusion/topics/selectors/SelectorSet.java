package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A selector that selects a path if at least one of its component selectors does.
 *
 * @param <T> the type of the component selectors
 */
@Immutable
public class SelectorSet<T extends TopicSelector> extends AbstractTopicSelector {

    private final List<T> selectors;

    /**
     * Constructor.
     *
     * @param selectors the component selectors
     * @param remainder the expression without its type character
     * @param type the type of the expression
     */
    /* package */ SelectorSet(Collection<T> selectors, String remainder, Type type) {
        this(selectors, pathPrefixes(selectors), remainder, type);
    }

    /**
     * Constructor.
     *
     * @param selectors the component selectors
     * @param pathPrefixes the path prefixes of the component selectors
     * @param remainder the expression without its type character
     * @param type the type of the expression
     */
    /* package */ SelectorSet(Collection<T> selectors, String[] pathPrefixes, String remainder, Type type) {
        super(remainder, commonPathPrefix(pathPrefixes), type);
        this.selectors = Collections.unmodifiableList(new ArrayList<>(selectors));
    }

    /**
     * @return the component selectors
     */
    public final List<T> getComponentSelectors() {
        return selectors;
    }

    @Override
    public boolean selects(String path) {
        for (T s : selectors) {
            if (s.selects(path)) {
                return true;
            }
        }
        return false;
    }

    private static String[] pathPrefixes(Collection<? extends TopicSelector> selectors) {
        return selectors.stream().map(TopicSelector::getPathPrefix).toArray(String[]::new);
    }

    /**
     * @return the longest path that is equal to or a parent of every path, empty if none
     */
    private static String commonPathPrefix(String[] paths) {
        if (paths.length == 0) {
            return "";
        }
        String result = paths[0];
        for (String p : paths) {
            int l = 0;
            final int max = Math.min(result.length(), p.length());
            while (l < max && result.charAt(l) == p.charAt(l)) {
                l++;
            }
            if (l == result.length() && (l == p.length() || p.charAt(l) == '/')) {
                continue;
            }
            if (l == p.length() && result.charAt(l) == '/') {
                result = p;
                continue;
            }
            // Back to the last whole part the two paths share.
            final int separator = result.lastIndexOf('/', l - 1);
            result = separator < 0 ? "" : result.substring(0, separator);
        }
        return result;
    }
}
