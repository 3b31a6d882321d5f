/*
 * Holds a topic tree node's fixed path and context and answers path questions from them. The
 * parent path comes from the parent node, and descendant lookup goes through the path index of the
 * context's topic tree. Range visits hand this node's path and children to the TreeRange.
 */
package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.TreeRange;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link TopicNode}.
 */
@ThreadSafe
public class TopicNodeImpl extends TopicTreeNodeImpl implements TopicNode {

    private final String thePath;
    private final TopicContext theContext;

    /**
     * Constructor.
     * @param path The path for this topic node
     * @param context The context for this topic
     */
    public TopicNodeImpl(String path, TopicContext context) {
        thePath = path;
        theContext = context;
    }

    @Override
    public final String getPath() {
        return thePath;
    }

    @Override
    public boolean isPotentialSessionPath() {
        // Plain nodes are never potential session paths; IdentifiedTopicNodeImpl overrides this to
        // return true.
        return false;
    }

    @Override
    public final String getParentPath() {
        final TopicTreeNode p = getParent();
        // A parent that is not a TopicNodeImpl, such as a TopicTreeImpl root, gives null, so a
        // top-level node has no parent path.
        return (p instanceof TopicNodeImpl) ? ((TopicNodeImpl)p).getPath() : null;
    }

    /**
     * @return the context for this node
     */
    protected final TopicContext getContext() {
        return theContext;
    }

    @Override
    public final TopicNode findDescendant(String subpath) {
        // Looks up by full path rather than walking children. For example, node a/b with subpath
        // c/d queries a/b/c/d; the result is null when nothing is indexed there.
        return theContext.getTopicTree().findDescendant(getPath() + "/" + subpath);
    }

    @Override
    public final void visitDescendants(
            ExtendedTreeRoot.TreeRangeVisitor<TopicNode> visitor,
            int fromLevel,
            TreeRange treeRange) {
        treeRange.visitNodeDescendants(visitor, getPath(), children(), fromLevel);
    }

    @Override
    public final void reverseVisitDescendants(
            ExtendedTreeRoot.ReverseTreeRangeVisitor<TopicNode> visitor,
            int fromLevel,
            TreeRange treeRange) {
        treeRange.reverseVisitNodeDescendants(visitor, getPath(), children(), fromLevel);
    }

    @Override
    public String toString() {
        return getPath();
    }
}
