/*
 * Selects every topic: matches accepts any name and select hands itself to the subtree.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.Set;

public final class TopicSelectorAll extends TopicSelector {

    public TopicSelectorAll(boolean inclusive) {
        // The selector string is "//" when inclusive and "/" otherwise; the all-below flag is
        // always set.
        super(inclusive ? "//" : "/", true, inclusive);
    }

    @Override
    public Type getType() {
        return Type.ALL;
    }

    @Override
    public boolean isTopicNameSelector() {
        return false;
    }

    @Override
    public Set<Topic> select(TopicTreeNode aSubtree) {
        return aSubtree.getTopics(this);
    }

    @Override
    public boolean matches(String aTopicName) {
        // matches everything
        return true;
    }
}
