/*
 * Computes a byte-level diff of two array ranges with Myers's search and reports it through an
 * EditScript. diff checks the bounds, wraps the caller's script in a CoallescingScript that merges
 * adjacent edits of one kind and makes offsets relative, then runs an Execution: it trims the
 * common prefix and suffix, finds a middle snake by searching forward from the start and backward
 * from the end, and recurses on each side of it. Past the bail-out limit the search splits at its
 * furthest point; when storage runs out it gives REPLACE. Storage is reused across calls, so each
 * thread needs its own instance.
 */
package com.dortaria.diffusion.datatype.diff;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Myers's O(ND) difference algorithm, using the linear-space "middle snake" divide and conquer refinement, with a
 * bail-out when the edit distance grows too large.
 */
@NotThreadSafe
public final class MyersBinaryDiff implements BinaryDiff {

    private static final Logger LOG = I18nLogger.getLogger(MyersBinaryDiff.class);

    /**
     * Read once from the system property when the class loads.
     */
    private static final int BAIL_OUT_FACTOR = Integer.getInteger("diffusion.binarydiff.bailoutfactor", 10000);

    private static final StorageKeyFn F = StorageKeyFn.FORWARD;
    private static final StorageKeyFn R = StorageKeyFn.REVERSE;

    /**
     * One instance per thread, because each instance keeps its working vector in Storage and
     * reuses it on its next diff.
     */
    private static final ThreadLocal<MyersBinaryDiff> THREAD_LOCAL = new ThreadLocal<MyersBinaryDiff>() {

        @Override
        protected MyersBinaryDiff initialValue() {
            return new MyersBinaryDiff();
        }

    };

    /**
     * Each concurrent user needs its own instance; this returns one per thread.
     *
     * @return A thread-local {@code MyersBinaryDiff}.
     */
    public static MyersBinaryDiff threadLocal() {
        return THREAD_LOCAL.get();
    }

    private final Storage storage;
    private final int bailOutFactor;

    MyersBinaryDiff() {
        // Unbounded storage and the factor from the system property; this is the instance that
        // threadLocal hands out.
        this(Integer.MAX_VALUE, BAIL_OUT_FACTOR);
    }

    /**
     * Construct a {@code MyersBinaryDiff} that will use up to {@code maximumStorage} ints of working storage.
     * It will bail out of the search once the edit distance exceeds
     * {@code max(256, bailOutFactor * cubeRoot(|a| + |b|) / 100)}.
     *
     * @param maximumStorage The maximum storage used for each diff.
     * @param bailOutFactor The factor used to calculate the bail-out limit.
     */
    public MyersBinaryDiff(int maximumStorage, int bailOutFactor) {
        this.storage = new Storage(maximumStorage);
        this.bailOutFactor = bailOutFactor;
    }

    @Override
    public Result diff(byte[] a, int aoff, int n, byte[] b, int boff, int m, EditScript script)
        throws ArrayIndexOutOfBoundsException {

        checkBounds(a, aoff, n);
        checkBounds(b, boff, m);

        // The caller's script receives offsets relative to aoff and boff.
        final CoallescingScript editScript = new CoallescingScript(script, aoff, boff);
        final Execution execution = new Execution(a, b, editScript, calculateBailOutLimit(n, m));
        final Result result = execution.diff(aoff, n, boff, m);
        // On a result other than SUCCESS from the search, the coalescing script is not closed, so
        // its pending extent and the delegate's close are skipped.
        if (result != Result.SUCCESS) {
            return result;
        }
        // close can still turn the result into REPLACE, when everything was one insert, or
        // NO_CHANGE, when everything was one match.
        return editScript.close(n, m);
    }

