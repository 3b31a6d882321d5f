/*
 * Computes an edit script that turns one byte range into another. It uses a linear-space Myers
 * search for a middle snake, recurses into the regions on either side of it, and cuts the search
 * short once it runs past a diagonal limit. The public diff picks a Quality from the utilisation
 * recorded in a per-instance activity history, though inputs whose length product is below a
 * threshold always get HIGHEST. The Quality turns the configured limit into the limit for one run.
 * Each run builds an Execution over the per-thread Storage holding the forward and reverse V
 * vectors, and writes through a CoallescingScript that merges adjacent runs before they reach the
 * caller's EditScript. A failing delegate call, a full Storage or a stack overflow makes the
 * result REPLACE.
 */
package com.dortaria.diffusion.datatype.diff;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * The implementation of the Myers difference algorithm used to calculate the binary difference between two byte
 * arrays.
 * <p>
 * An instance is cached per thread, and reuses its storage for the "V" vector between calls.
 * <p>
 * The amount of work done by the algorithm is capped by a configurable (via {@code diffusion.binarydiff.initialLimit})
 * limit, and is further reduced as the recent utilisation of the diff calculation rises.
 */
@NotThreadSafe
public final class MyersBinaryDiff implements BinaryDiff {

    private static final Logger LOG = I18nLogger.getLogger(MyersBinaryDiff.class);

