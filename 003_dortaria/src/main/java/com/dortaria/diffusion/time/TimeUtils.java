package com.dortaria.diffusion.time;

/**
 * Time utilities.
 *
 */
public final class TimeUtils {

    private TimeUtils() { }

    /**
     * 1,000,000
     */
    private static final long MIILIS_TO_NANOS = 1000000L;
    /**
     * 1,000,000 / 2
     */
    private static final long MIILIS_TO_NANOS_ROUND_POINT = MIILIS_TO_NANOS / 2;

    /**
     * Convert from nanos to millis.
     * 100K nanos = 0.1millis
     *
     * @param nanoTime to convert
     * @return the millisecond representation of the given nanos.
     */
    public static long fromNanoToMillis(long nanoTime) {
       // Integer division truncates towards zero, so ms is rounded afterwards: 1,500,000 gives 2,
       // 1,499,999 gives 1, -1,500,000 gives -1, -1,500,001 gives -2.
       final long ms = nanoTime / MIILIS_TO_NANOS;
       // Round to the nearest millisecond; exact halves are rounded
       // towards positive infinity.
       final long remainderNanos = nanoTime % MIILIS_TO_NANOS;
       if (nanoTime > 0) {
           if (remainderNanos < MIILIS_TO_NANOS_ROUND_POINT) {
               return ms;
           } else {
               return ms + 1L;
           }
       } else {
           // The extra 1 keeps a negative exact half at ms, which rounds it towards positive
           // infinity.
           if (-remainderNanos < MIILIS_TO_NANOS_ROUND_POINT + 1L) {
               return ms;
           } else {
               return ms - 1L;
           }
       }

   }

}
