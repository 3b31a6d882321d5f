package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation of topic view model data structures.
 *
 */
@ThreadSafe
public final class TopicViewStore implements TopicViewPrecedence {
    private static final Logger LOG = LoggerFactory.getLogger(TopicViewStore.class);

    /**
     * All existing views, keyed by name.
     */
    @GuardedBy("this")
    private final Map<String, IndexEntry> topicViewsByName = new HashMap<>();

    /**
     * List of topic views in order of precedence.
     */
    @GuardedBy("this")
    private final List<TopicViewModel> topicViewsInOrder = new ArrayList<>();

    /**
     * Topic views indexed by their source selector path prefixes, so they can be found for a given topic path.
     */
    @GuardedBy("this")
    private final HierarchyIndex<ImmutableSortedSet<IndexEntry>> topicViewsBySelectorPrefix =
        new HierarchyIndexBuilder<ImmutableSortedSet<IndexEntry>>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    /**
     * Topic views indexed by the parent of their path prefix, so they can be found when a matching
     * mapped topic is removed.
     */
    @GuardedBy("this")
    private final HierarchyIndex<ImmutableSortedSet<IndexEntry>> topicViewsByPathMappingPrefix =
        new HierarchyIndexBuilder<ImmutableSortedSet<IndexEntry>>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    /**
     * Next topic view precedence.
     */
    @GuardedBy("this")
    private int nextPrecedence = 0;

    /**
     * Get local topic views in order of precedence.
     *
     * @return topic views
     */
    public synchronized List<TopicViewModel> getViews() {
        // Returning a copy because the original list is modified in
        // replaceEntry and addEntry methods.
        return new ArrayList<>(topicViewsInOrder);
    }

    /**
     * Put topic view into indexes, and return any earlier view it is replacing, and all subsequent views.
     *
     * @param newTopicView view
     * @return replaced topic view and all subsequent views, or null if no replacement was necessary
     */
    synchronized Pair<TopicViewModel, Set<String>> putView(TopicViewModel newTopicView) {
        IndexEntry newEntry = new IndexEntry(newTopicView);
        // The name map is updated first, and its previous value decides between replacing and
        // adding.
        IndexEntry replacedEntry =  topicViewsByName.put(newTopicView.getName(), newEntry);
        if (replacedEntry != null) {
            return replaceEntry(newTopicView, newEntry, replacedEntry);
        }
        addEntry(newTopicView, newEntry);
        return null;
    }

    /**
     * Add entry to registry.
     *
     * @param newTopicView the topic view
     * @param newEntry the index entry
     */
    private void addEntry(TopicViewModel newTopicView, IndexEntry newEntry) {
        LOG.trace("Adding view {}", newTopicView);

        // Precedence only ever grows and is never reused, so removals leave gaps. For example,
        // A=0, B=1 and C=2; after removing B, the next new view gets 3.
        newEntry.precedence = nextPrecedence;
        nextPrecedence++;
        topicViewsInOrder.add(newTopicView);

        newTopicView.getSourceSelector().forEachPathPrefix(
            prefix -> addToIndex(topicViewsBySelectorPrefix, prefix, newEntry)
        );

        // The mapping index is keyed by the parent of the path prefix, not by the prefix itself.
        addToIndex(topicViewsByPathMappingPrefix, pathPrefixFor(newTopicView), newEntry);
    }

    private static void addToIndex(HierarchyIndex<ImmutableSortedSet<IndexEntry>> index, String path, IndexEntry entry) {
        // Each index node holds a set ordered by precedence, created with the first entry to
        // arrive.
        index.compute(path, node -> node == null
            ? ImmutableSortedSet.of(entry)
            : node.with(entry)
        );
    }

    private static void removeFromIndex(HierarchyIndex<ImmutableSortedSet<IndexEntry>> index, String path, IndexEntry entry) {
        // The entry must already be indexed at this path, since the node is not null-checked.
        // Removing the last entry maps the node to null.
        index.compute(path, node -> node.size() == 1
            ? null
            : node.without(entry)
        );
    }

