package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Builds the transitive closure of direct out-edges in both directions, and throws CycleException
 * if any cycle exists. A node with no successors is never a key in successors().
 */
@Immutable
final class Digraph<T> {
    /**
     * Map containing each element and all its successors.
     */
    private final Map<T, Set<T>> successors;
    /**
     * Map containing each element and all its predecessors.
     */
    private final Map<T, Set<T>> predecessors;

    public static <T> Digraph<T> from(Map<T, Set<T>> edges) throws CycleException {
        return new Digraph<>(edges);
    }

    private Digraph(Map<T, Set<T>> outEdges) throws CycleException {
        successors = new HashMap<>();
        predecessors = new HashMap<>();

        // Holds the current depth-first path from the top-level source. Every search pushes and
        // pops symmetrically, so the list is empty again between entries.
        List<T> chain = new ArrayList<>();
        for (Map.Entry<T, Set<T>> e : outEdges.entrySet()) {
            // Perform all the depthFirst searches in order to guarantee
            // no cycles in the digraph and to build the predecessors.
            cachedDepthFirstSearch(e.getKey(), e.getValue(), outEdges, chain);
        }
        // Predecessor sets are mutated throughout the searches, so they can only be frozen once
        // every search has finished.
        predecessors.replaceAll((k, v) -> ImmutableSet.from(v));
    }

    /**
     * Returns all the successors for all the elements of the digraph.
     */
    public Map<T, Set<T>> successors() {
        return successors;
    }

    /**
     * Returns all the predecessors for all the elements of the digraph.
     */
    public Map<T, Set<T>> predecessors() {
        return predecessors;
    }

    /**
     * Performs a depth first search from the source node passed, and returns
     * and set containing all the indirectly adjacent nodes. This method
     * uses and populates the cache of successors.
     *
     * @param source The source node of the search.
     * @param directSuccessors Direct successor for the source node
     * @param outEdges All the edges of the graph
     * @return The set of all the transitive adjacent nodes of the graph, or
     * null if there are no indirectly adjacent nodes.
     */
    private Set<T> cachedDepthFirstSearch(
            T source,
            Set<T> directSuccessors,
            Map<T, Set<T>> outEdges,
            List<T> chain) throws CycleException {
        // A node that has already been searched returns its cached closure. Its descendants still
        // need the current path added as predecessors, so that part is walked again.
        Set<T> old = successors.get(source);
        if (old == null) {
            Set<T> result = depthFirstSearch(source, directSuccessors, outEdges, chain);
            if (result != null) {
                successors.put(source, result);
            }
            return result;
        }
        calculatePredecessors(source, directSuccessors, outEdges, chain);
        return old;
    }

    private Set<T> depthFirstSearch(
            T source,
            Set<T> directSuccessors,
            Map<T, Set<T>> outEdges,
            List<T> chain) throws CycleException {

        // Finding the source already on the path means a back edge. The cycle is the path from its
        // first occurrence. For example, a chain [a, b, c] with source b reports b⟶c.
        int cycleStart = chain.indexOf(source);
        if (cycleStart != -1) {
            throw new CycleException(chain.subList(cycleStart, chain.size()));
        }
        chain.add(source);

        Set<T> children = new HashSet<>();
        for (T t : directSuccessors) {
            children.add(t);
            // Every node on the current path, including the source, reaches t and so precedes it.
            predecessors.computeIfAbsent(t, k -> new HashSet<>()).addAll(chain);
            Set<T> out = outEdges.get(t);
            if (out != null) {
                Set<T> recursion = cachedDepthFirstSearch(t, out, outEdges, chain);
                if (recursion != null) {
                    children.addAll(recursion);
                }
            }
        }

        chain.remove(chain.size() - 1);

        // Returns null rather than an empty set, so that leaf nodes are never cached as keys.
        return children.isEmpty() ? null : ImmutableSet.from(children);
    }

    /**
     * Needs no cycle check because it only runs below a node whose search has already completed.
     * Each successor therefore already has a predecessor set.
     */
    private void calculatePredecessors(
            T source,
            Set<T> directSuccessors,
            Map<T, Set<T>> outEdges,
            List<T> chain) {
        chain.add(source);
        for (T t : directSuccessors) {
            predecessors.get(t).addAll(chain);
            Set<T> out = outEdges.get(t);
            if (out != null) {
                calculatePredecessors(t, out, outEdges, chain);
            }
        }

        chain.remove(chain.size() - 1);
    }

}
