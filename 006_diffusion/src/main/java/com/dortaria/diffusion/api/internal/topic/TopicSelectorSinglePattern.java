/*
 * Selects topics whose whole name matches one regular expression, compiled once in the
 * constructor. The two flags only shape the selector string, since matches does not read them.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.Set;
import java.util.regex.Pattern;

public final class TopicSelectorSinglePattern extends TopicSelector {

    private final Pattern thePattern;

    public TopicSelectorSinglePattern(String aSelectSpecification, boolean allBelow, boolean allInclusive)
        throws TopicInvalidException {
        super(TopicSelectorName.selectorFullString(aSelectSpecification, allBelow, allInclusive), allBelow, allInclusive);
        try {
            // A bad expression is rethrown as TopicInvalidException with the expression in its
            // message, so no selector is created.
            thePattern = Pattern.compile(aSelectSpecification);
        } catch (Exception ex) {
            throw new TopicInvalidException("Invalid regular expression pattern " + aSelectSpecification, ex);
        }
    }

    @Override
    public Type getType() {
        return Type.PATTERN;
    }

    @Override
    public boolean isTopicNameSelector() {
        return false;
    }

    @Override
    public boolean matches(String aTopicName) {
        // The entire name must fit the expression, so a.* matches abc/d but b does not match abc.
        return thePattern.matcher(aTopicName).matches();
    }

    @Override
    public Set<Topic> select(TopicTreeNode aSubtree) {
        return aSubtree.getTopics(this);
    }

    public Pattern getPattern() {
        return thePattern;
    }
}