    /**
     * Replace entry in ordered list and indexes.
     *
     * @param newTopicView the new view
     * @param newEntry the new index entry
     * @param replacedEntry the entry being replaced
     * @return replaced view and all subsequent topic views
     */
    private Pair<TopicViewModel, Set<String>> replaceEntry(
        TopicViewModel newTopicView, IndexEntry newEntry, IndexEntry replacedEntry) {
        LOG.trace("Replacing view {}", newTopicView);

        // The replacement inherits the old precedence and list slot, so it keeps its position in
        // precedence order.
        newEntry.precedence = replacedEntry.precedence;
        int index = topicViewsInOrder.indexOf(replacedEntry.view);
        topicViewsInOrder.set(index, newTopicView);

        // Old entries are removed before new ones are added. The two entries share a precedence,
        // so they would compare as equal inside the sorted sets.
        replacedEntry.view.getSourceSelector().forEachPathPrefix(
            prefix -> removeFromIndex(topicViewsBySelectorPrefix, prefix, replacedEntry)
        );
        newTopicView.getSourceSelector().forEachPathPrefix(
            prefix -> addToIndex(topicViewsBySelectorPrefix, prefix, newEntry)
        );
        removeFromIndex(topicViewsByPathMappingPrefix, pathPrefixFor(replacedEntry.view), replacedEntry);
        addToIndex(topicViewsByPathMappingPrefix, pathPrefixFor(newTopicView), newEntry);

        Set<String> subsequentViews = new HashSet<>();
        // Views after the replaced slot are reported so the listener can revisit them.
        topicViewsInOrder.subList(index + 1, topicViewsInOrder.size()).forEach(
            view -> subsequentViews.add(view.getName())
        );

        return Pair.of(replacedEntry.view, subsequentViews);
    }

    /**
     * Remove a topic view by name, returning the removed view and all subsequent views.
     *
     * @param name view name
     * @return removed view and all subsequent views, or null if view did not exist
     */
    synchronized Pair<TopicViewModel, Set<String>> removeView(String name) {
        IndexEntry removedEntry = topicViewsByName.remove(name);
        if (removedEntry != null) {
            LOG.trace("Removing existing view {}", name);

            int index = topicViewsInOrder.indexOf(removedEntry.view);
            topicViewsInOrder.remove(index);

            removedEntry.view.getSourceSelector().forEachPathPrefix(
                prefix -> removeFromIndex(topicViewsBySelectorPrefix, prefix, removedEntry)
            );

            removeFromIndex(topicViewsByPathMappingPrefix, pathPrefixFor(removedEntry.view), removedEntry);

            Set<String> subsequentViews = new HashSet<>();
            // After the removal, later views have shifted down by one, so the sublist starts at
            // index rather than index + 1.
            topicViewsInOrder.subList(index, topicViewsInOrder.size()).forEach(
                view -> subsequentViews.add(view.getName())
            );

            return Pair.of(removedEntry.view, subsequentViews);
        } else  {
            LOG.trace("Removal of non-existing view {} requested", name);
            return null;
        }
    }

    /**
     * Does view exist?
     *
     * @param name view name
     * @return true iff view exists
     */
    synchronized boolean hasView(String name) {
        return topicViewsByName.containsKey(name);
    }

    /**
     * Get view by name.
     *
     * @param name view name
     * @return view or null if none exists
     */
    synchronized TopicViewModel getView(String name) {
        IndexEntry entry = topicViewsByName.get(name);
        if (entry != null) {
            return entry.view;
        }
        return null;
    }

    @Override
    public synchronized boolean precedes(TopicViewModel view1, TopicViewModel view2) {
        IndexEntry entry1 = topicViewsByName.get(view1.getName());
        // A view that is not the current one under its name never precedes anything.
        if (entry1 == null || !entry1.view.equals(view1)) {
            return false;
        }
        IndexEntry entry2 = topicViewsByName.get(view2.getName());
        if (entry2 == null || !entry2.view.equals(view2)) {
            // If only view2 is stale, view1 precedes it, so stale views rank after current ones.
            return true;
        }
        // Precedences are non-negative and increasing, so the difference cannot overflow until the
        // counter itself wraps.
        return entry2.precedence - entry1.precedence > 0;
    }

