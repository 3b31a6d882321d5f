package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Collection;

/**
 * A topic selector.
 *
 */
public interface InternalTopicSelector extends TopicSelector {

    /**
     * Tree node.
     *
     */
    interface TreeNode<T> {

        /**
         * Strictly the canonical node name is a unique identifier and is not necessarily
         * suitable for display to users.
         *
         * @return The name of the node, which is unique as far as the parent,
         *         never {@code null}
         */
        String getNodeName();

        /**
         * @return Path of the node, never {@code null}
         */
        String getNodePath();

        /**
         * @param path The path
         * @return Node accessed by following the specified path, or {@code null} if there is no node at that
         *         location
         */
        TreeNode<T> findByPath(String path);

        /**
         * Visits all descendants of the node.
         *
         * @param visitor The visitor
         */
        void visitDescendants(TreeVisitor<T> visitor);

        /**
         * Adds all the descendants of the node to the specified collection.
         *
         * @param result The collection to receive the descendants
         */
        void addAllDescendants(Collection<? super T> result);

        /**
         * @return The node's content, potentially {@code null}
         */
        T getContent();
    }

    /**
     * Visitor interface for visiting nodes in a tree.
     *
     * @param <T> The type of the node content
     */
    interface TreeVisitor<T> {
        /**
         * Visit the specified node at the specified depth, and
         * returns an indication as to whether traversal should
         * descend into the node's children.
         *
         * @param node The node to visit, never {@code null}
         * @param depth The depth of the node, from zero root
         * @return {@code true} to traverse the child nodes,
         *         {@code false} to skip child nodes
         */
        boolean visit(TreeNode<T> node, int depth);
    }

    /**
     * Uses the selector to collect topic data for a set of topic paths.
     * All data is added to the supplied collection.
     *
     * @param <T> The type of data in the topics
     * @param tree The input topic paths and their associated data
     * @param result The output data for each topic process by the selector
     */
    <T> void selectFrom(TreeNode<T> tree, Collection<? super T> result);
}
