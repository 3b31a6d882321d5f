package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.collections.HierarchyIndexView.HasEntry;

import java.util.BitSet;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Selection index that maps selections to interested sessions.
 *
 * <P>
 * This uses the {@link HierarchyIndex} structure to track selection path
 * prefixes for sessions.
 *
 */
@MultiplexerOnly
public final class SelectionIndex {

    /**
     * The common index builder for per-session trees.
     */
    private static final HierarchyIndexBuilder<Boolean> SUBSCRIBER_TREE_BUILDER = new HierarchyIndexBuilder<Boolean>()
        .withThreadSafety(false)
        .withReducedRemovalCompaction(true);

    /**
     *  Tree Topic to interested sessions.
     */
    private final HierarchyIndex<Entry> tree =
        new HierarchyIndexBuilder<Entry>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    /**
     * Session ids index BitSets, and BitSet throws IndexOutOfBoundsException for a negative index,
     * so ids must be non-negative.
     */
    public void add(
        final String pathPrefix,
        final int session) {
        tree.compute(
            pathPrefix,
            e -> createOrAddToEntry(
                e,
                session));
    }

    public void remove(
        final String pathPrefix,
        final int session) {
        // The removal result goes back to compute; returning null drops the entry for pathPrefix.
        tree.compute(
            pathPrefix,
            e -> removeFromEntry(
                e,
                session));
    }

    public void removeAll(
        final BitSet sessions) {
        // Entries left with no sessions become null and are removed by recompute.
        tree.recompute(e -> e.removeAll(sessions));
    }

    public BitSet query(
        final String path) {
        return query(
            path,
            new BitSet());
    }

    public BitSet query(
        final String path,
        final BitSet result) {
        // Each entry visited for path is ORed into result, which is mutated and returned.
        // query(path) starts from a fresh BitSet.
        return tree.reverseReduce(
            path,
            result,
            (bs, p, e) -> e.merge(bs));
    }

    /**
     * Returns a {@link Function} that when checked with a possible path that is being checked for selection
     * will be interested in the current session iff the function returns
     * {@link HasEntry#HAS_ENTRY_HAS_DESCENDANTS}.
     *
     * @param session the session
     * @return interest function
     */
    public Function<String, HasEntry> potentiallySelectedPathsForSession(final int session) {
        /*
         * The constructed has entries "no descendants".
         * We later return HAS_ENTRY_HAS_DESCENDANTS which will pass through HAS_ENTRY_NO_DESCENDANTS
         * so the actual flag isn't important
         */
        final HierarchyIndex<Boolean> treeForSubscriber = SUBSCRIBER_TREE_BUILDER.build();

        // If the root default value is selected by this session then we can
        // shortcut and always return HAS_ENTRY_HAS_DESCENDANTS.
        final Entry defaultValue = tree.getDefaultValue();
        // If the root entry holds the session, every path may be selected, so no per-session tree
        // is built.
        if ((defaultValue != null) && defaultValue.contains(session)) {
            return p -> HasEntry.HAS_ENTRY_HAS_DESCENDANTS;
        }

        // Copies every path prefix held for the session into a private tree, so later lookups
        // never touch the shared index.
        tree.forEach(
            (path, entry) -> {
                if (entry.contains(session)) {
                    // putIfBranchAbsent : No need to retain branches as this is pre-pruned
                    treeForSubscriber.putIfBranchAbsent(
                        path,
                        Boolean.TRUE);
                }
            });

        return t -> {
            final HasEntry result = treeForSubscriber.hasEntry(t);
            // map "no descendants" to "has descendants" as we don't track descendants for
            // non-selected
            return result == HasEntry.HAS_ENTRY_NO_DESCENDANTS
                ? HasEntry.HAS_ENTRY_HAS_DESCENDANTS
                : result;

        };
    }

    /**
     * An entry grows from null to a SingletonEntry to a BitSetEntry. A BitSetEntry never shrinks
     * back to a singleton.
     */
    private static Entry createOrAddToEntry(
        final Entry oldEntry,
        final int session) {
        if (oldEntry == null) {
            return new SingletonEntry(session);
        }
        return oldEntry.add(session);
    }

    private static Entry removeFromEntry(
        final Entry oldEntry,
        final int session) {
        if (oldEntry != null) {
            return oldEntry.remove(session);
        }
        // If missing entry then set to null here to remove the value from the tree.
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            .toString() + ":" + tree.toString();
    }

    /**
     * null stands for no sessions, so every operation that can empty an entry returns null.
     */
    private interface Entry {

        Entry add(
            final int added);

        Entry remove(
            final int removed);

        Entry removeAll(
            final BitSet sessions);

        BitSet merge(
            final BitSet bs);

        boolean contains(
            final int session);
    }

    @Immutable
    private static final class SingletonEntry implements Entry {

        private final int session;

        SingletonEntry(
            final int session) {
            this.session = session;
        }

        @Override
        public Entry add(
            final int added) {
            if (added == session) {
                return this;
            } else {
                // The existing session is added first. When added equals session, the early return
                // avoids building a set.
                return new BitSetEntry().add(session)
                    .add(added);
            }
        }

        @Override
        public Entry remove(
            final int removed) {
            if (removed != session) {
                return this;
            }
            return null;
        }

        @Override
        public Entry removeAll(
            final BitSet sessions) {
            // Returns null when the session is among those removed.
            return sessions.get(session) ? null : this;
        }

        @Override
        public BitSet merge(
            final BitSet bs) {
            // Mutates and returns the caller's set rather than a copy.
            bs.set(session);
            return bs;
        }

        @Override
        public boolean contains(
            int s) {
            return session == s;
        }

        @Override
        public String toString() {
            return Integer.toString(session);
        }

    }

    /**
     * Extends BitSet to avoid a wrapper object, so equality and hashing are those of BitSet.
     */
    private static final class BitSetEntry extends BitSet implements Entry {

        public Entry add(
            final int added) {
            set(added);
            return this;
        }

        public Entry remove(
            final int removed) {
            clear(removed);
            // Returns null once the last session is cleared, so the tree drops the entry.
            return isEmpty() ? null : this;
        };

        public Entry removeAll(
            final BitSet sessions) {
            andNot(sessions);
            return isEmpty() ? null : this;
        };

        public BitSet merge(
            final BitSet bs) {
            bs.or(this);
            return bs;
        }

        @Override
        public boolean contains(
            final int session) {
            return get(session);
        }
    }
}
