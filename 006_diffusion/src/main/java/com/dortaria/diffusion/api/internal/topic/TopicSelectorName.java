/*
 * Selects a topic by exact name, optionally together with the topics beneath it. The constructor
 * builds the selector string from the name and the two flags, and matches decides by string
 * comparison alone, without consulting any topic tree.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.Set;

public final class TopicSelectorName extends TopicSelector {

    private final String theTopicName;

    public TopicSelectorName(String aSelectSpecification, boolean allBelow, boolean allInclusive) {
        super(selectorFullString(aSelectSpecification, allBelow, allInclusive), allBelow, allInclusive);
        theTopicName = aSelectSpecification;
    }

    @Override
    public Type getType() {
        return Type.NAME;
    }

    @Override
    public boolean isTopicNameSelector() {
        return true;
    }

    @Override
    public String getTopicName() {
        return theTopicName;
    }

    @Override
    public boolean matches(final String aTopicName) {
        if (theTopicName.equals(aTopicName)) {
            // The name itself matches for a plain selector or an inclusive one; a below-only
            // selector excludes the named topic.
            if (!selectsAllBelow() || selectsAllInclusive()) {
                return true;
            }
        } else if (selectsAllBelow()) {
            // The added slash keeps siblings out: a selector for a/b matches a/b/c but not a/bc.
            return aTopicName.startsWith(theTopicName + "/");
        }
        return false;
    }

    @Override
    public Set<Topic> select(TopicTreeNode aSubtree) {
        return aSubtree.getTopics(this);
    }

    /**
     * Get the full selector string from the string of the topic name (or topic name fragment) and indication of the individual trailing characters.
     *
     * @param aSelectSpecification
     * @param allBelow
     * @param allInclusive
     * @return
     */
    static String selectorFullString(String aSelectSpecification, boolean allBelow, boolean allInclusive) {
        final StringBuilder theSBuf = new StringBuilder (aSelectSpecification.length() + 2);
        theSBuf.append(aSelectSpecification);
        // Inclusive takes precedence over below, so a/b gives a/b// when inclusive, a/b/ when only
        // below, and a/b when neither; the +2 capacity covers the longest suffix.
        if (allInclusive) {
            theSBuf.append("//");
        } else if (allBelow) {
            theSBuf.append("/");
        }
        return theSBuf.toString();
    }

}
