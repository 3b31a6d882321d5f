/*
 * Selects topics on the server tree by one exact path and a descendant qualifier. Each selection
 * method looks up the node at getPath(), does nothing if it is absent, and otherwise hands it to
 * the shared NonSetServerTopicSelector helpers. Those helpers apply the qualifier (the node, its
 * descendants, or both) and, in the extended forms, the range and filter. Super-selector checks
 * compare paths and qualifiers directly when the other selector is also a ServerPathSelector, and
 * otherwise ask the other selector's components.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * A server-side implementation of a {@link PathSelector}.
 *
 */
@Immutable
public final class ServerPathSelector extends PathSelector implements NonSetServerTopicSelector {

    /**
     * Constructor.
     *
     * @param selectorComponents extracted components for this selector.
     */
    ServerPathSelector(SelectorComponents selectorComponents) {
        super(selectorComponents);
    }

    @Override
    public SelectionResult cheapSelects(String path) {
        // The inherited test only rejects paths that share no prefix; anything else is confirmed
        // in full here, so this override never returns UNKNOWN.
        return NonSetServerTopicSelector.super.cheapSelects(path) == SelectionResult.UNKNOWN
            && confirmSelects(path) ? SelectionResult.SELECTS : SelectionResult.DOES_NOT_SELECT;
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(TreeRoot<T> topicTree, Consumer<T> consumer, SelectionMode selectionMode) {
        // selectionMode is not consulted, so both modes give the same nodes.
        @SuppressWarnings("unchecked") T node = (T) topicTree.findDescendant(getPath());
        if (node != null) {
            selectDescendants(node, consumer);
        }
    }

    @Override
    public <T extends ExtendedTreeNode<T>> void selectFrom(
        ExtendedTreeRoot<T> topicTree,
        TreeRange selectionRange,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {
        @SuppressWarnings("unchecked") T node = (T) topicTree.findDescendant(getPath());
        if (node != null) {
            // The depth is the node's part count, so the filter sees the same depth scale as nodes
            // reached by tree visits.
            int depth = TopicPathUtilities.countParts(node.getPath());
            selectDescendants(node, depth, consumer, selectionRange, filter);
        }
    }

    @Override
    public <T extends ExtendedTreeNode<T>> void reverseSelectFrom(
        ExtendedTreeRoot<T> topicTree,
        TreeRange selectionRange,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {
        @SuppressWarnings("unchecked") T node = (T) topicTree.findDescendant(getPath());
        if (node != null) {
            int depth = TopicPathUtilities.countParts(node.getPath());
            reverseSelectDescendants(node, depth, consumer, selectionRange, filter);
        }
    }


    @Override
    public boolean isSuperSelector(InternalTopicSelector otherSelector) {
        // Identity shortcut before any path comparison.
        if (otherSelector == this) {
            return true;
        }
        if (otherSelector instanceof ServerPathSelector) {
            return isSuperSelectorOfServerPathSelector((ServerPathSelector) otherSelector);
        }
        // Other selector kinds answer by checking each of their explicit components against this
        // selector.
        return otherSelector.allComponentsAreSubSelectorsOf(this);
    }

    private boolean isSuperSelectorOfServerPathSelector(ServerPathSelector otherSelector) {
        switch (getDescendantQualifier()) {
            case MATCH_AND_DESCENDANTS:
                // This selector covers its own path and everything below it, so selecting the
                // other's path is enough.
                return selects(otherSelector.getPath());
            case DESCENDANTS_OF_MATCH:
                // If the other also excludes its own match, equal paths suffice; otherwise the
                // other's path must pass isParentOf against this path.
                return otherSelector.getDescendantQualifier() == DescendantQualifier.DESCENDANTS_OF_MATCH
                    ? getPath().equals(otherSelector.getPath())
                    : ServerTopicPathUtilities.isParentOf(getPath(), otherSelector.getPath());
            default: // MATCH:
                // MATCH selects exactly one path, so only an identical MATCH selector is covered.
                return otherSelector.getDescendantQualifier() == DescendantQualifier.MATCH
                    && getPath().equals(otherSelector.getPath());
        }
    }

}
