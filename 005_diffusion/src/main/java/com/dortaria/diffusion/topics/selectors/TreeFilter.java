/*
 * Decides during a tree walk which nodes are taken and when to stop. The base class accepts
 * everything and keeps no state. Subclasses override test for single nodes, testBranch for whole
 * branches and accumulate to count what was taken. A caller tests a node and calls accumulate only
 * once it takes the node, so stateful filters count in accumulate, never in test. reset clears
 * that count between independent walks.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;

import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Object which filters nodes in a tree.
 * <p>
 * Stateless filters are thread safe, but others may not be, in which case it is up to the creator to ensure that
 * they are only used once.
 * <p>
 * Instances can be combined using {@link #and}.
 *
 * @param <T> the type of {@link PathBinding} it filters
 */
@NotThreadSafe
public class TreeFilter<T extends PathBinding> {

    /**
     * A limitless filter.
     */
    private static final TreeFilter<PathBinding> UNLIMITED = new TreeFilter<>();


    /**
     * The base class keeps no state, so one shared instance is returned for every element type.
     */
    public static <T extends PathBinding> TreeFilter<T> unfiltered() {
        return (TreeFilter<T>) UNLIMITED;
    }

    /**
     * Accepts until accumulate has been called maximum times. For example, with maximum 2, the
     * third test returns LIMIT_REACHED and sets reachedLimit, so the inherited testBranch then
     * refuses every branch. A maximum of 0 never accepts.
     */
    public static <T extends PathBinding> TreeFilter<T> countFilter(int maximum) {
        return new TreeFilter<T>() {

            private int accepted = 0;
            private boolean reachedLimit = false;

            @Override
            public TestResult test(T value, int depth) {
                if (accepted < maximum) {
                    return TestResult.ACCEPT;
                }
                reachedLimit = true;
                return TestResult.LIMIT_REACHED;
            }

            @Override
            public void accumulate(T value, int depth) {
                ++accepted;
            }

            @Override
            public void reset() {
                accepted = 0;
                reachedLimit = false;
            }

            @Override
            public boolean limitReached() {
                return reachedLimit;
            }
        };
    }

    /**
     * Keeps no state; testBranch is inherited and, since limitReached stays false, always passes.
     */
    public static <T extends PathBinding> TreeFilter<T> predicateFilter(Predicate<T> predicate) {
        return new TreeFilter<T>() {

            @Override
            public TestResult test(T value, int depth) {
                return predicate.test(value) ? TestResult.ACCEPT : TestResult.REJECT;
            }
        };
    }

    /**
     * Nodes shallower than deepBranchDepth are always accepted. From that depth down, at most
     * deepBranchLimit accumulated nodes are allowed per branch. For example, with depth 2 and
     * limit 1: "a/b" starts a branch and is accepted, accumulate makes the count 1, "a/b/c" is
     * then refused, and "a/d" starts a new branch with the count back at 0.
     */
    public static <T extends PathBinding> TreeFilter<T> limitDeepBranches(int deepBranchDepth, int deepBranchLimit) {
        return new TreeFilter<T>() {


            private String currentBranch;
            private int branchCount;

            @Override
            public TestResult test(T value, int depth) {
                return testBranch(value, depth) ? TestResult.ACCEPT : TestResult.REJECT;
            }

            @Override
            public boolean testBranch(T value, int depth) {
                if (depth < deepBranchDepth) {
                    // Clearing the branch here means a later accumulate for a shallow node does
                    // not count toward any branch.
                    currentBranch = null;
                    return true;
                } else {
                    String path = value.getPath();
                    // A deep node not equal to or under the current branch starts a new branch and
                    // resets the count.
                    if (currentBranch == null || !ServerTopicPathUtilities.isEqualToOrParentOf(currentBranch, path)) {
                        branchCount = 0;
                        currentBranch = path;
                    }
                    return branchCount < deepBranchLimit;
                }
            }

            @Override
            public void accumulate(T value, int depth) {
                assert depth < deepBranchDepth || branchCount < deepBranchLimit;
                if (currentBranch != null) {
                    ++branchCount;
                }
            }

            // Keeps currentBranch, so a walk that continues in the same branch after reset starts
            // counting again from 0.
            @Override
            public void reset() {
                branchCount = 0;
            }
        };
    }

    /**
     * Enum order matters: ACCEPT comes first, and and() returns whichever result comes later.
     */
    public enum TestResult {
        ACCEPT,
        REJECT,
        LIMIT_REACHED
    }

    public TestResult test(T value, int depth) {
        return TestResult.ACCEPT;
    }

    /**
     * By default a filter that has hit its limit refuses every further branch, which lets walks
     * stop early.
     */
    public boolean testBranch(T branch, int depth) {
        return !limitReached();
    }

    public void accumulate(T value, int depth) {

    }

    public boolean limitReached() {
        return false;
    }

    public void reset() {

    }

    /**
     * The combined filter reports LIMIT_REACHED as soon as either side has reached its limit.
     * Otherwise it returns first's result when that is not ACCEPT, or else second's result.
     * accumulate and reset go to both sides, so both must be stateful in the same walk.
     */
    public TreeFilter<T> and(TreeFilter<T> other) {
        TreeFilter<? super T> first = this;
        TreeFilter<? super T> second = other;
        return new TreeFilter<T>() {

            @Override
            public TestResult test(T value, int depth) {

                if (limitReached()) {
                    return TestResult.LIMIT_REACHED;
                }
                TestResult f = first.test(value, depth);
                if (f != TestResult.ACCEPT) {
                    return f;
                }
                TestResult s = second.test(value, depth);
                return f.compareTo(s) >= 0 ? f : s;
            }

            @Override
            public boolean testBranch(T value, int depth) {
                return first.testBranch(value, depth) && second.testBranch(value, depth);
            }

            @Override
            public void accumulate(T value, int depth) {
                first.accumulate(value, depth);
                second.accumulate(value, depth);
            }

            @Override
            public void reset() {
                first.reset();
                second.reset();
            }

            @Override
            public boolean limitReached() {
                return first.limitReached() || second.limitReached();
            }
        };
    }
}
