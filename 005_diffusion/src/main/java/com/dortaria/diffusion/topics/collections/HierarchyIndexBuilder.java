package com.dortaria.diffusion.topics.collections;

import net.jcip.annotations.Immutable;

/**
 * Standard builder to produce hierarchy indices.
 *
 * @param <T> value type
 */
@Immutable
public final class HierarchyIndexBuilder<T> {

    private final boolean withHashIndex;
    private final T defaultValue;
    private final boolean threadSafe;
    private final boolean withParentLinks;
    private final boolean reducedRemovalCompaction;

    /**
     * Construct a builder for a thread-safe hierarchy with a hash index,
     * a null default value and no parent links.
     */
    public HierarchyIndexBuilder() {
        // Defaults: hash index on, null default value, thread safe, no parent links, no reduced
        // compaction.
        this(true, null, true, false, false);
    }

    private HierarchyIndexBuilder(
        boolean withHashIndex,
        T defaultValue,
        boolean threadSafe,
        boolean withParentLinks,
        boolean reducedRemovalCompaction
    ) {
        this.withHashIndex = withHashIndex;
        this.defaultValue = defaultValue;
        this.threadSafe = threadSafe;
        this.withParentLinks = withParentLinks;
        this.reducedRemovalCompaction = reducedRemovalCompaction;
    }

    /**
     * @param value to use as default value
     * @return a builder instance with {@code value} as default
     */
    public HierarchyIndexBuilder<T> withDefaultValue(T value) {
        // Each with method returns a new builder and leaves this one unchanged, so a builder can
        // be shared and reused.
        return new HierarchyIndexBuilder<>(withHashIndex, value, threadSafe, withParentLinks, reducedRemovalCompaction);
    }

    /**
     * @param b whether to include a hash index (can improve search time)
     * @return a builder instance which builds with or without a hash index
     */
    public HierarchyIndexBuilder<T> withHashIndex(boolean b) {
        return new HierarchyIndexBuilder<>(b, defaultValue, threadSafe, withParentLinks, reducedRemovalCompaction);
    }

    /**
     * @param safe whether the required index should be thread safe
     * @return a builder instance which builds with or without thread safety
     */
    public HierarchyIndexBuilder<T> withThreadSafety(boolean safe) {
        return new HierarchyIndexBuilder<>(withHashIndex, defaultValue, safe, withParentLinks, reducedRemovalCompaction);
    }

    /**
     * @param links whether the produced index should have links to parents
     * @return a builder instance which builds with or without parent links
     */
    public HierarchyIndexBuilder<T> withParentLinks(boolean links) {
        return new HierarchyIndexBuilder<>(withHashIndex, defaultValue, threadSafe, links, reducedRemovalCompaction);
    }

    /**
     * If making a thread-unsafe index, it will contract children upward into interior nodes when any absent
     * descendant paths are removed. Otherwise only explicitly removed nodes will be cleaned up.
     * <p> Cannot be combined with a thread safe index.
     *
     * @param reducedCompaction whether to contract children up to ancestors after removing them
     * @return a builder instance which builds with or without reduced removal compaction
     */
    public HierarchyIndexBuilder<T> withReducedRemovalCompaction(boolean reducedCompaction) {
        return new HierarchyIndexBuilder<>(
            withHashIndex,
            defaultValue,
            threadSafe,
            withParentLinks,
            reducedCompaction
        );
    }

    public HierarchyIndex<T> build() {
        if (this.threadSafe) {
            // The conflict is checked only at build time, so the with methods can be called in any
            // order. Since the default is thread safe, thread safety must be turned off before
            // reduced compaction can be used.
            if (reducedRemovalCompaction) throw new IllegalStateException(
                "reduced removal compaction cannot be used with thread safe index"
            );
            final ThreadSafeTransformations<T> transformations;
            // Parent links and thread safety together pick one of four transformation sets; only
            // the non-thread-safe sets take the compaction flag.
            if (withParentLinks) {
                transformations = ThreadSafeParentLinkedTransformations.instance();
            }
            else {
                transformations = ThreadSafeTransformations.instance();
            }
            return new ThreadSafeHierarchyIndex<>(transformations, withHashIndex, defaultValue);
        }
        else {
            final NonThreadSafeTransformations<T> transformations;
            if (withParentLinks) {
                transformations = NonThreadSafeParentLinkedTransformations.instance(reducedRemovalCompaction);
            }
            else {
                transformations = NonThreadSafeTransformations.instance(reducedRemovalCompaction);
            }
            return new NonThreadSafeHierarchyIndex<>(transformations, withHashIndex, defaultValue);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s("
                + "defaultValue=%s"
                + ", enableHashIndex=%s"
                + ", threadSafe=%s"
                + ", withParentLinks=%s"
                + ", reducedRemovalCompaction=%s"
                + ")",
            this.getClass().getSimpleName(),
            defaultValue,
            withHashIndex,
            threadSafe,
            withParentLinks,
            reducedRemovalCompaction
        );
    }

}
