/*
 * Keeps a node's children in an array sorted by path, with spare capacity held as trailing nulls,
 * so that finding, inserting and removing a child use binary search. A change either edits the
 * current array in place while holding the array's monitor and then republishes it with a volatile
 * write, or builds a larger or shorter array and publishes that. Readers take the array once and
 * lock it, or call children(), which trims spare slots so traversals see an array of exact length.
 * Visits recurse through each child's own visit methods, passing the level plus one.
 */
package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

/**
 * Basic implementation of topic tree.
 */
@NotThreadSafe
@SuppressFBWarnings(value = {
    "UG_SYNC_SET_UNSYNC_GET",
    "VO_VOLATILE_REFERENCE_TO_ARRAY"
})
public abstract class TopicTreeNodeImpl implements TopicTreeNode {

    // Purely to ensure null entries sort to the end
    private static final Comparator<TopicNode> COMPARATOR =
        Comparator.nullsLast(Comparator.comparing(PathBinding::getPath));
    // Shared empty array. putChild tests for it by identity to know that no array exists yet, and
    // detachChild restores it when the last child goes.
    private static final TopicNode[] NO_CHILDREN = new TopicNode[0];

    private volatile TopicTreeNode theParent;

    // Non-null entries come first in path order and any nulls after them are unused capacity.
    // Arrays are published with a volatile write after their slots are set.
    @GuardedBy("see above") private volatile TopicNode[] children =
        NO_CHILDREN;

    private static final AtomicReferenceFieldUpdater<TopicTreeNodeImpl, TopicNode[]>
        CHILDREN_UPDATER = AtomicReferenceFieldUpdater.newUpdater(TopicTreeNodeImpl.class, TopicNode[].class, "children");

    @Override
    public final TopicTreeNode getParent() {
        return theParent;
    }

    @Override
    public final void setParent(TopicTreeNode parent) {
        theParent = parent;
    }

    private void setChildren(TopicNode[] cs) {
        CHILDREN_UPDATER.set(this, cs);
    }

    @Override
    public final void putChild(TopicNode topicNode) {
        TopicNode[] cs = children;
        if (cs == NO_CHILDREN) {
            setChildren(new TopicNode[] { topicNode });
        }
        else {
            // The null-last comparator lets the search span the whole array, spare slots included.
            // A non-negative result means a child with an equal path already exists.
            int bs = Arrays.binarySearch(cs, topicNode, COMPARATOR);
            if (bs >= 0) {
                throw new IllegalArgumentException(topicNode + " conflicts with existing child " + cs[bs]);
            }
            int i = -bs - 1;
            // When the new path sorts after every child, the insertion point is the first spare
            // slot, which can be filled without shifting.
            if (i < cs.length && cs[i] == null) {
                synchronized (cs) {
                    cs[i] = topicNode;
                }
                setChildren(cs);
            }
            else {
                putChild(topicNode, cs, i);
            }
        }
    }

    private void putChild(TopicNode topicNode, TopicNode[] cs, int i) {
        // count gives the number of used slots, so only the occupied entries from i onward are
        // shifted right.
        int n = count(cs);
        int capacity = cs.length;
        if (n < capacity) {
            synchronized (cs) {
                System.arraycopy(cs, i, cs, i + 1, n - i);
                cs[i] = topicNode;
            }
            setChildren(cs);
        }
        else {
            // A full array doubles its capacity. For example, [a, b] with "ab" inserted at 1
            // becomes [a, ab, b, null].
            TopicNode[] result = new TopicNode[capacity << 1];
            System.arraycopy(cs, 0, result, 0, i);
            System.arraycopy(cs, i, result, i + 1, n - i);
            result[i] = topicNode;
            setChildren(result);
        }
    }

    @Override
    public final void detachChild(TopicNode topicNode) {
        TopicNode[] cs = children;
        int i = Arrays.binarySearch(cs, topicNode, COMPARATOR);
        if (i < 0) {
            throw new IllegalArgumentException(topicNode + " is not a child of " + this);
        }
        // The search matches by path, so a different node that has the same path is rejected
        // rather than removed.
        if (cs[i] != topicNode) {
            throw new IllegalArgumentException(topicNode + " conflicts" +
                " with existing child " + cs[i] + " of " + this);
        }
        int n = count(cs);
        if (n == 1) {
            setChildren(NO_CHILDREN);
        }
        else if (n == cs.length) {
            // A full array is copied into a new array of the same length with the child left out,
            // which leaves one trailing null as spare capacity.
            TopicNode[] result = new TopicNode[n];
            System.arraycopy(cs, 0, result, 0, i);
            System.arraycopy(cs, i + 1, result, i, n - i - 1);
            setChildren(result);
        }
        else {
            synchronized (cs) {
                // Shifts the later children left and clears the freed last slot, so the nulls stay
                // together at the end.
                System.arraycopy(cs, i + 1, cs, i, n - i - 1);
                cs[n - 1] = null;
            }
            setChildren(cs);
        }
    }

