package com.dortaria.diffusion.topics.collections;

import com.carrotsearch.hppc.IntStack;
import com.carrotsearch.hppc.ObjectSet;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeRoot;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link HierarchyIndexView} methods.
 *
 * @param <T> the type of value
 */
/* package */ abstract class AbstractHierarchyViewImpl<T>
    implements HierarchyIndexView<T>, TreeRoot<Node> {

  /**
   * The collection of supported operations.
   *
   * @return the transformations supported by this implementation
   */
  protected abstract Transformations<T> transformations();

  /**
   * @return the root of the tree of the collection implementation
   */
  protected abstract Root root();

  @Override
  public final T find(String path) {
    ValueNode n = root().find(path);
    if (n != null) {
      return value(n);

    } else {
      return getDefaultValue();
    }
  }

  @Override
  public final Pair<T, String> findWithPath(String path) {
    ValueNode n = root().find(path);
    if (n != null) {
      return Pair.of(value(n), n.path());

    } else {
      // On a miss, the returned path is the canonical form of the query.
      return Pair.of(getDefaultValue(), TopicPathUtilities.canonicalisePath(path));
    }
  }

  @Override
  public final Pair<T, Set<String>> findWithDescendantPaths(String path) {
    String canonicalPath = TopicPathUtilities.canonicalisePath(path);
    Root root = root();

    // An empty path is the root, which has no node of its own, so only the default value applies.
    if (canonicalPath.isEmpty()) {
      return
          Pair.of(
              getDefaultValue(),
              nearestDescendants(root.children())
                  .map(Node::path)
                  .collect(Collectors.toSet()));

    } else {
      ValueNode valueNode = root.find(canonicalPath);
      if (valueNode == null) {
        return Pair.of(getDefaultValue(), Collections.emptySet());
      }

      // Trivial cases handled first in order to reduce cost:
      // 1. value node is exact match
      Node node;
      // valueNode's path is a prefix of canonicalPath, so equal lengths mean equal paths.
      int vpl = valueNode.path().length();
      int cpl = canonicalPath.length();
      if (vpl == cpl) {
        node = valueNode;
      } else {
        // 2. exact match node lies between value node and search path
        // 3. value node is ancestor of exact match node
        // such value node is only required to distinguish between a
        // match and non-match for a path prefix that does not have any
        // exact match nodes
        node =
            valueNode.reduceNodes(
                canonicalPath,
                0,
                cpl,
                vpl,
                null,
                (n, last) -> {
                  return n;
                });
        // The lambda keeps the deepest node matched below valueNode. If that node is not the full
        // path, nothing exists at the query itself.
        if (node == null || node.path().length() != cpl) {
          // 4. exact match node does not lie between value node and search path
          return Pair.of(value(valueNode), Collections.emptySet());
        }
      }

      return Pair.of(
          value(valueNode),
          nearestDescendants(node.children())
              .map(Node::path)
              .collect(Collectors.toSet()));
    }
  }

  @Override
  public final T get(String path) {
    ValueNode n = root().find(path);
    // find returns the nearest value ancestor, so an exact path check is needed. This returns null
    // rather than the default value.
    return n != null && TopicPathUtilities.canonicalisePath(path).equals(n.path())
        ? value(n)
        : null;
  }

  @Override
  public HasEntry hasEntry(String path) {
    String canonicalPath = TopicPathUtilities.canonicalisePath(path);
    // The default value counts as an entry above every node.
    return
        root().reduceNodes(
            canonicalPath,
          getDefaultValue() != null
              ? HasEntry.HAS_ENTRY_NO_DESCENDANTS
              : HasEntry.NO_ENTRY_NO_DESCENDANTS,
          (node, lastResult) -> {
            // Descendants count only at the node that equals the query, which is always the last
            // node visited.
            boolean hasDescendants =
                node.children().length > 0
                && node.path().equals(canonicalPath);
            if (lastResult == HasEntry.HAS_ENTRY_NO_DESCENDANTS) {
              // the entry was seen higher up the tree
              if (hasDescendants) {
                return HasEntry.HAS_ENTRY_HAS_DESCENDANTS;
              }

            } else {
              // This holds because a HAS_DESCENDANTS result is produced only at the last node, so
              // nothing is visited after it.
              assert lastResult == HasEntry.NO_ENTRY_NO_DESCENDANTS
                  : lastResult;

              boolean hasValue = node instanceof ValueNode;
              if (hasDescendants) {
                return hasValue
                    ? HasEntry.HAS_ENTRY_HAS_DESCENDANTS
                    : HasEntry.NO_ENTRY_HAS_DESCENDANTS;

              } else if (hasValue) {
                return HasEntry.HAS_ENTRY_NO_DESCENDANTS;
              }
            }

            return lastResult;
          });
  }

  @Override
  public final <A> A forwardReduce(
      String path,
      A initial,
      Reducer<A, ? super T> accumulator) {
    // The default value is accumulated first under path "", and then the value nodes from the root
    // down.
    A accumulatedDefault = applyDefaultValue(initial, accumulator);
    return root().forwardReduce(path, accumulatedDefault, accumulator);
  }

  @Override
  public final <A> A reverseReduce(
      String path, A initial, Reducer<A, ? super T> accumulator) {
    // nearestParent returns null on nodes without parent links, so only the first node would be
    // reached.
    transformations().requireParentLinks();
    A accumulated = initial;
    for (ValueNode n = root().find(path); n != null; n = n.nearestParent()) {
      accumulated = accumulator.apply(accumulated, n.path(), value(n));
    }
    // The default value comes last, which is the reverse of forwardReduce.
    return applyDefaultValue(accumulated, accumulator);
  }

  private <A> A applyDefaultValue(
      A accumulated, Reducer<A, ? super T> accumulator) {
    return applyIfNonNull("", getDefaultValue(), accumulated, accumulator);
  }

  private <A> A applyIfNonNull(
      String path, T v, A accumulated, Reducer<A, ? super T> accumulator) {
    return v != null
        ? accumulator.apply(accumulated, path, v)
        : accumulated;
  }

  @Override
  public final <A> A reduce(
      InternalTopicSelector selector,
      A initial,
      Reducer<A, ? super T> accumulator) {
    // The value at the selector prefix, or the default value, is taken first.
    Pair<T, String> base = findWithPath(selector.getPathPrefix());
    // AtomicReference only serves as a mutable holder that the lambda can update.
    AtomicReference<A> result =
        new AtomicReference<A>(applyIfNonNull(
            base.getSecond(), base.getFirst(), initial, accumulator));
    selector.selectFrom(
        this,
        n -> {
          // The node that supplied the base value is skipped so that it is not accumulated twice.
          if (n instanceof ValueNode
              && !n.path().equals(base.getSecond())) {
            result.set(
                accumulator.apply(result.get(), n.path(), value((ValueNode) n)));
          }
        },
        InternalTopicSelector.SelectionMode.WITH_POTENTIAL_INDEX_RESULTS);
    return result.get();
  }

  @Override
  public final Stream<T> forwardValues(String path) {
    Stream<T> rest =
        root()
            .nodesAlongPath(path)
            .filter(ValueNode.class::isInstance)
            .map(ValueNode.class::cast)
            .map(AbstractHierarchyViewImpl::value);
    T defaultValue = getDefaultValue();
    if (defaultValue != null) {
      return Stream.concat(Stream.of(defaultValue), rest);
    } else {
      return rest;
    }
  }

  @Override
  public final Stream<T> reverseValues(String path) {
    transformations().requireParentLinks();
    T defaultValue = getDefaultValue();
    ValueNode first = root().find(path);
    if (first != null) {
      // The deepest value comes first, followed by its nearest value ancestors.
      Stream<T> rest = parentLinks(first).map(AbstractHierarchyViewImpl::value);
      if (defaultValue != null) {
        return Stream.concat(rest, Stream.of(defaultValue));
      } else {
        return rest;
      }

    } else if (defaultValue != null) {
      return Stream.of(defaultValue);

    } else {
      return Stream.empty();
    }
  }

  @Override
  public final Stream<T> descendants(String path) {
    String canonicalPath = TopicPathUtilities.canonicalisePath(path);
    Root root = root();
    if (canonicalPath.isEmpty()) {
      return descendantValues(root.children());

    } else {
      // An exact value match avoids a second lookup. Otherwise a non-value node at the path may
      // still have descendants.
      ValueNode valueNode = root.find(path);
      Node node =
          valueNode != null && valueNode.path().equals(canonicalPath)
              ? valueNode
              : root.getNode(canonicalPath);
      // if node is not found there are no descendants, not even a default value
      return node != null ? descendantValues(node.children()) : Stream.empty();
    }
  }

  private Stream<T> descendantValues(Node[] children) {
    return descendants(children)
        .map(AbstractHierarchyViewImpl::value);
  }

  /**
   * This is an unchecked cast, so the stored values must be of the caller's T.
   */
  @SuppressWarnings("unchecked")
  protected static final <T> T value(ValueNode valueNode) {
    return (T) valueNode.value();
  }

  @Override
  public final int size() {
    // The tree is walked in full, so the cost is linear and the default value is not counted.
    AtomicInteger size = new AtomicInteger();
    forEach((path, v) -> size.incrementAndGet());
    return size.get();
  }

  @Override
  public final boolean isEmpty() {
    return root().children().length == 0;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(128);
    sb.append('[');
    visitNodes(
        n -> {
          if (n instanceof ValueNode) {
            // Anything past the opening '[' means an entry was already written, so a separator is
            // needed. For example, the result looks like "[a -> 1, b -> 2]".
            if (sb.length() > 1) {
              sb.append(", ");
            }
            sb.append(n.toString());
          }
        });
    sb.append(']');
    return sb.toString();
  }

  @Override
  public final void forEach(BiConsumer<String, ? super T> visitor) {
    visitNodes(
        node -> {
          if (node instanceof ValueNode) {
            visitor.accept(node.path(), value((ValueNode) node));
          }
        });
  }

  /**
   * Visit the nodes of the tree.
   *
   * @param visitor the visitor to accept each node (does not need to be
   *                thread-safe)
   */
  /* package */ final void visitNodes(Consumer<Node> visitor) {
    forEachNode(root().children(), c -> c.visit(visitor));
  }

  /**
   * Call a consumer for each node in the array, stopping at the first
   * {@code null} element.
   */
  /* package */ static final void forEachNode(
      Node[] ns, Consumer<Node> consumer) {
    // Trailing null slots are spare capacity; nothing non-null follows the first null.
    for (Node n : ns) {
      if (n == null) {
        break;
      }
      consumer.accept(n);
    }
  }

  /**
   * The default value at "" is reported last, with no excluded parent. Its exclusions are the
   * topmost value nodes.
   */
  @Override
  public void forEachWithExcludedPaths(RegionConsumer<? super T> visitor) {
    // only for root: exclude descendants of default value only
    T defaultValue = getDefaultValue();
    // slightly convoluted code to reduce the number of set objects created
    RegionConsumerAdapter<T> predicates = new RegionConsumerAdapter<>(visitor);
    // exclude value nodes first
    Collection<String> rootEnds =
        forEachWithExcludedPaths(
            root().children(), predicates, defaultValue != null ? "" : null);
    // then use the resulting excluded paths to exclude only the default value
    predicates.accept("", defaultValue, null, rootEnds);
  }

  /**
   * Call the leaf visitor for each node.
   *
   * @param cs     child nodes.
   * @param nearestParent the path of the nearest parent value with value, or
   *               null if no parent value.
   * @return the set of descendants that have exclusions (not the
   *         effective exclusions which might be inherited from
   *         an earlier node).
   */
  private Collection<String> forEachWithExcludedPaths(
      Node[] cs, RegionConsumerAdapter<T> visitor, String nearestParent) {
    if (cs.length == 0) {
      return Collections.emptySet();

    } else if (cs.length == 1) {
      // A single child is passed straight through, which avoids allocating a list.
      return forEachWithExcludedPaths(cs[0], visitor, nearestParent);

    } else {
      List<String> ends = new ArrayList<>(Math.max(8, cs.length));
      forEachNode(
          cs, c -> ends.addAll(forEachWithExcludedPaths(c, visitor, nearestParent)));
      return ends;
    }
  }

  /**
   * Visit the leaf consumer with values and paths to exclude.
   *
   * @param c                   the node
   * @param visitor             the visitor
   * @param nearestParent       the nearest parent with value
   * @return the set of descendants that have exclusions (not the
   *         effective exclusions which might be inherited from
   *         an earlier node).
   */
  private Collection<String> forEachWithExcludedPaths(
      Node c, RegionConsumerAdapter<T> visitor, String nearestParent) {
    // This is a post-order walk: descendants are reported before their nearest value ancestor. The
    // node's own path becomes the nearest parent for its subtree.
    if (c instanceof ValueNode) {
      // post-order traversal. the values to exclude from the current node are
      // the union of the children's exclusions with this node's path
      Collection<String> ends =
          forEachWithExcludedPaths(c.children(), visitor, c.path());
      visitor.accept(c.path(), value((ValueNode) c), nearestParent, ends);
      // Ancestors exclude only this node's path and not its descendants, because those are reached
      // through this node.
      return ImmutableSet.of(c.path());

    } else {
      return forEachWithExcludedPaths(c.children(), visitor, nearestParent);
    }
  }

  private static class RegionConsumerAdapter<T> {
    private final RegionConsumer<? super T> delegate;
    /** cached set for storing the exclusions.*/
    private ObjectSet<String> cachedSet;

    @SuppressWarnings("unchecked")
    RegionConsumerAdapter(RegionConsumer<? super T> visitor) {
      this.delegate = visitor;
    }

    void accept(
        String string,
        T value,
        String excludedParent,
        Collection<String> excludedDescendants) {
      delegate.accept(
          string, value, excludedParent, toPredicate(excludedDescendants));
    }

    @SuppressWarnings("unchecked")
    private Predicate<String> toPredicate(Collection<String> c) {
      // A Set can be queried directly. Any other collection is copied into a single cached set
      // that is cleared on each call. A predicate from an earlier call therefore changes once the
      // next accept runs, so the delegate must not keep it.
      if (c instanceof Set) {
        return c::contains;

      } else {
        ObjectSet<String> existing = cachedSet;
        ObjectSet<String> result;
        if (existing == null) {
          result = HPPCFactory.createObjectSet(c.size());
          cachedSet = result;
        } else {
          result = existing;
          result.clear();
        }
        c.forEach(result::add);
        return result::contains;
      }
    }
  }

  /**
   * Create a new node.
   *
   * @param path           the path of the new node.
   * @param sortedChildren the sorted array of the initial children of this node;
   *                       iteration of the array must stop upon encountering the
   *                       first {@code null} array element
   * @return the new node
   */
  protected static final BinarySearchNode createNodeWithNoValue(
      String path, Node[] sortedChildren) {
    return new BinarySearchNode(path, sortedChildren);
  }

  /**
   * Create a new leaf node.
   *
   * @param path           the path of the new node
   * @param children       the children of this node;
   *                       iteration of the array must stop upon encountering the
   *                       first {@code null} array element
   * @param value          the value
   * @return the new node
   */
  /* package */ static final ValueNodeImpl createValueNode(
      String path, Node[] children, Object value) {
    return new ValueNodeImpl(path, children, value);
  }

  /* package */ static final ValueNodeImpl createValueNodeWithParentLink(
      String path,
      ValueNode parent,
      Node[] children,
      Object value) {
    return new ValueNodeWithNearestParentLink(path, parent, children, value);
  }

  /**
   * Create a new root.
   *
   * @param sortedChildren the sorted array of the initial children of this node;
   *                       iteration of the array must stop upon encountering the
   *                       first {@code null} array element
   * @return the new node
   */
  protected static final Root createRoot(Node[] sortedChildren) {
    // The root is a non-value node with the empty path.
    return createNodeWithNoValue("", sortedChildren);
  }

  /**
   * A root node with given children.
   */
  @NotThreadSafe
  protected abstract static class AbstractRoot implements Root {
    /** The sorted array of children. */
    private Node[] children;

    /**
     * Constructor.
     *
     * @param children the children of this node;
     *                       iteration of the array must stop upon encountering the
     *                       first {@code null} array element
     */
    protected AbstractRoot(Node[] children) {
      this.children = children;
    }

    @Override
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public final Node[] children() {
      // must not be null
      return children;
    }

    @Override
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public final void setChildren(Node[] children) {
      this.children = children;
    }

    @Override
    public final Node getNode(String canonical) {
      return
          reduceNodes(
              canonical,
              0,
              canonical.length(),
              0,
              null,
              (n, lastResult) -> n.path().equals(canonical) ? n : null);
    }

    @Override
    public final <T> T reduceNodes(
        String query, T lastResult, BiFunction<Node, T, T> combine) {
      int l = query.length();
      // Exactly one leading '/' and one trailing '/' are ignored. For example, "/a/b/" gives qs 1
      // and ql 3, which is the part "a/b".
      int qs = l > 0 && query.charAt(0) == '/' ? 1 : 0;
      int ql = l - qs - (l > 1 && query.charAt(l - 1) == '/' ? 1 : 0);
      // An empty query or "/" returns null, not lastResult.
      if (ql == 0) {
        // treat query "/" as "^"
        return null;
      } else {
        return reduceNodes(query, qs, ql, 0, lastResult, combine);
      }
    }

    /**
     * Visit the nodes along the given query path.
     *
     * @param query  the query
     * @param qs     the query start offset (0-based)
     * @param ql     the query length of the path part to match
     * @param start  the search start (0-based)
     * @param lastResult the result of the accumulator on the node sequence up to
     *                   but not including this node
     * @param combine the function that combines the last result with the next
     *               node
     */
    public final <T> T reduceNodes(
        String query,
        int qs,
        int ql,
        int start,
        T lastResult,
        BiFunction<Node, T, T> combine) {
      Node[] cs = children();
      int low = 0;
      int high = cs.length - 1;
      while (low <= high) {
        // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
        int mid = (low + high) >>> 1;
        final Node c = cs[mid];
        // Null slots are trailing spare capacity, so they sort after every real child.
        if (c == null) {
          high = mid - 1;
          continue;
        }
        String cp = c.path();
        int cpl = cp.length();
        int cmp = comparePart(cp, start, cpl, query, qs, ql);
        if (cmp < 0) {
          low = mid + 1;
          continue;
        } else if (cmp > 0) {
          high = mid - 1;
          continue;
        } else {
          // match; recursively compute result
          final T nextResult = combine.apply(c, lastResult);
          // A zero compare with ql != cpl implies ql > cpl, with a '/' following the node's path,
          // so the search descends past that separator.
          if (ql == cpl) {
            // exact match on c
            return nextResult;

          } else {
            return c.reduceNodes(query, qs, ql, cpl + 1, nextResult, combine);
          }
        }
      }

      // not found: no more transformation to do
      return lastResult;
    }

  }

  /**
   * Representation of a node of the topic hierarchy.
   *
   */
  @NotThreadSafe
  protected abstract static class AbstractRootAndNode
      extends AbstractRoot
      implements Node {

    /** The path to this node. */
    private final String path;

    /**
     * Constructor.
     *
     * @param path            the path
     * @param children       the children of this node;
     *                       iteration of the array must stop upon encountering the
     *                       first {@code null} array element
     */
    private AbstractRootAndNode(String path, Node[] children) {
      super(children);
      this.path = path;
    }

    @Override
    public final String path() {
      return path;
    }

    @Override
    public final ValueNode find(String query) {
      // Non-value nodes keep the previous result, so this yields the deepest value node on the
      // path. For example, with values at "a" and "a/b/c", the query "a/b/c/d" finds "a/b/c" and
      // the query "a/b" finds "a".
      return
          reduceNodes(
              query,
              null,
              AbstractRootAndNode::valueNodeOrDefault);
    }

    private static ValueNode valueNodeOrDefault(Node node, ValueNode defaultNode) {
      return node instanceof ValueNode
          ? (ValueNode) node
          : defaultNode;
    }

    @Override
    public final <A, T>
      A forwardReduce(String query, A initial, Reducer<A, T> accumulator) {
      int l = query.length();
      int qs = l > 0 && query.charAt(0) == '/' ? 1 : 0;
      int ql = l - qs - (l > 1 && query.charAt(l - 1) == '/' ? 1 : 0);
      // There is no empty-query guard here. With ql 0, every non-empty child compares greater, so
      // the initial value is returned unchanged.
      return forwardReduce(query, qs, ql, 0, initial, accumulator);
    }

    @Override
    public final void visit(Consumer<Node> v) {
      // This is a pre-order walk: the node is visited before its children.
      v.accept(this);
      AbstractHierarchyViewImpl.forEachNode(children(), c -> c.visit(v));
    }

    @Override
    public final int getNumberOfChildren() {
      Node[] cs = children();
      // This counts the non-null prefix of the children array.
      return firstNull(cs, 0, cs.length);
    }

    @Override
    public final String getPath() {
      return path();
    }

    @Override
    public final String getParentPath() {
      // For example, "a/b/c" gives "a/b", and a top-level "a" gives null.
      int i = path.lastIndexOf('/');
      return i == -1 ? null : path.substring(0, i);
    }

    @Override
    public final Node findDescendant(String subpath) {
      return getNode(path() + "/" + subpath);
    }

    @Override
    public final void visitDescendants(TreeVisitor<Node> visitor, int level) {
      final int childLevel = level + 1;
      AbstractHierarchyViewImpl.forEachNode(
          children(),
          c -> visitDescendant(c, visitor, childLevel));
    }

    @Override
    public String toString() {
      return path;
    }
  }

  /**
   * Non-value node with a children array ordered such that binary search can
   * be used to find match by path prefix.
   */
  @NotThreadSafe
  private static class BinarySearchNode extends AbstractRootAndNode {

    /**
     * Constructor.
     *
     * @param sortedChildren the sorted array of the initial children of this node;
     *                       iteration of the array must stop upon encountering the
     *                       first {@code null} array element
     */
    BinarySearchNode(String path, Node[] sortedChildren) {
      super(path, sortedChildren);
    }

    @Override
    public <A, T>
      A forwardReduce(
          String query,
          int qs,
          int ql,
          int start,
          A last,
          Reducer<A, T> accumulator) {
      Node[] cs = children();
      int low = 0;
      int high = cs.length - 1;
      while (low <= high) {
        int mid = (low + high) >>> 1;
        Node c = cs[mid];
        if (c == null) {
          high = mid - 1;
          continue;
        }
        String cp = c.path();
        int cpl = cp.length();
        int cmp = comparePart(cp, start, cpl, query, qs, ql);
        if (cmp < 0) {
          low = mid + 1;
          continue;
        } else if (cmp > 0) {
          high = mid - 1;
          continue;
        } else {
          // match; recursively compute result
          if (ql == cpl) {
            return accumulateNode(c, last, accumulator);

          } else {
            A accumulated = accumulateNode(c, last, accumulator);
            return
                c.forwardReduce(query, qs, ql, cpl + 1, accumulated, accumulator);
          }
        }
      }

      // not found: no more transformation to do
      return last;
    }


    @Override
    public Stream<Node> nodesAlongPath(String query) {
      int l = query.length();
      int qs = l > 0 && query.charAt(0) == '/' ? 1 : 0;
      int ql = l - qs - (l > 1 && query.charAt(l - 1) == '/' ? 1 : 0);
      return StreamSupport.stream(
          new NodesAlongPathSpliterator(query, qs, ql, children()), false);
    }

    @Override
    public void setNearestParent(ValueNode p) {
      // A node without a parent link passes p to its children, so the link reaches the nearest
      // value descendants.
      forEachNode(children(), c -> c.setNearestParent(p));
    }
  }

  /**
   * A {@link ValueNode} for which the nearest parent function is
   * not implemented (the function is disabled when the map does not support
   * reverse mapping).
   */
  @NotThreadSafe
  private static class ValueNodeImpl extends BinarySearchNode
    implements ValueNode {

    /** The user-provided value. */
    private Object value;

    /**
     * Constructor.
     *
     * @param path           the path of the new node.
     * @param sortedChildren the sorted array of the initial children of this node;
     *                       iteration of the array must stop upon encountering the
     *                       first {@code null} array element
     * @param value          the value
     */
    ValueNodeImpl(String path, Node[] sortedChildren, Object value) {
      super(path, sortedChildren);
      this.value = value;
    }

    @Override
    public final Object value() {
      return value;
    }

    @Override
    public final void changeValue(Object v) {
      this.value = v;
    }

    /**
     * Without parent links, reverse traversal sees only the starting node.
     */
    @Override
    public ValueNode nearestParent() {
      return null;
    }

    @Override
    public final String toString() {
      return super.toString() + " -> " + value;
    }
  }

  private static final class NodesAlongPathSpliterator
      implements Spliterator<Node> {

    private final String query;
    private final int qs;
    private final int ql;
    private Node[] children;
    /** Current search start (0-based).*/
    private int start = 0;

    private NodesAlongPathSpliterator(
        String query, int qs, int ql, Node[] rootChildren) {
      this.query = query;
      this.qs = qs;
      this.ql = ql;
      this.children = rootChildren;
    }

    @Override
    public boolean tryAdvance(Consumer<? super Node> action) {
      int low = 0;
      int high = children.length - 1;
      while (low <= high) {
        int mid = (low + high) >>> 1;
        final Node c = children[mid];
        if (c == null) {
          high = mid - 1;
          continue;
        }
        String cp = c.path();
        int cpl = cp.length();
        int cmp = comparePart(cp, start, cpl, query, qs, ql);
        if (cmp < 0) {
          low = mid + 1;
          continue;
        } else if (cmp > 0) {
          high = mid - 1;
          continue;
        } else {
          // match
          if (ql == cpl) {
            // exact match on c
            action.accept(c);
            // The exact match is the last node along the path, so the traversal ends here.
            return false;
          } else {
            // set new start point, continuing search from last match
            // also set new children array (narrower search path)
            children = c.children();
            // Children paths repeat this node's path plus '/', so comparison resumes after the
            // separator.
            start = cpl + 1;
            action.accept(c);
            return true;
          }
        }
      }

      // not found: no more transformation to do
      return false;
    }

    @Override
    public Spliterator<Node> trySplit() {
      return null;
    }

    @Override
    public long estimateSize() {
      // The size is not known in advance.
      return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
      return NONNULL | ORDERED;
    }
  }

  /**
   * A {@link ValueNode} with a link to the nearest parent
   * (supports {@link ValueNode#nearestParent()} and
   * {@link ValueNode#setNearestParent(ValueNode)}.
   */
  @NotThreadSafe
  private final static class ValueNodeWithNearestParentLink
    extends ValueNodeImpl {

    private ValueNode nearestParent;


    ValueNodeWithNearestParentLink(
        String path, ValueNode nearestParent, Node[] sortedChildren, Object value) {
      super(path, sortedChildren, value);
      this.nearestParent = nearestParent;
    }

    @Override
    public ValueNode nearestParent() {
      return nearestParent;
    }

    /**
     * Storing the link stops the propagation at this node.
     */
    @Override
    public void setNearestParent(ValueNode p) {
      nearestParent = p;
    }
  }

  /**
   * Stream of nearest parent links (forward only).
   *
   */
  private static Stream<ValueNode> parentLinks(ValueNode first) {
    return StreamSupport.stream(new ParentLinksSpliterator(first), false);
  }

  private final static class ParentLinksSpliterator
    implements Spliterator<ValueNode> {

    private ValueNode next;

    private ParentLinksSpliterator(ValueNode first) {
      this.next = first;
    }

    @Override
    public boolean tryAdvance(Consumer<? super ValueNode> action) {
      // The chain ends when nearestParent is null.
      if (next != null) {
        action.accept(next);
        next = next.nearestParent();
        return true;
      } else {
        return false;
      }
    }

    @Override
    public Spliterator<ValueNode> trySplit() {
      return null;
    }

    @Override
    public long estimateSize() {
      return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
      return NONNULL | ORDERED;
    }
  }

  /**
   * Stream of nearest descendants.
   *
   */
  private static Stream<ValueNode> nearestDescendants(Node[] children) {
    return StreamSupport.stream(new NearestDescendantsSpliterator(children), false);
  }

  private static class NearestDescendantsSpliterator
    implements Spliterator<ValueNode> {

    private ValueNode nextResult;
    private final IntStack positionStack;
    private final Deque<Node[]> childrenStack;

    /**
     * The first result is computed eagerly, so tryAdvance can report whether another element
     * follows.
     */
    protected NearestDescendantsSpliterator(Node[] children) {
      this.positionStack = new IntStack();
      this.childrenStack = new ArrayDeque<>();
      pushChildren(children);
      nextResult = advance();
    }

    @Override
    public boolean tryAdvance(Consumer<? super ValueNode> action) {
      if (nextResult != null) {
        action.accept(nextResult);
        nextResult = advance();
        return nextResult != null;
      } else {
        return false;
      }
    }

    protected final void pushChildren(Node[] children) {
      positionStack.push(0);
      childrenStack.push(children);
    }

    /**
     * This is a depth-first walk. positionStack holds the next index to read at each level, and
     * childrenStack holds the array for that level.
     */
    private ValueNode advance() {
      do {
        final int p = positionStack.peek();
        final Node[] cs = childrenStack.peek();
        if (p < cs.length) {
          Node c = cs[p];
          positionStack.pop();
          // The position is advanced before any descent, so returning to this level resumes at the
          // next sibling.
          positionStack.push(p + 1);

          // A value node is returned without entering its children, which is what makes these the
          // nearest value descendants.
          if (c instanceof ValueNode) {
            return (ValueNode) c;

          } else if (c != null) {
            positionStack.push(0);
            childrenStack.push(c.children());
          }

        } else {
          // This level is exhausted, including any trailing null slots, which are skipped one at a
          // time.
          positionStack.pop();
          childrenStack.pop();
        }
      } while (!positionStack.isEmpty());

      return null;
    }

    @Override
    public final Spliterator<ValueNode> trySplit() {
      return null;
    }

    @Override
    public final long estimateSize() {
      return Long.MAX_VALUE;
    }

    @Override
    public final int characteristics() {
      return NONNULL | ORDERED;
    }
  }

  /**
   * Stream of all descendants.
   *
   */
  private static Stream<ValueNode> descendants(Node[] children) {
    return StreamSupport.stream(new DescendantsSpliterator(children), false);
  }

  private final static class DescendantsSpliterator
    extends NearestDescendantsSpliterator {

    DescendantsSpliterator(Node[] children) {
      super(children);
    }

    @Override
    public boolean tryAdvance(Consumer<? super ValueNode> action) {
      // The action runs before the superclass computes the next result. Pushing the children here
      // therefore makes the next advance descend below each emitted value node, which yields all
      // value descendants in pre-order.
      return super.tryAdvance(vn -> {
        action.accept(vn);
        pushChildren(vn.children());
      });
    }
  }

  /**
   * Compare the string {@code cp} with the search path where the initial
   * offset is {@code start} and the node path length is {@code cpl}.
   *
   * @param cp            the node path.
   * @param start         the start position of the node string (0-based)
   * @param cpl           the length of the node string
   * @param query        the query to compare.
   * @param qs            the query start position (0-based)
   * @param ql            the query length
   * @return the comparison result (returns {@code 0} if node string
   *         is a prefix of the query up to forward slash).
   */
  private static int comparePart(
      String cp,
      int start,
      int cpl,
      String query,
      int qs,
      int ql) {
    // Only the characters from start onwards are compared, because the parent's path and its
    // separator have already been matched. Paths are compared as absolute positions in cp, while
    // the query is offset by qs. For example, cp "a/b" with query "a/b/c" (qs 0, ql 5) matches
    // through index 2 and then sees '/' at index 3, so it returns 0.
    int lim = Math.min(cpl, ql);
    for (int k = start; k < lim; k++) {
      char c1 = cp.charAt(k);
      char c2 = query.charAt(k + qs);
      if (c1 != c2) {
        // char difference
        return c1 - c2;
      }
    }

    // A zero here means the node is an ancestor of the query. If the query is longer but the next
    // character is not '/', cpl - ql is negative. For example, cp "a/b" against query "a/bc" sorts
    // before it.
    if (ql > cpl && query.charAt(cpl + qs) == '/') {
      // the shorter string is a prefix of the longer string
      // and the next char on the query is a forward slash
      return 0;

    } else {
      // assume query part has no separators
      return cpl - ql;
    }
  }

  private static int comparePart(
      String cp,
      int start,
      int cpl,
      String query,
      int ql) {
    return comparePart(cp, start, cpl, query, 0, ql);
  }

  /**
   * Perform a binary search to find the index of the first null element in
   * {@code cs} in range {@code [lower, upper)}.
   *
   * @param cs the array.
   * @param lower the lower bound (0-based).
   * @param upper the upper bound (exclusive).
   * @return the resulting index (never a negative value).
   */
  protected static final int firstNull(
      Node[] cs, int lower, int upper) {
    // This assumes that every non-null element comes before every null. For example, [x, y, null,
    // null] with the range [0, 4) gives 2, and an empty range gives lower.
    int low = lower;
    int high = upper - 1;

    while (low <= high) {
      final int mid = (low + high) >>> 1;
      if (cs[mid] == null) {
        high = mid - 1;
      } else {
        low = mid + 1;
      }
    }

    return low;
  }

  /**
   * Perform a binary search to find the index of the child
   * matching {@code query} among the array elements before the first null
   * element.
   *
   * @param cs     the array
   * @param query  the query
   * @param start  the search start (0-based)
   * @param end    the search end (exclusive)
   * @return the resulting index; if a negative value then -(r+1) gives the
   *         insertion position for this child.
   */
  protected static final int findChild(
      Node[] cs,
      String query,
      int start,
      int end) {
    // The search always covers the whole array; start and end are character offsets into the
    // paths, not array bounds. A null slot is treated as greater than every path, so it goes to
    // the upper half.
    int low = 0;
    int high = cs.length - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      final Node c = cs[mid];
      if (c == null) {
        high = mid - 1;
        continue;
      }
      String cp = c.path();
      int cpl = cp.length();
      int cmp = comparePart(cp, start, cpl, query, end);
      if (cmp < 0) {
        low = mid + 1;
        continue;
      } else if (cmp > 0) {
        high = mid - 1;
        continue;
      } else {
        // match
        assert end == cpl
            : new StringBuilder()
                .append(end)
                .append(',')
                .append(cpl).toString();
        return mid;
      }
    }

    // The value is always negative, so it cannot be confused with a found index. For example,
    // insertion at 0 gives -1 and insertion at 2 gives -3.
    return - (low + 1);
  }

  /**
   * Accumulate the node, if it has a value.
   *
   * @return the updated accumulation
   */
  private static <T, A> A accumulateNode(
      Node node,
      A last,
      Reducer<A, T> accumulator) {
    if (node instanceof ValueNode) {
      // Non-value nodes leave the accumulation unchanged.
      final ValueNode vn = (ValueNode) node;
      final T value = value(vn);
      return accumulator.apply(last, node.path(), value);

    } else {
      return last;
    }
  }

  @Override
  public final Node findDescendant(String path) {
    return root().getNode(path);
  }

  @Override
  public final void visitDescendants(TreeVisitor<Node> visitor, int level) {
    final int childLevel = level + 1;
    forEachNode(root().children(), c -> visitDescendant(c, visitor, childLevel));
  }

  /**
   * Visit the node and then optionally visit its descendants.
   *
   * @param node    the node.
   * @param visitor the visitor.
   * @param level   the level (children of root have level {@code 1}).
   */
  private static void visitDescendant(
      Node node, TreeVisitor<Node> visitor, int level) {
    // The visitor's result decides whether the node's descendants are visited. Children of the
    // root are given level 1.
    if (visitor.visit(node, level)) {
      node.visitDescendants(visitor, level);
    }
  }

}