    /**
     * Read once at class load: the initialLimit property wins, then the bailoutfactor property,
     * then 10000; HIGHEST uses it as is and HIGH scales down from it.
     */
    private static final int INITIAL_LIMIT = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.binarydiff.initialLimit",
        ConfigurationUtils.getIntegerSystemProperty("diffusion.binarydiff.bailoutfactor", 10000));
    /**
     * Utilisation bands on the 0 to 255 scale that reportQualityChanges turns into a percentage,
     * so the defaults are roughly 50, 65, 80 and 95 percent.
     */
    private static final int THRESHOLD_1 = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.binarydiff.utilization_threshold_1", 128);
    private static final int THRESHOLD_2 = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.binarydiff.utilization_threshold_2", 166);
    private static final int THRESHOLD_3 = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.binarydiff.utilization_threshold_3", 204);
    private static final int THRESHOLD_4 = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.binarydiff.utilization_threshold_4", 243);
    private static final int MINOR_QUALITY_CHANGE_REPORT_THRESHOLD = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.binarydiff.minor_quality_change_report_threshold",
        5);
    /**
     * The default constructor squares this, so with 1024 any pair of inputs whose lengths multiply
     * to under 1,048,576 skips utilisation tracking and runs at HIGHEST.
     */
    private static final int QUALITY_DEGRADATION_SIZE = ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.binarydiff.utilization_input_size",
            1024);

    /**
     * One instance per thread, so the mutable storage, history and report state are never shared,
     * and the V vector array is reused by later calls on the same thread.
     */
    private static final FastThreadLocal<MyersBinaryDiff> THREAD_LOCAL = FastThreadLocal
        .withInitial(MyersBinaryDiff::new);

    /**
     * @return A cached instance of this class bound to the current thread.
     */
    public static MyersBinaryDiff threadLocal() {
        return THREAD_LOCAL.get();
    }

    private final ActivityHistory history = new ActivityHistory(16, 1024L);

    private final Storage storage;

    private final int initialLimit;

    /**
     * Baseline that later quality changes are measured against; it only moves when a change is
     * actually logged.
     */
    private Quality lastReportedQuality = Quality.HIGHEST;
    private int suppressedQualityReports = 0;

    private final long qualityDegradationThreshold;

    MyersBinaryDiff() {
        this(Integer.MAX_VALUE, INITIAL_LIMIT, QUALITY_DEGRADATION_SIZE * QUALITY_DEGRADATION_SIZE);
    }

    public MyersBinaryDiff(int maximumStorage, int initialLimit, long qualityDegradationThreshold) {
        storage = new Storage(maximumStorage);
        this.initialLimit = initialLimit;
        this.qualityDegradationThreshold = qualityDegradationThreshold;
    }

    /**
     * The length product is taken in long so two large lengths cannot overflow into a negative
     * value that passes the size test.
     */
    @Override
    public Result diff(
        byte[] a,
        int aoff,
        int n,
        byte[] b,
        int boff,
        int m,
        EditScript script) {
        // Small inputs are always diffed at the highest quality. Otherwise the quality is chosen from the
        // recent utilisation recorded by the activity history.
        if ((long) n * m < qualityDegradationThreshold) {
            return diff(a, aoff, n, b, boff, m, script, Quality.HIGHEST);
        }
        // The finally block pairs stop with start even if the diff throws, so every large diff is
        // bracketed in the history.
        history.start();
        try {
            int utilisation = history.utilisation();
            Quality quality = qualityForUtilisation(utilisation);
            reportQualityChanges(utilisation, quality);
            return diff(a, aoff, n, b, boff, m, script, quality);
        } finally {
            history.stop();
        }
    }

    private void reportQualityChanges(int utilisation, Quality quality) {
        if (LOG.isInfoEnabled()) {
            // Ordinals run from HIGHEST (0) to LOWEST (4), so a negative difference means quality
            // is rising.
            int qualityDifference = quality.ordinal() - lastReportedQuality.ordinal();
            if (qualityDifference == 0) {
                return;
            }
            // Avoid repeatedly reporting minor quality changes
            if (qualityDifference == 1 || qualityDifference == -1) {
                // Each one-step change counts, even one that reverses the last; with the default
                // of 5 the first four are skipped and the fifth is logged.
                suppressedQualityReports += 1;
                if (suppressedQualityReports < MINOR_QUALITY_CHANGE_REPORT_THRESHOLD) {
                    return;
                }
            }
            // Converts the 0 to 255 utilisation to a whole percentage, e.g. 204 gives 80.
            LOG.info(
                "BINARY_DIFF_CPU_MONITORING",
                (qualityDifference < 0 ? "Increasing" : "Reducing"),
                lastReportedQuality,
                quality,
                100 * utilisation / 255);
            lastReportedQuality = quality;
            suppressedQualityReports = 0;
        }
    }

    /**
     * LOWEST only trims the common prefix and suffix and replaces the middle; every other quality
     * runs the bounded Myers search with the limit the quality derives. A false result from any
     * step discards the partial script as REPLACE.
     */
    Result diff(
        byte[] a,
        int aoff,
        int n,
        byte[] b,
        int boff,
        int m,
        EditScript script,
        Quality quality) {
        checkBounds(a, aoff, n);
        checkBounds(b, boff, m);

        // Positions are stored relative to aoff and boff, so the caller's script receives indices
        // into the given ranges rather than into the whole arrays.
        CoallescingScript editScript = new CoallescingScript(script, aoff, boff);
        Execution execution = new Execution(storage, quality.limit(initialLimit, n, m), a, b, editScript);
        boolean result;
        if (quality == Quality.LOWEST) {
            result = execution.trimPrefixAndSuffix(aoff, n, boff, m);
        } else {
            result = execution.diff(aoff, n, boff, m);
        }
        return result ? editScript.close(n, m) : Result.REPLACE;
    }

    private static void checkBounds(byte[] array, int offset, int length) {
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " < 0");
        }
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException("length " + length + " < 0");
        }
        // The negative test catches int overflow when offset plus length exceeds
        // Integer.MAX_VALUE.
        if (offset + length > array.length || offset + length < 0) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " + " + length + " > " + array.length);
        }
    }

    /**
     * Every middleSnake call reinitialises the one Storage vector, so searches must not overlap.
     * This holds because recurse and bail finish reading the vector before they start another
     * search.
     */
    private static class Execution {

        private final Storage storage;

        /**
         * Halves found by a snake restart with this full limit; bail passes a reduced one to the
         * gap.
         */
        private final int executionLimit;

        private final byte[] a;
        private final byte[] b;

        private final CoallescingScript script;

        Execution(
            Storage storage,
            int executionLimit,
            byte[] a,
            byte[] b,
            CoallescingScript script) {
            this.storage = storage;
            this.executionLimit = executionLimit;
            this.a = a;
            this.b = b;
            this.script = script;
        }

        /**
         * Recursion depth grows with the number of splits, so a stack overflow is logged with the
         * input sizes and turned into failure, which the caller reports as REPLACE.
         */
        boolean diff(
            int aoff,
            int n,
            int boff,
            int m) {
            try {
                return diff(aoff, n, boff, m, executionLimit);
            } catch (StackOverflowError e) {
                LOG.warn("BINARY_DIFF_FAILURE", a.length, b.length, executionLimit, e);
                return false;
            }
        }

        /**
         * Emits the common prefix as a match, then the middle (an insert when only b has one,
         * dropped a bytes when only a has one, or both), then the common suffix as a match,
         * without searching.
         */
        boolean trimPrefixAndSuffix(
            int aoff,
            int n,
            int boff,
            int m) {
            int s = afterCommonPrefix(aoff, n, boff, m);
            boolean firstOp = script.match(aoff, s);
            // The first match on a fresh script only buffers a run and never calls the delegate,
            // so it cannot fail.
            assert firstOp;
            int u = beforeCommonSuffix(aoff, n, boff, m, s);
            // Both suffixes have length n - u, so v is the suffix start in b; e.g. n = 10, m = 7,
            // u = 8 gives v = 5.
            int v = u + m - n;
            boolean r;
            if (s == u) {
                r = script.insert(boff + s, v - s);
            } else if (s == v) {
                r = script.delete();
            } else {
                r = noDiff(boff + s, v - s);
            }
            return r && script.match(aoff + u, n - u);
        }

        private boolean diff(
            int aoff,
            int n,
            int boff,
            int m,
            int limit) {
            int s = afterCommonPrefix(aoff, n, boff, m);
            return script.match(aoff, s) && diffNoPrefix(aoff, n, boff, m, s, limit);
        }

        private int afterCommonPrefix(
            int aoff,
            int n,
            int boff,
            int m) {
            int end = Math.min(n, m);
            int p = 0;
            while (p < end && a[aoff + p] == b[boff + p]) {
                p += 1;
            }
            return p;
        }

        /**
         * Returns where the common suffix starts in a. The b index for a position u in a is u - (n
         * - m), since the suffixes align at their ends, and the scan never goes below s in either
         * input.
         */
        private int beforeCommonSuffix(
            int aoff,
            int n,
            int boff,
            int m,
            int s) {
            int delta = n - m;
            // With a longer than b the bound rises by delta so the b index stays at or above s;
            // e.g. n = 5, m = 3, s = 1 stops u at 3, b index 1.
            int end = Math.max(0, delta) + s;
            int bbase = boff - delta;
            int u = n - 1;
            while (u >= end && a[aoff + u] == b[bbase + u]) {
                u -= 1;
            }
            return u + 1;
        }

        /**
         * Example: a = "abc", b = "abd" gives s = 2 and u = v = 3, so middleSnake sees one
         * differing byte on each side and replaces it.
         */
        private boolean diffNoPrefix(
            int aoff,
            int n,
            int boff,
            int m,
            int s,
            int limit) {
            int u = beforeCommonSuffix(aoff, n, boff, m, s);
            int v = u + m - n;
            boolean r;
            if (s == u) {
                r = script.insert(boff + s, v - s);
            } else if (s == v) {
                r = script.delete();
            } else {
                // Prefix and suffix are stripped, so this region begins and ends on differing
                // bytes, as middleSnake asserts.
                r = middleSnake(aoff + s, u - s, boff + s, v - s, limit);
            }
            return r && script.match(aoff + u, n - u);
        }

        /**
         * Strips only a common prefix; middleSnake asserts the last bytes differ, so callers use
         * this for regions whose end has no common suffix.
         */
        private boolean diffNoSuffix(
            int aoff,
            int n,
            int boff,
            int m,
            int limit) {
            int p = afterCommonPrefix(aoff, n, boff, m);
            if (!script.match(aoff, p)) {
                return false;
            }
            if (p == n) {
                return script.insert(boff + p, m - p);
            }
            if (p == m) {
                return script.delete();
            }
            return middleSnake(aoff + p, n - p, boff + p, m - p, limit);
        }

        /**
         * Forward paths grow from the start and reverse paths from the end, one edit per round,
         * until the two overlap on some diagonal; the snake there splits the problem for recurse.
         * It bails once d passes the limit and fails when Storage cannot grow.
         */
        @SuppressWarnings("checkstyle:MethodLength")
        private boolean middleSnake(
            int aoff,
            int n,
            int boff,
            int m,
            int limit) {
            assert a[aoff] != b[boff];
            assert a[aoff + n - 1] != b[boff + m - 1];
            // With three or fewer bytes on one side the region is replaced by all of b without
            // searching.
            if (isSmall(n, m)) {
                return script.insert(boff, m);
            }
            // Diagonal k holds points with y = x + k, and forward diagonal k is reverse diagonal k
            // + delta. The parity of delta decides which pass can detect the overlap: the forward
            // pass when odd, the reverse pass when even.
            int delta = n - m;
            boolean odd = (delta & 1) == 1;
            int[] vec = storage.initialise(n);
            int d = 1;
            int l = limit;
            do {
                int cornerN = corner(d, n);
                int cornerM = corner(d, m);
                if (odd) {
                    for (int k = -cornerN; k <= cornerM; k += 2) {
                        int x = forwardGetNext(vec, k);
                        // Follows equal bytes from (x, x + k) to x = u; the lengths passed are
                        // what remains of each range.
                        int u = x + afterCommonPrefix(aoff + x, n - x, boff + x + k, m - k - x);
                        int kd = k + delta;
                        // Only reverse diagonals with |kd| < d hold results yet, since the reverse
                        // pass has done d - 1 rounds; reaching the reverse x means the paths
                        // overlap.
                        if (Math.abs(kd) < d && u >= reverseGet(vec, kd)) {
                            return recurse(aoff, n, boff, m, k, x, u);
                        }
                        forwardSet(vec, k, u);
                    }
                    for (int k = -cornerM; k <= cornerN; k += 2) {
                        int u = reverseGetNext(vec, k);
                        // Steps one edit back, then follows equal bytes backwards; b's length k -
                        // delta + u puts the point on forward diagonal k - delta.
                        reverseSet(vec, k, beforeCommonSuffix(aoff, u, boff, k - delta + u, 0));
                    }
                } else {
                    for (int k = -cornerN; k <= cornerM; k += 2) {
                        int x = forwardGetNext(vec, k);
                        forwardSet(vec, k, x + afterCommonPrefix(aoff + x, n - x, boff + x + k, m - k - x));
                    }
                    for (int k = -cornerM; k <= cornerN; k += 2) {
                        int u = reverseGetNext(vec, k);
                        int kd = k - delta;
                        int x = beforeCommonSuffix(aoff, u, boff, kd + u, 0);
                        if (Math.abs(kd) <= d && x <= forwardGet(vec, kd)) {
                            return recurse(aoff, n, boff, m, kd, x, u);
                        }
                        reverseSet(vec, k, x);
                    }
                }
                // Every 64 rounds slow progress cuts the local limit by 48 so a hard search bails
                // sooner; the limit test is skipped that round.
                if ((d & 0x3f) == 0 && slowProgress(vec, n, m, cornerN, cornerM, d)) {
                    l -= 48;
                } else if (d > l) {
                    return bail(vec, aoff, n, boff, m, cornerN, cornerM, l);
                }
                d += 1;
                assert d <= ((long) n + m) / 2 + 1;
                // Null means the next round would exceed Storage's maximum, which ends the loop
                // with failure.
                vec = storage.extend(d);
            } while (vec != null);
            return false;
        }

        private static boolean isSmall(
            int n,
            int m) {
            return n <= 3 || m <= 3;
        }

        /**
         * Diffs the region before the snake, emits the snake widened by further equal bytes on
         * both sides as one match, then diffs the region after it, each with the full execution
         * limit.
         */
        private boolean recurse(
            int aoff,
            int n,
            int boff,
            int m,
            int k,
            int x,
            int u) {
            assertDividedAndConquered(n, m, k, x, u);
            // Widening backwards leaves the earlier region, a[0, p1) against b[0, p1 + k), ending
            // on differing bytes, as middleSnake requires.
            int p1 = beforeCommonSuffix(aoff, x, boff, x + k, 0);
            int v = p1 + k;
            if (p1 == 0) {
                if (!script.insert(boff, v)) {
                    return false;
                }
            } else if (v == 0) {
                if (!script.delete()) {
                    return false;
                }
            } else if (!middleSnake(aoff, p1, boff, v, executionLimit)) {
                return false;
            }
            int p2 = afterCommonPrefix(aoff + u, n - u, boff + u + k, m - u - k);
            if (!script.match(aoff + p1, u - p1 + p2)) {
                return false;
            }
            if (p2 == n - u) {
                return script.insert(boff + u + k + p2, m - u - k - p2);
            }
            if (p2 == m - u - k) {
                return script.delete();
            }
            return middleSnake(aoff + u + p2, n - u - p2, boff + u + k + p2, m - u - k - p2, executionLimit);
        }

        /**
         * The snake neither starts at the end corner nor ends at the start corner, so each half is
         * smaller than the whole and recursion terminates.
         */
        private static void assertDividedAndConquered(
            int n,
            int m,
            int k,
            int x,
            int u) {
            assert x < n || x + k < m;
            assert u > 0 || u + k > 0;
        }

        /**
         * Coverage is the forward front's x + y plus the reverse front's distance from the end,
         * compared with about d times the square root of d (around 512 at d = 64).
         */
        private static boolean slowProgress(
            int[] vec,
            int n,
            int m,
            int cornerN,
            int cornerM,
            int d) {
            long xyforward = bestForward(vec, n, m, cornerN, cornerM);
            long xyreverse = bestReverse(vec, n, m, cornerN, cornerM);
            int fbest = x(xyforward) + y(xyforward);
            int rbest = n + m - x(xyreverse) - y(xyreverse);
            int progress = fbest + rbest;
            return progress < DiffusionMath.approximateSquareRoot(d) * d;
        }

        /**
         * Clamps x to n and to m - k so the point lies inside the graph, and keeps the largest x +
         * y.
         */
        private static long bestForward(
            int[] vec,
            int n,
            int m,
            int cornerN,
            int cornerM) {
            int xforward = 0;
            int yforward = 0;
            for (int k = -cornerN; k <= cornerM; k += 2) {
                int x = Math.min(Math.min(forwardGet(vec, k), n), m - k);
                int y = x + k;
                if (x + y > xforward + yforward) {
                    xforward = x;
                    yforward = y;
                }
            }
            return intsToLong(xforward, yforward);
        }

        /**
         * Starts from the end corner and keeps the smallest x + y; x is clamped so both x and y on
         * forward diagonal k - delta are non-negative.
         */
        private static long bestReverse(
            int[] vec,
            int n,
            int m,
            int cornerN,
            int cornerM) {
            int xreverse = n;
            int yreverse = m;
            for (int k = -cornerM; k <= cornerN; k += 2) {
                int kd = k - (n - m);
                int x = Math.max(Math.max(reverseGet(vec, k), 0), -kd);
                int y = x + kd;
                if (x + y < xreverse + yreverse) {
                    xreverse = x;
                    yreverse = y;
                }
            }
            return intsToLong(xreverse, yreverse);
        }

        @SuppressWarnings("checkstyle:MethodLength")
        private boolean bail(
            int[] vec,
            int aoff,
            int n,
            int boff,
            int m,
            int cornerN,
            int cornerM,
            int limit) {
            long xyforward = bestForward(vec, n, m, cornerN, cornerM);
            int xforward = x(xyforward);
            int yforward = y(xyforward);

            long xyreverse = bestReverse(vec, n, m, cornerN, cornerM);
            int xreverse = x(xyreverse);
            int yreverse = y(xyreverse);
            // Strictly before in both inputs leaves a gap between the fronts. The first call
            // passes s = 0 because the region starts on differing bytes.
            if (xforward < xreverse && yforward < yreverse) {
                // The forward and reverse paths leave a gap between them, which is diffed with a bounded effort.
                return diffNoPrefix(aoff, xforward, boff, yforward, 0, executionLimit)
                    && boundedDiff(
                        aoff + xforward,
                        xreverse - xforward,
                        boff + yforward,
                        yreverse - yforward,
                        n,
                        m,
                        limit)
                    && diffNoSuffix(aoff + xreverse, n - xreverse, boff + yreverse, m - yreverse, executionLimit);
            }
            int x;
            int y;
            // The point that covered more distance becomes the split; ties go to the forward
            // point.
            if (n + m - xreverse - yreverse > xforward + yforward) {
                x = xreverse;
                y = yreverse;
            } else {
                x = xforward;
                y = yforward;
            }
            return boundedSplitDiff(aoff, x, n, boff, y, m, limit);
        }

        /**
         * The point (n1, m1) is kept with the full limit when it lies inside the shorter input's
         * range or at least an eighth from either end of the longer one. Otherwise the longer
         * input is split at its midpoint with half the limit; e.g. n2 = 800, m2 = 300, n1 = 50, m1
         * = 0 splits a at 400.
         */
        private boolean boundedSplitDiff(
            int aoff,
            int n1,
            int n2,
            int boff,
            int m1,
            int m2,
            int limit) {
            if (n2 > m2) {
                if ((m1 != 0 && m1 != m2) || atLeastAnEighth(n1, n2)) {
                    return splitDiff(aoff, n1, n2, boff, m1, m2, executionLimit);
                }
                return splitDiff(aoff, n2 / 2, n2, boff, m1, m2, limit / 2);
            } else {
                if ((n1 != 0 && n1 != n2) || atLeastAnEighth(m1, m2)) {
                    return splitDiff(aoff, n1, n2, boff, m1, m2, executionLimit);
                }
                return splitDiff(aoff, n1, n2, boff, m2 / 2, m2, limit / 2);
            }
        }

        /**
         * True when x is more than y / 8 from both 0 and y; 8L keeps the product in long.
         */
        private static boolean atLeastAnEighth(int x, int y) {
            return 8L * Math.min(x, y - x) > y;
        }

        /**
         * Gaps at least 8 by 8 whose area is not large get a middleSnake with the limit raised to
         * at least 8. Once the limit is spent, the outer quarters are replaced and the middle
         * halves diffed. While it is positive, both inputs are split at their midpoints with half
         * the limit.
         */
        private boolean boundedDiff(
            int aoff,
            int n,
            int boff,
            int m,
            int totalN,
            int totalM,
            int limit) {
            if (Math.min(n, m) >= 8 && !largeSpace(n, m, totalN, totalM)) {
                return middleSnake(aoff, n, boff, m, Math.max(8, limit));
            } else if (limit <= 0) {
                // Example: n = 100, m = 40 diffs a[25, 75) against b[10, 30); b's first and last
                // 10 bytes replace a's first and last 25.
                int n0 = n / 4;
                int n1 = n0 + n / 2;
                int m0 = m / 4;
                int m1 = m0 + m / 2;
                return noDiff(boff, m0)
                    && diff(aoff + n0, n1 - n0, boff + m0, m1 - m0, limit / 2)
                    && noDiff(boff + m1, m - m1);
            } else {
                return splitDiff(aoff, n / 2, n, boff, m / 2, m, limit / 2);
            }
        }

        private static boolean largeSpace(
            int n,
            int m,
            int totalN,
            int totalM) {
            long nm = (long) n * m;
            long totalSpace = (long) totalN * totalM;
            // Large means an area of at least 2^24 cells plus half the area of the region bail
            // started from.
            long threshold = 0x1000000L + (totalSpace / 2);
            return nm >= threshold;
        }

        private boolean splitDiff(
            int aoff,
            int n1,
            int n2,
            int boff,
            int m1,
            int m2,
            int limit) {
            return diffNoPrefix(aoff, n1, boff, m1, 0, limit)
                && diffNoSuffix(aoff + n1, n2 - n1, boff + m1, m2 - m1, limit);
        }

        /**
         * The insert stays pending, and a delete after an insert adds nothing, so the region's a
         * bytes are dropped by never being matched.
         */
        private boolean noDiff(
            int boff,
            int m) {
            return script.insert(boff, m) && script.delete();
        }

        /**
         * After slot 3 each group of four slots holds forward -k, forward k, reverse -k and
         * reverse k; slot 1 is never used.
         */
        private static int forwardKey(
            int k) {
            return k < 0 ? -4 * k - 1 : 4 * k;
        }

        private static int forwardGet(
            int[] vec,
            int k) {
            return vec[forwardKey(k)];
        }

        private static void forwardSet(
            int[] vec,
            int k,
            int i) {
            vec[forwardKey(k)] = i;
        }

        /**
         * Picks x + 1 from diagonal k + 1 (taking a byte of a) or the same x from k - 1 (taking a
         * byte of b), whichever lies further, with ties going to k + 1.
         */
        private static int forwardGetNext(
            int[] vec,
            int k) {
            int left = forwardGet(vec, k + 1);
            int right = forwardGet(vec, k - 1);
            if (left < right) {
                return right;
            }
            return left + 1;
        }

        private static int reverseKey(
            int k) {
            return forwardKey(k) + 2;
        }

        private static int reverseGet(
            int[] vec,
            int k) {
            return vec[reverseKey(k)];
        }

        private static void reverseSet(
            int[] vec,
            int k,
            int i) {
            vec[reverseKey(k)] = i;
        }

        /**
         * The reverse counterpart takes the smaller start: the same x from diagonal k + 1, or one
         * less than diagonal k - 1's x.
         */
        private static int reverseGetNext(
            int[] vec,
            int k) {
            int left = reverseGet(vec, k + 1);
            int right = reverseGet(vec, k - 1);
            if (left < right) {
                return left;
            }
            return right - 1;
        }


        /**
         * The first corner.
         *
         * @param d the diagonal.
         * @param length length of one of the sides.
         * @return x (or y) coordinate.
         */
        private static int corner(
            int d,
            int length) {
            // Past the side length the range is reflected to 2 * length - d, keeping d's parity so
            // the loops' step of 2 stays aligned; e.g. length 4 and d 6 give 2.
            if (d <= length) {
                return d;
            } else {
                return 2 * length - d;
            }
        }

        /**
         * Callers only pack non-negative x, so adding it never disturbs y in the high 32 bits.
         */
        private static long intsToLong(
            int x,
            int y) {
            return x + ((long) y << 32);
        }

        private static int x(
            long xy) {
            return (int) xy;
        }

        private static int y(
            long xy) {
            return (int) (xy >> 32);
        }
    }

    /**
     * The array outlives each search, so used records how many slots the current search has
     * initialised, and stale values beyond it are never read.
     */
    private static final class Storage {

        private static final int INITIAL_SIZE = (int) diagonalToSize(1);

        private final int maximum;

        private int[] vector = new int[INITIAL_SIZE];

        private int used;

        Storage(int maximum) {
            this.maximum = maximum;
        }

        /**
         * Forward slots get -1 and reverse slots MAX_VALUE, so an unvisited neighbour never wins
         * in forwardGetNext or reverseGetNext.
         */
        private static void fill(
            int[] result,
            int start,
            int end) {
            for (int i = start; i < end; i += 4) {
                result[i + 0] = -1;
                result[i + 1] = -1;
                result[i + 2] = Integer.MAX_VALUE;
                result[i + 3] = Integer.MAX_VALUE;
            }
        }

        /**
         * Each round needs only four more slots than the last, so one doubling, capped at maximum,
         * is always enough.
         */
        private int[] ensureCapacity(
            int required) {
            int[] original = vector;
            if (original.length < required) {
                int[] grown = Arrays.copyOf(original, Math.min(maximum, original.length << 1));
                vector = grown;
                return grown;
            }
            return original;
        }

        /**
         * Round d reads the neighbours k ± 1 of its outermost diagonals, so diagonals up to d + 1
         * are needed; d = 1 gives 11 slots.
         */
        private static long diagonalToSize(
            int d) {
            return 3 + 4 * (d + 1);
        }

        int[] initialise(
            int n) {
            used = INITIAL_SIZE;
            int[] result = vector;
            fill(result, 3, used);
            result[0] = 0; // Forward initial value.
            result[2] = n; // Reverse initial value.
            return result;
        }

        /**
         * Exceeding maximum is logged and returns null, which makes middleSnake fail.
         */
        int[] extend(
            int d) {
            long sizeLong = diagonalToSize(d);
            if (sizeLong > maximum) {
                LOG.info("BINARY_DIFF_INSUFFICIENT_STORAGE", maximum);
                return null;
            }
            int size = (int) sizeLong;
            int[] result = ensureCapacity(size);
            fill(result, used, size);
            used = size;
            return result;
        }
    }

    /**
     * Holds back the latest match or insert run and passes it on only when the other kind arrives
     * or the script closes, so adjacent runs reach the delegate as one call. Deletes never reach
     * the delegate: a byte of a is dropped by not being covered by any match.
     */
    @NotThreadSafe
    private static final class CoallescingScript {

        private final EditScript delegate;
        private final int aOffset;
        private final int bOffset;

        private Op pendingOp = Op.NOOP;
        private int pendingStart;
        private int pendingLength;
        private boolean delegateCalled = false;

        CoallescingScript(EditScript delegate, int aOffset, int bOffset) {
            this.delegate = delegate;
            this.aOffset = aOffset;
            this.bOffset = bOffset;
        }

        boolean insert(
            int bStart,
            int length) {
            // An insert after an insert extends it even across a delete, since delete keeps a
            // pending insert.
            if (pendingOp == Op.INSERT) {
                pendingLength += length;
            } else if (length > 0) {
                if (pendingOp == Op.MATCH) {
                    delegateCalled = true;
                    if (!delegate.match(pendingStart, pendingLength)) {
                        return false;
                    }
                }
                pendingOp = Op.INSERT;
                pendingStart = bStart - bOffset;
                pendingLength = length;
            }
            return true;
        }

        boolean match(
            int aStart,
            int length) {
            if (pendingOp == Op.MATCH) {
                pendingLength += length;
            } else if (length > 0) {
                if (pendingOp == Op.INSERT) {
                    delegateCalled = true;
                    if (!delegate.insert(pendingStart, pendingLength)) {
                        return false;
                    }
                }
                pendingOp = Op.MATCH;
                pendingStart = aStart - aOffset;
                pendingLength = length;
            }
            return true;
        }

        /**
         * Flushing the match here stops a later match, which starts further on in a, from merging
         * across the dropped bytes.
         */
        boolean delete() {
            switch (pendingOp) {
                case MATCH:
                    delegateCalled = true;
                    pendingOp = Op.NOOP;
                    return delegate.match(pendingStart, pendingLength);
                case INSERT:
                    // Delete after insert merges with a subsequent insert.
                    return true;
                default:
                    // Nothing is pending, so the delete can be ignored.
                    pendingOp = Op.NOOP;
                    return true;
            }
        }

        /**
         * Any delegate failure gives REPLACE. With both inputs empty nothing is buffered, the run
         * has start 0 and length 0, and the result is NO_CHANGE.
         */
        Result close(
            int aLength,
            int bLength) {
            // If nothing has been passed to the delegate, a single pending insert means the whole of b replaces a,
            // and a single pending match of the whole of a means there is no change.
            if (!delegateCalled) {
                if (pendingOp == Op.INSERT) {
                    assert isPendingRegionComplete(bLength) : pendingLength;
                    return Result.REPLACE;
                } else if (isPendingRegionComplete(aLength)) {
                    return Result.NO_CHANGE;
                }
            }
            if (pendingOp == Op.INSERT) {
                if (!delegate.insert(pendingStart, pendingLength)) {
                    return Result.REPLACE;
                }
            } else if (pendingOp == Op.MATCH) {
                if (!delegate.match(pendingStart, pendingLength)) {
                    return Result.REPLACE;
                }
            }
            return delegate.close() ? Result.SUCCESS : Result.REPLACE;
        }

        private boolean isPendingRegionComplete(
            int length) {
            return pendingStart == 0 && pendingLength == length;
        }
    }

    private enum Op {
        INSERT,
        MATCH,
        NOOP;
    }

    enum Quality {
        HIGHEST {
            @Override
            int limit(int defaultLimit, int n, int m) {
                return defaultLimit;
            }
        },
        HIGH {
            @Override
            int limit(int defaultLimit, int n, int m) {
                // Example: limit 10000, n = 2000 and m = 5000 give 500; the floor is 64.
                return Math.max((Math.min(defaultLimit, Math.min(n, m))) >> 2, 64);
            }
        },
        MODERATE {
            @Override
            int limit(int defaultLimit, int n, int m) {
                // A quarter of HIGH, so 125 in that example and never below 16.
                return HIGH.limit(defaultLimit, n, m) >> 2;
            }
        },
        LOW {
            @Override
            int limit(int defaultLimit, int n, int m) {
                // Every middleSnake search bails once d reaches 2.
                return 1;
            }
        },
        LOWEST {
            @Override
            int limit(int defaultLimit, int n, int m) {
                // The diff for LOWEST trims the prefix and suffix instead, so this value is never
                // used as a search limit.
                return -1;
            }
        };

        abstract int limit(int defaultLimit, int n, int m);
    }

    private static Quality qualityForUtilisation(int utilisation) {
        if (utilisation < THRESHOLD_1) {
            return Quality.HIGHEST;
        } else if (utilisation < THRESHOLD_2) {
            return Quality.HIGH;
        } else if (utilisation < THRESHOLD_3) {
            return Quality.MODERATE;
        } else if (utilisation < THRESHOLD_4) {
            return Quality.LOW;
        } else {
            return Quality.LOWEST;
        }
    }
}