    @Override
    public final void replaceChild(TopicNode oldChild, TopicNode newChild) {
        if (newChild.getParent() != null) {
            throw new IllegalArgumentException(newChild + " already has parent " + newChild.getParent());
        }
        if (!oldChild.getPath().equals(newChild.getPath())) {
            throw new IllegalArgumentException(newChild + " has a different path to " + oldChild);
        }
        TopicNode[] cs = children;
        int i = Arrays.binarySearch(cs, oldChild, COMPARATOR);
        if (i < 0 || cs[i] != oldChild) {
            throw new IllegalArgumentException(oldChild + " is not a child of " + this);
        }
        newChild.setParent(this);
        // The visitor returns false, so only the old child's direct children are visited. Each one
        // is put under the new child, whose putChild keeps them sorted.
        oldChild.visitDescendants((child, level) -> {
            newChild.putChild(child);
            child.setParent(newChild);
            return false;
        });
        synchronized (cs) {
            // Both children have the same path, so the new child takes the old slot without
            // re-sorting.
            cs[i] = newChild;
        }
        setChildren(cs);
    }

    @Override
    public final int getNumberOfChildren() {
        // children() may trim spare slots first, so the length equals the number of children.
        return children().length;
    }

    @Override
    public boolean hasDescendant(Predicate<? super TopicNode> include, Predicate<? super TopicNode> exclude) {
        TopicNode[] cs = children;
        synchronized (cs) {
            for (TopicNode c : cs) {
                if (c == null) {
                    // The first null marks the end of the used slots.
                    break;
                }
                // An excluded child is skipped together with its whole subtree.
                if (!exclude.test(c)) {
                    if (include.test(c) || c.hasDescendant(include, exclude)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected final TopicNode[] children() {
        TopicNode[] cs = children;
        int capacity = cs.length;
        // A trailing null means spare capacity. Only the used slots are copied, and the copy is
        // installed only if the field still holds the array that was read. The copy is returned
        // either way.
        if (capacity != 0 && cs[capacity - 1] == null) {
            TopicNode[] immutable;
            synchronized (cs) {
                immutable = Arrays.copyOf(cs, count(cs));
                CHILDREN_UPDATER.compareAndSet(this, cs, immutable);
            }
            return immutable;
        }
        // Lock the array to see writes made to it under its lock
        synchronized (cs) {
            return cs;
        }
    }

    @Override
    public final void visitDescendants(TreeRoot.TreeVisitor<TopicNode> visitor, int level) {
        int childLevel = level + 1;
        // Since the children array is immutable and correctly published
        // we access it just once
        for (TopicNode topicNode : children()) {
            visitDescendant(topicNode, visitor, childLevel);
        }
    }

    private static void visitDescendant(TopicNode node, TreeRoot.TreeVisitor<TopicNode> visitor, int level) {
        // The walk descends only when the visitor returns true, and this child's level becomes the
        // base level for its own children.
        if (visitor.visit(node, level)) {
            node.visitDescendants(visitor, level);
        }
    }

    @Override
    public final void reverseVisitDescendants(ExtendedTreeRoot.ReverseTreeVisitor<TopicNode> visitor, int level) {
        TopicNode[] cs = children();
        int childLevel = level + 1;
        for (int i = cs.length - 1; i >= 0; i--) {
            TopicNode topicNode = cs[i];
            reverseVisitDescendant(topicNode, visitor, childLevel);
        }
    }

    private static void reverseVisitDescendant(TopicNode node, ExtendedTreeRoot.ReverseTreeVisitor<TopicNode> visitor, int level) {
        if (visitor.visit(node, level)) {
            node.reverseVisitDescendants(visitor, level);
        }
        // Called after the node's subtree is handled, whether or not the walk descended into it.
        visitor.postOrder(node, level);
    }

    private static int afterNonNull(Object object, Object ignoredKey) {
        // Never returns zero. A null entry sorts after the key and a non-null entry sorts before
        // it, so a search lands on the first null.
        return object == null ? 1 : -1;
    }

    private static int count(TopicNode[] cs) {
        // The insertion point is the index of the first null, which is the number of used slots.
        // For [a, b, null, null] the search returns -3, giving 3 - 1 = 2. This relies on the nulls
        // all being at the end.
        return -Arrays.binarySearch(cs, null, TopicTreeNodeImpl::afterNonNull) - 1;
    }

}
