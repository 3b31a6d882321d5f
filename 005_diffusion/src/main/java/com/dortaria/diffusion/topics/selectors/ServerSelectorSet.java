/*
 * Combines several component topic selectors into one that selects a topic when any component
 * does. Ordered tree selections run each component into its own list and reset the shared filter
 * after each one. MergeIterator then walks those lists in path order, drops equal entries and
 * applies the filter again, so the consumer gets one sorted, distinct stream. The reduced path
 * prefixes are worked out once at construction and answer the prefix queries. The other queries
 * loop over the components in their stored order and stop at the first decisive answer.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Server selector set, which selects a topic if at least one of the component selectors in the set does. If more
 * than one selector matches a topic, then the resulting selections are merged
 * ({@link ServerSelectorSet#mergeSortedDistinct}) to avoid duplicates.
 * <p>
 * Other methods just apply to all the component selectors.
 */
@Immutable
public final class ServerSelectorSet
extends SelectorSet<InternalTopicSelector>
implements InternalTopicSelector {

    /**
     * The path prefixes of the component selectors, excluding any prefix that lies below another.
     */
    private final String[] uniquePathPrefixes;

    /**
     * Works out the reduced prefixes first, so the private constructor can give the same array to
     * both the superclass and the field.
     */
    ServerSelectorSet(Collection<InternalTopicSelector> selectors, String remainder, TopicSelector.Type type) {
        this(selectors, uniquePathPrefixes(selectors), remainder, type);
    }

    private ServerSelectorSet(
        Collection<InternalTopicSelector> selectors,
        String[] uniquePrefixes,
        String remainder,
        TopicSelector.Type type) {

        super(selectors, uniquePrefixes, remainder, type);
        this.uniquePathPrefixes = uniquePrefixes;
    }

    /**
     * Sorts every component prefix with comparePaths and compares each one only with the prefix
     * kept just before it. A prefix that isEqualToOrParentOf reports as equal to or under that
     * kept prefix is dropped, so duplicates collapse to one entry. An empty collection gives an
     * empty array.
     */
    private static String[] uniquePathPrefixes(Collection<InternalTopicSelector> selectors) {
        // Eliminate any prefix which is a child of an earlier prefix
        List<String> list = selectors
            .stream()
            .map(TopicSelector::getPathPrefix)
            .sorted(ServerTopicPathUtilities::comparePaths)
            .reduce(new ArrayList<>(selectors.size()), (result, path) -> {
                if (result.isEmpty() || !ServerTopicPathUtilities.isEqualToOrParentOf(result.get(result.size() - 1), path)) {
                    result.add(path);
                }
                return result;
            }, (left, right) -> left);
        return list.toArray(new String[0]);
    }

    /**
     * The prefix check comes first, so a component's confirmSelects is only called for paths that
     * start with its own prefix; the first component that confirms ends the loop.
     */
    @Override
    public boolean confirmSelects(String topicPath) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            if (startsWithPath(topicPath, s.getPathPrefix()) && s.confirmSelects(topicPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first answer other than DOES_NOT_SELECT, in component order, so an earlier
     * component's answer wins over a later one's.
     */
    @Override
    public SelectionResult cheapSelects(String topicPath) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            SelectionResult result = s.cheapSelects(topicPath);
            if (result != SelectionResult.DOES_NOT_SELECT) {
                return result;
            }
        }
        return SelectionResult.DOES_NOT_SELECT;
    }

    /**
     * Selects from the whole tree with no filter, and the lists merge in ascending path order.
     */
    @Override
    public <T extends TreeNode<T>> void selectFrom(TreeRoot<T> tree, Consumer<T> consumer, SelectionMode selectionMode) {
        selectFrom(
            (s, c) -> s.selectFrom(tree, c, selectionMode),
            TreeFilter.unfiltered(),
            consumer,
            ServerSelectorSet::compareTreeNodes
        );
    }

    /**
     * The caller's filter is given to every component and then reused by the merge, which is why
     * the shared helper resets it between components.
     */
    @Override
    public <T extends ExtendedTreeNode<T>> void selectFrom(
        ExtendedTreeRoot<T> tree,
        TreeRange range,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        selectFrom(
            (s, c) -> s.selectFrom(tree, range, filter, c),
            filter,
            consumer,
            ServerSelectorSet::compareTreeNodes
        );
    }

    /**
     * Each component yields nodes in descending path order, so the merge uses the reversed
     * comparator and takes the greatest head each time.
     */
    @Override
    public <T extends ExtendedTreeNode<T>> void reverseSelectFrom(
        ExtendedTreeRoot<T> tree,
        TreeRange range,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        selectFrom(
            (s, c) -> s.reverseSelectFrom(tree, range, filter, c),
            filter,
            consumer,
            Collections.reverseOrder(ServerSelectorSet::compareTreeNodes)
        );
    }

    /**
     * No merge happens here: each component writes straight to the consumer, so nothing removes a
     * node that two components both select.
     */
    @Override
    public <T extends TreeNode<T>, R> void selectFromUnordered(
        TreeRoot<T> tree,
        Class<? extends R> clazz,
        Consumer<R> consumer) {

        for (InternalTopicSelector s : getComponentSelectors()) {
            s.selectFromUnordered(tree, clazz, consumer);
        }
    }

    /**
     * Each list must come out sorted by comparator, because MergeIterator only compares list
     * heads. The filter is reset after every component, the last one included, so the merge
     * applies the same filter from a fresh start. For example, a count filter of 10 bounds each
     * component on its own and then ends the merged stream after 10 nodes.
     */
    private <T extends TreeNode<T>> void selectFrom(
        BiConsumer<InternalTopicSelector, Consumer<T>> subSelect,
        TreeFilter<? super T> filter,
        Consumer<T> consumer,
        Comparator<? super T> comparator) {

        List<List<T>> results = new ArrayList<>();
        for (InternalTopicSelector s : getComponentSelectors()) {
            // Call select from on each child selector, collecting all the results, so we can merge them sorted
            List<T> result = new ArrayList<>();
            results.add(result);
            subSelect.accept(s, result::add);

            // Reset the filter so that each component selector is filtered independently
            filter.reset();
        }

        // Iterator.forEachRemaining calls hasNext before each next, and hasNext is where the
        // filter is tested and accumulated.
        mergeSortedDistinct(results, comparator, filter).forEachRemaining(consumer);
    }

    /**
     * Orders nodes by their full path, using the same comparePaths ordering as the prefix sort.
     */
    private static int compareTreeNodes(TreeNode<?> n1, TreeNode<?> n2) {
        return ServerTopicPathUtilities.comparePaths(n1.getPath(), n2.getPath());
    }

    /**
     * A set equal to other is its own super selector; otherwise one component that covers other is
     * enough.
     */
    @Override
    public boolean isSuperSelector(InternalTopicSelector other) {
        if (equals(other)) {
            return true;
        }

        for (InternalTopicSelector s : getComponentSelectors()) {
            if (s.isSuperSelector(other)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the reduced prefixes, so a prefix that lies under another component's prefix is never
     * passed to action.
     */
    @Override
    public void forEachPathPrefix(Consumer<String> action) {
        for (String p : uniquePathPrefixes) {
            action.accept(p);
        }
    }

    @Override
    public boolean hasPathPrefix(Predicate<String> predicate) {
        for (String p : uniquePathPrefixes) {
            if (predicate.test(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double dispatch: each component is handed back to other's NonSetServerTopicSelector
     * overload, so if other is a set it then loops over its own components. The assert and the
     * cast need every component to be a non-set selector.
     */
    @Override
    public boolean isRelated(InternalTopicSelector other) {
        for (InternalTopicSelector c : getComponentSelectors()) {
            assert c instanceof NonSetServerTopicSelector : c;
            if (other.isRelated((NonSetServerTopicSelector) c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRelated(NonSetServerTopicSelector other) {
        for (InternalTopicSelector c : getComponentSelectors()) {
            assert c instanceof NonSetServerTopicSelector : c;
            if (c.isRelated(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty set matches vacuously and returns true.
     */
    @Override
    public boolean allComponentSelectorsMatch(Predicate<InternalTopicSelector> predicate) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            if (!predicate.test(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first component that does not report itself as a sub-selector of other.
     */
    @Override
    public boolean allComponentsAreSubSelectorsOf(InternalTopicSelector other) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            if (!s.allComponentsAreSubSelectorsOf(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merge multiple sorted collections to produce a single sorted iterator with no duplicate entries.
     */
    static <T extends PathBinding> Iterator<T> mergeSortedDistinct(
        Collection<List<T>> collections,
        Comparator<? super T> comparator,
        TreeFilter<? super T> filter) {

        // Each list must already be sorted by comparator. Duplicates are found with equals when
        // they reach the head one after another, and filter decides when iteration stops.
        return new MergeIterator<>(collections, comparator, filter);
    }

    /**
     * Holds the non-empty lists as queues in an array ordered by head element, with queues[0]
     * always holding the least remaining element. After a poll only the first queue moves: it is
     * dropped when empty or shifted to its place by head. The rest of the array stays ordered, so
     * no full re-sort is needed.
     */
    @NotThreadSafe
    private final static class MergeIterator<T extends PathBinding> implements Iterator<T> {

        private final Comparator<? super T> comparator;
        /**
         * Replaced by a shorter copy when a queue is dropped; only findNewHead shifts entries in
         * place.
         */
        private SortedQueue<T>[] queues;
        /**
         * True when the greatest element of the first queue is greater than the least element of the second
         * queue, so the first queue may stop being the least after an element is removed. Only then is it worth
         * comparing the heads each time an element is removed.
         */
        private boolean headOverlaps;
        private final TreeFilter<? super T> filter;

        private MergeIterator(
            Collection<List<T>> collections,
            Comparator<? super T> comparator,
            TreeFilter<? super T> filter) {

            this.comparator = comparator;
            this.filter = filter;
            // Empty lists are left out here, so every queue in the array always has a head to
            // peek.
            queues = collections
                .stream()
                .filter(q -> !q.isEmpty())
                .map(SortedQueue<T>::new)
                .toArray(SortedQueue[]::new);
            // Sorting by least element sets up the ordering that pollLeast keeps.
            Arrays.sort(queues, Comparator.comparing(SortedQueue::peekLeast, comparator));
            headOverlaps = headOverlaps();
        }

        /**
         * If the first queue's greatest element is not above the second queue's head, the whole
         * first queue comes before every other one, so pollLeast can drain it without comparing
         * heads.
         */
        private boolean headOverlaps() {
            return queues.length > 1 && compare(queues[0].peekGreatest(), queues[1].peekLeast()) > 0;
        }

        private int compare(T t1, T t2) {
            return comparator.compare(t1, t2);
        }

        /**
         * Tests and accumulates in one step, so each call that returns true counts the head once
         * toward the filter. A rejection or a reached limit ends iteration even though elements
         * remain. For example, a count filter with maximum 2 makes the third call return false.
         */
        @Override
        public boolean hasNext() {
            if (queues.length == 0) {
                return false;
            }
            T n = queues[0].peekLeast();
            // The depth given to the filter is the number of parts in the head's path.
            int depth = TopicPathUtilities.countParts(n.getPath());
            if (filter.test(n, depth) == TreeFilter.TestResult.ACCEPT) {
                filter.accumulate(n, depth);
                return true;
            }
            return false;
        }

        /**
         * Needs a preceding hasNext that returned true, so queues is not empty.
         */
        @Override
        public T next() {
            T result = pollLeast();
            // Equal elements reach the head one after another, so polling while the new head
            // equals result drops them. For the lists [a, b] and [a, c], the first a is taken and
            // its queue, now headed b, moves behind the queue headed a. That a equals result and
            // is polled too, which leaves [b] and [c].
            while (queues.length > 0 && result.equals(queues[0].peekLeast())) {
                // Eliminate duplicates
                pollLeast();
            }
            return result;
        }

        /**
         * Takes the least element, then restores the ordering. For example, if the first queue's
         * new head is e and the others have heads b, d and f, findNewHead moves the first queue
         * between d and f, giving b, d, e, f.
         */
        private T pollLeast() {
            SortedQueue<T> first = queues[0];
            T min = first.pollLeast();
            if (first.isEmpty()) {
                removeFirst();
            } else if (headOverlaps && compare(first.peekLeast(), queues[1].peekLeast()) > 0) {
                findNewHead(first);
            }
            return min;
        }

        /**
         * queues[1] becomes the head directly, because the remaining queues were already ordered
         * by head.
         */
        private void removeFirst() {
            // Don't mutate the original
            queues = Arrays.copyOfRange(queues, 1, queues.length);
            headOverlaps = headOverlaps();
        }

        /**
         * p starts at 2 because the caller already found the first head greater than queues[1]'s.
         * The scan stops at the first queue whose head is not less than firstLeast, so the moved
         * queue goes in before any queue with an equal head.
         */
        private void findNewHead(SortedQueue<T> first) {
            T firstLeast = first.peekLeast();
            int p = 2;
            while (p < queues.length && compare(firstLeast, queues[p].peekLeast()) > 0) {
                p++;
            }
            // Move the first queue to its sorted position
            System.arraycopy(queues, 1, queues, 0, p - 1);
            queues[p - 1] = first;
            // The head queue has changed, so the overlap flag must be worked out again.
            headOverlaps = headOverlaps();
        }
    }

    /**
     * A read-only queue over an already sorted list, with immediate access to the head.
     */
    @NotThreadSafe
    private final static class SortedQueue<T> {

        /**
         * The list is only read; head is the index of the next element and runs from 0 up to
         * list.size().
         */
        private final List<T> list;
        private int head = 0;

        SortedQueue(List<T> list) {
            this.list = list;
        }

        boolean isEmpty() {
            return head == list.size();
        }

        /**
         * Callers check isEmpty before polling or peeking. peekGreatest ignores head and returns
         * the list's last element.
         */
        T pollLeast() {
            return list.get(head++);
        }

        T peekLeast() {
            return list.get(head);
        }

        T peekGreatest() {
            return list.get(list.size() - 1);
        }
    }
}