    /**
     * Apply task to local views that select topics at given path.
     */
    public void forLocalViewsThatSelect(String path, Consumer<TopicViewModel> viewConsumer) {
        // Selection is done under the store lock inside forViewsThatSelect, which makes this
        // method safe without its own lock.
        forViewsThatSelect(path, v -> !v.isRemote(), viewConsumer);
    }

    /**
     * Apply task to remote views that select topics at given path.
     */
    public void forRemoteViewsThatSelect(String path, String serverName, Consumer<TopicViewModel> viewConsumer) {
        forViewsThatSelect(path, v -> v.getServerName().filter(serverName::equals).isPresent(), viewConsumer);
    }

    /**
     * Apply task to views that select topics at given path.
     */
    private synchronized void forViewsThatSelect(String path, Predicate<TopicViewModel> filter, Consumer<TopicViewModel> viewConsumer) {
        // The prefix index only narrows the candidates. Entries are sorted into precedence order,
        // and selects(path) makes the exact decision.
        topicViewsBySelectorPrefix.reverseValues(path)
            .flatMap(Collection::stream)
            .sorted()
            .map(IndexEntry::view)
            .filter(filter)
            .filter(view -> view.getSourceSelector().selects(path))
            .forEach(viewConsumer::accept);
    }

    /**
     * Get names of views that may map topics to the given removed path bindings.
     */
    public synchronized Set<String> getViewsThatMayMapTo(Collection<? extends PathBinding> removedPaths) {
        // Candidates come from the index nodes for the removed path, and only views whose full
        // path prefix starts that path are kept.
        return removedPaths.stream()
            .flatMap(binding -> topicViewsByPathMappingPrefix.reverseValues(binding.getPath())
                .flatMap(Collection::stream)
                .map(IndexEntry::view)
                .filter(v -> binding.getPath().startsWith(v.getPathPrefix()))
            ).map(TopicViewModel::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Find earliest view in candidate set.
     *
     * @param views the views
     * @return earliest view from set
     */
    public synchronized String findEarliestView(Set<String> views) {
        // Returns null when none of the given names exist.
        return topicViewsInOrder.stream()
            .map(TopicViewModel::getName)
            .filter(views::contains)
            .findFirst()
            .orElse(null);
    }

    /**
     * Sort a given set of views in precedence order.
     *
     * @param views the views
     * @return sorted view list
     */
    public synchronized List<TopicViewModel> sortViews(Collection<TopicViewModel> views) {
        List<TopicViewModel> sortedViews = new ArrayList<>(views);
        // The comparator never returns 0, so sorting is skipped when there is nothing to order.
        if (views.size() > 1) {
            Collections.sort(sortedViews, new Comparator<TopicViewModel>() {
                @Override
                public int compare(TopicViewModel view1, TopicViewModel view2) {
                    // Two views not present in the store both give -1 whichever way round they are
                    // compared, so their relative order is not defined.
                    return TopicViewStore.this.precedes(view1, view2) ? -1 : 1;
                }
            });
        }
        return sortedViews;
    }

    private static String pathPrefixFor(TopicViewModel view) {
        String pathPrefix = view.getPathPrefix();
        // For example, "a/b/c" gives "a/b", while a prefix with no '/' maps to the root "".
        int separatorIndex = pathPrefix.lastIndexOf('/');
        return separatorIndex < 0 ? "" : pathPrefix.substring(0, separatorIndex);
    }

    /**
     * Entry in indexes.
     */
    private static final class IndexEntry implements Comparable<IndexEntry> {
        private final TopicViewModel view;
        private int precedence;

        private IndexEntry(final TopicViewModel view) {
            this.view = view;
        }

        TopicViewModel view() {
            return view;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final IndexEntry that = (IndexEntry) o;

            // Equality needs both the same view and the same precedence, so a replacement entry is
            // never equal to the entry it replaced.
            return precedence == that.precedence && view.equals(that.view);
        }

        @Override
        public int hashCode() {
            int result = view.hashCode();
            result = 31 * result + precedence;
            return result;
        }

        @Override
        public int compareTo(IndexEntry other) {
            // Ordering is by precedence alone, and this is what the sorted index sets use.
            return precedence - other.precedence;
        }
    }
}