    private static void checkBounds(byte[] array, int offset, int length) {
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " < 0");
        }
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException("length " + length + " < 0");
        }
        // The sum falling below zero catches int overflow of offset plus length, which would
        // otherwise pass the first test.
        if (offset + length > array.length || offset + length < 0) {
            throw new ArrayIndexOutOfBoundsException(
                "offset " + offset + " + " + length + " > " + array.length);
        }
    }

    /**
     * One diff run: it holds both whole arrays and works on offset and length pairs into them,
     * sharing the outer instance's Storage.
     */
    private class Execution {

        private final byte[] a;

        private final byte[] b;

        private final CoallescingScript script;

        private final int bailOutLimit;

        Execution(byte[] a, byte[] b, CoallescingScript script, int bailOutLimit) {
            this.a = a;
            this.b = b;
            this.script = script;
            this.bailOutLimit = bailOutLimit;
        }

        /**
         * x and y end as the common prefix length and u and v as the start of the common suffix,
         * all relative to aoff and boff; the suffix loop stops at x and y so the two never
         * overlap. Example: a = abcxd, b = abyd gives x = y = 2, u = 4, v = 3, so middleSnake gets
         * cx against y.
         */
        private Result diff(int aoff, int n, int boff, int m) {

            // Identify leading common matches...
            int x = 0;
            int y = 0;
            while ((x < n)
                && (y < m)
                && (a[aoff + x] == b[boff + y])
            ) {
                ++x;
                ++y;
            }

            // Identify trailing common matches...
            int u = n;
            int v = m;
            while ((u > x)
                && (v > y)
                && (a[aoff + u - 1] == b[boff + v - 1])
            ) {
               --u;
               --v;
            }

            // Emit the common prefix
            final Result r1 = script.match(aoff, x);
            if (r1 != Result.SUCCESS) {
                return r1;
            }

            // Find the body of the diff. Remember, a[x]!=b[y] and a[u-1]!=b[v-1].
            final Result r2;
            // When one remaining range is empty the body is a pure insert or a pure delete and
            // needs no search.
            if (x == u) {
                r2 = script.insert(boff + y, v - y);
            } else if (y == v) {
                r2 = script.delete(aoff + x, u - x);
            } else {
                assert a[aoff + x] != b[boff + y];
                assert a[aoff + u - 1] != b[boff + v - 1];
                r2 = middleSnake(aoff + x, u - x, boff + y, v - y);
            }
            if (r2 != Result.SUCCESS) {
                return r2;
            }

            // Emit the trailing common elements
            return script.match(aoff + u, n - u);

        }

        /**
         * Works in rounds d = 0, 1, 2 and so on: each round extends every forward path by one more
         * edit from the start and every reverse path by one from the end, sliding along matching
         * bytes on diagonal k, where y = x + k. Forward diagonal k is reverse diagonal k + delta.
         * With an odd delta the paths are tested for overlap in the forward step, with an even one
         * in the reverse step.
         */
        private Result middleSnake(int aoff, int n, int boff, int m) {

            final int delta = n - m;
            final boolean odd = (delta & 1) == 1;

            // The seeds on forward diagonal -1 at x = 0 and reverse diagonal 1 at x = n make round
            // 0 start at (0, 0) forwards and at (n, m) backwards.
            int[] vec = storage.initialise(1);
            F.set(vec, -1, 0);
            R.set(vec, 1, n);

            int d = 0;
            while (true) {

                // Forward search...
                for (int k = -corner(d, n); k <= corner(d, m); k += 2) {

                    // x is where the better neighbouring path reaches this diagonal; u then slides
                    // over matching bytes.
                    int x = F.getNext(vec, k);
                    int u = x;
                    while ((u < n)
                        && (u + k < m)
                        && (a[aoff + u] == b[boff + u + k])
                    ) {
                        ++u;
                    }
                    F.set(vec, k, u);

                    // Reverse diagonal k + delta holds the smallest x reached from the end; if
                    // this forward path gets that far, the two overlap and this snake splits the
                    // problem.
                    if (odd
                        && (d > 1)
                        && (Math.abs(k + delta) <= (d - 1))
                        && (u >= R.get(vec, k + delta))
                    ) {
                        return recurse(aoff, n, boff, m, x, u, k);
                    }

                }

                // Reverse search...
                for (int k = -corner(d, m); k <= corner(d, n); k += 2) {

                    int u = R.getNext(vec, k);
                    int x = u;
                    // kd is the forward diagonal of this reverse path, so y = x + kd.
                    int kd = k - delta;
                    while ((x > 0)
                        && (x + kd > 0)
                        && (a[aoff + x - 1] == b[boff + x + kd - 1])
                    ) {
                        --x;
                    }
                    R.set(vec, k, x);

                    if (!odd
                        && (d > 0)
                        && (Math.abs(kd) <= d)
                        && (x <= F.get(vec, kd))
                    ) {
                        return recurse(aoff, n, boff, m, x, u, kd);
                    }

                }

                // Tested after both searches, so bail reads complete frontiers for round d.
                if (d > bailOutLimit) {
                    return bail(vec, d, aoff, n, boff, m);
                }

                ++d;
                assert d <= ((long) n + m) / 2 + 1;
                // null means the next round would pass the storage limit; the loop ends and the
                // whole change becomes REPLACE.
                vec = storage.extend(d);
                if (vec == null) {
                    break;
                }

            }

            return Result.REPLACE;
        }

        /**
         * The snake runs from x to u on diagonal k: the ranges before it are diffed, the snake is
         * reported as a match, then the ranges after it are diffed, with b's positions at x + k
         * and u + k.
         */
        private Result recurse(int aoff, int n, int boff, int m, int x, int u, int k) {
            assert x < n || x + k < m;
            assert u > 0 || u + k > 0;
            final Result r1 = diff(aoff, x, boff, x + k);
            if (r1 != Result.SUCCESS) {
                return r1;
            }
            final Result r2 = script.match(aoff + x, u - x);
            if (r2 != Result.SUCCESS) {
                return r2;
            }
            return diff(aoff + u, n - u, boff + u + k, m - u - k);
        }

        /**
         * Picks the point nearest either end that any path reached: forward endpoints are clamped
         * into the rectangle and scored by x + y, reverse ones by their distance n + m - x - y
         * from the far corner. The ranges are split there and each part is diffed again, so the
         * progress made is kept.
         */
        private Result bail(int[] vec, int d, int aoff, final int n, int boff, final int m) {

            int xbest = 0;
            int ybest = 0;

            for (int k = -corner(d, n); k <= corner(d, m); k += 2) {
                int x1 = Math.min(F.get(vec, k), n);
                final int x;
                if (x1 + k > m) {
                    x = m - k;
                } else {
                    x = x1;
                }
                int y = x + k;
                if (x + y > xbest + ybest) {
                    xbest = x;
                    ybest = y;
                }
            }

            for (int k = -corner(d, m); k <= corner(d, n); k += 2) {
                int x1 = Math.max(R.get(vec, k), 0);
                final int kd = k - (n - m);
                final int x;
                if (x1 + kd < 0) {
                    x = -kd;
                } else {
                    x = x1;
                }
                int y = x + kd;
                if (n + m - x - y > xbest + ybest) {
                    xbest = x;
                    ybest = y;
                }
            }

            final Result r = boundedDiff(aoff, xbest, boff, ybest, n, m);
            if (r != Result.SUCCESS) {
                return r;
            }
            return boundedDiff(aoff + xbest, n - xbest, boff + ybest, m - ybest, n, m);

        }

        /**
         * A part whose area n * m is at least 16777216 plus half the area of the bailed-out
         * problem is cut at the midpoints of both ranges, with no search. Example: a 10000 by
         * 10000 bail gives a threshold of 66777216, so a 9000 by 9000 part (81000000) becomes two
         * 4500 by 4500 diffs, while a 5000 by 5000 part is diffed whole.
         */
        private Result boundedDiff(int aoff, int n, int boff, int m, int totalN, int totalM) {

            final long nm = (long) n * m;
            final long totalSpace = (long) totalN * totalM;
            final long threshold = 16777216L + (totalSpace / 2);

            if (nm >= threshold) {

                // First half...
                int x = n / 2;
                int y = m / 2;
                Result r1 = diff(aoff, x, boff, y);
                if (r1 != Result.SUCCESS) {
                    return r1;
                }

                // Second half...
                return diff(aoff + x, n - x, boff + y, m - y);

            } else {

                // Completely below the threshold.
                return diff(aoff, n, boff, m);

            }

        }

    }

    /**
     * Keeps the diagonals of round d inside the rectangle: d while d fits in the length, then
     * reflected back. Example: length 3 and d = 5 give 1.
     */
    private static int corner(int d, int length) {
        if (d <= length) {
            return d;
        }
        return 2 * length - d;
    }

    /**
     * One int array, grown as needed and kept between diffs, holding the forward and reverse x of
     * each diagonal.
     */
    private static final class Storage {

        private final int maximum;
        private final int maximumD;
        private int[] vector = new int[15]; // Room for d = 2

        Storage(int maximum) {
            this.maximum = maximum;
            // The largest round that extend allows for the given int budget.
            this.maximumD = (maximum - 3) / 4;
        }

        /**
         * Forward slots get -1 and reverse slots Integer.MAX_VALUE, so a diagonal not yet reached
         * always loses in getNext. start must be 3 more than a multiple of 4, as the initial 3 and
         * every length from ensure are.
         */
        private static void fill(int start, int[] result) {
            for (int i = start; i < result.length; i += 4) {
                result[i + 0] = -1;
                result[i + 1] = -1;
                result[i + 2] = Integer.MAX_VALUE;
                result[i + 3] = Integer.MAX_VALUE;
            }
        }

        private int[] ensure(int d) {
            // Example: d = 2 needs 4 * 3 + 3 = 15, the initial length.
            final int required = 4 * (d + 1) + 3;
            final int[] original = vector;
            if (original.length >= required) {
                return original;
            }
            final int[] grown = Arrays.copyOf(original, required);
            vector = grown;
            return grown;
        }

        int[] initialise(int d) {
            final int[] result = ensure(d);
            // Starting at 3 resets every slot left by earlier diffs except 0 and 2, the slots of
            // diagonal 0, which round 0 writes before any read.
            fill(3, result);
            return result;
        }

        int[] extend(int d) {
            if (d > maximumD) {
                // Past maximumD the search ends; the log entry records the storage limit.
                LOG.info("BINARY_DIFF_INSUFFICIENT_STORAGE", maximum);
                return null;
            }
            final int originalLength = vector.length;
            final int[] result = ensure(d);
            fill(originalLength, result);
            return result;
        }

    }

    /**
     * Maps a diagonal to a slot: forward k >= 0 goes to 4k and k < 0 to -4k - 1, reverse two slots
     * above. Example: k = -1 gives slots 3 and 5, k = 1 gives 4 and 6.
     */
    private enum StorageKeyFn {

        FORWARD {

            @Override
            protected int key(int k) {
                return (k < 0) ? (-4 * k - 1) : (4 * k);
            }

            @Override
            int getNext(int[] vec, int k) {
                // From diagonal k - 1, x stays and y grows; from k + 1, x grows by one. The
                // further-reaching one wins, and ties go to k + 1.
                final int left = get(vec, k + 1);
                final int right = get(vec, k - 1);
                if (left < right) {
                    return right;
                }
                return left + 1;
            }

        },

        REVERSE {

            @Override
            protected int key(int k) {
                return FORWARD.key(k) + 2;
            }

            @Override
            int getNext(int[] vec, int k) {
                // Mirror of the forward step: going backwards a smaller x reaches further, so it
                // keeps k + 1's x when smaller, else takes k - 1's x less one.
                int left = get(vec, k + 1);
                int right = get(vec, k - 1);
                if (left < right) {
                    return left;
                }
                return right - 1;
            }

        };

        protected abstract int key(int k);

        abstract int getNext(int[] vec, int k);

        int get(int[] v, int k) {
            return v[key(k)];
        }

        void set(int[] v, int k, int i) {
            v[key(k)] = i;
        }

    }


    /**
     * The edit distance beyond which the search bails out.
     *
     * @param length1  The first length.
     * @param length2  The second length.
     * @return {@code max(256, bailOutFactor * cubeRoot(length1 + length2) / 100)}
     */
    private int calculateBailOutLimit(int length1, int length2) {
        // Example with the default factor 10000: a total of 1000000 bytes gives about 100 * 100 =
        // 10000, while a total of 8 gives about 200 and so 256.
        final long totalLength = length1 + length2;
        return Math.max(256, bailOutFactor * DiffusionMath.approximateCubeRoot(totalLength) / 100);
    }

    @NotThreadSafe
    private static final class CoallescingScript {

        private final EditScript delegate;

        private final int aOffset;

        private final int bOffset;

        /** It's easier if there's always some op "pending". */
        private Op pendingOp = Op.NOOP;

        /** The start of the "pending" extent, relative to the offset of the array it refers to. */
        private int pendingStart;

        /** The length of the "pending" extent. */
        private int pendingLength;

        /** It starts true, but becomes false as soon as there is anything to flush to the delegate. */
        private boolean neverFlushed = true;

        /**
         * @param delegate    The {@code EditScript} to which all the edit-script callbacks go.
         * @param aOffset     The start of the "a" bytes of the edit script.
         * @param bOffset     The start of the "b" bytes of the edit script.
         */
        CoallescingScript(EditScript delegate, int aOffset, int bOffset) {
            this.delegate = delegate;
            this.aOffset = aOffset;
            this.bOffset = bOffset;
        }

        Result insert(int bStart, int length) {
            return process(Op.INSERT, bStart - bOffset, length);
        }

        Result match(int aStart, int length) {
            return process(Op.MATCH, aStart - aOffset, length);
        }

        // Deletions are not reported; they only stop adjacent matches from being merged.
        Result delete(@SuppressWarnings("unused") int aStart, int length) {
            // A pending insert is kept so that inserts on both sides of the deletion merge; a
            // pending match is flushed and cleared so the next match starts a new call and the gap
            // stays visible.
            if (pendingOp == Op.INSERT) {
                return Result.SUCCESS;
            }
            final Result r = flushPending();
            pendingOp = Op.NOOP;
            return r;
        }

        Result close(int aLength, int bLength) {
            // Nothing sent yet: one insert of all of b means nothing matched, and one match of all
            // of a from 0 means the ranges are equal; empty a and b land in the second case.
            if (neverFlushed) {
                if (pendingOp == Op.INSERT) {
                    assert pendingStart == 0 && pendingLength == bLength :  pendingLength;
                    return Result.REPLACE;
                }
                if (pendingStart == 0 && pendingLength == aLength) {
                    return Result.NO_CHANGE;
                }
            }
            Result r = flushPending();
            if (r != Result.SUCCESS) {
                return r;
            }
            return delegate.close();
        }

        private Result flushPending() {
            // Flushing a real operation clears neverFlushed; flushing NOOP leaves it set.
            neverFlushed &= pendingOp == Op.NOOP;
            return pendingOp.flush(delegate, pendingStart, pendingLength);
        }

        private Result process(Op op, int start, int length) {
            // Zero-length extents are dropped, so they never break up a run.
            if (length > 0) {
                if (pendingOp != op) {
                    Result r = flushPending();
                    if (r != Result.SUCCESS) {
                        return r;
                    }
                    pendingOp = op;
                    pendingStart = start;
                    pendingLength = length;
                } else {
                    pendingLength += length;
                }
            }
            return Result.SUCCESS;
        }

    }


    private static enum Op {

        /**
         * Interprets {@code lower} as an index into {@code b} and {@code length} as the count to Insert.
         */
        INSERT {
            @Override
            Result flush(EditScript script, int lower, int length) {
                return script.insert(lower, length);
            }
        },

        /**
         * Interprets {@code lower} as an index into {@code a} and {@code length} as the count that matches.
         */
        MATCH {
            @Override
            Result flush(EditScript script, int lower, int length) {
                return script.match(lower, length);
            }
        },

        /**
         * Does nothing.
         */
        NOOP,

        ;

        Result flush(EditScript script, int lower, int length) {
            return Result.SUCCESS;
        }

    }

}
