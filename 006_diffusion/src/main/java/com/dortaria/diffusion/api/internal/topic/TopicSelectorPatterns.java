package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class TopicSelectorPatterns extends TopicSelector {

    private final List<Pattern> thePatterns = new ArrayList<Pattern>();

    public TopicSelectorPatterns(String aSelectSpecification, boolean allBelow, boolean allInclusive) throws TopicInvalidException {
        super(TopicSelectorName.selectorFullString(aSelectSpecification, allBelow, allInclusive), allBelow, allInclusive);
        // One pattern per path segment. split drops trailing empty strings, so "a/b/" gives two
        // patterns. A leading "/" gives an empty first pattern that matches only an empty segment.
        final String [] thePats = aSelectSpecification.split("/");
        for (final String aPat : thePats) {
            try {
                thePatterns.add(Pattern.compile(aPat));
            } catch (Exception ex) {
                throw new TopicInvalidException("Invalid regular expression pattern " + aPat, ex);
            }
        }
    }

    @Override
    public Type getType() {
        return Type.PATTERNS;
    }

    @Override
    public boolean isTopicNameSelector() {
        return false;
    }

    public List<Pattern> getPatterns() {
        return thePatterns;
    }

    @Override
    public boolean matches(final String aTopicName) {

        // E.g. patterns ["a.*", "b"] against "ab/b/c" (2 patterns, 3 segments) match only with
        // allBelow. Against "ab/b" (2 and 2) they fail when the selector is below-only.
        final String [] thePathNodes = aTopicName.split("/");
        final int thePatternsSize = thePatterns.size();
        final int thePathNodesSize = thePathNodes.length;

        if (thePatternsSize > thePathNodesSize) {
            /* More patterns than path elements, no match. */
            return false;
        } else if (thePatternsSize == thePathNodesSize) {
            /* Same number of patterns as path elements: */
            if (selectsAllBelow() && !selectsAllInclusive()) {
                /* the selector only matches topics below, not the node itself, so no match. */
                return false;
            }
        } else if (!selectsAllBelow()) {
            /* Must match all below, but the selector is not declared to match any more than the set, so no match. */
            return false;
        }

        /* patterns.size less than or equal to topicname element size. */
        for (int i = 0; i < thePatterns.size(); i++) {
            // Each pattern must match its whole segment, not just a part. Segments beyond the last
            // pattern are not checked.
            if (!thePatterns.get(i).matcher(thePathNodes[i]).matches()) {
                /* Something didn't match, can't match, no match. */
                return false;
            }
        }

        /* Everything matched. */
        return true;
    }

    @Override
    public Set<Topic> select(TopicTreeNode aSubtree) {
        return aSubtree.getTopics(this);
    }

}
