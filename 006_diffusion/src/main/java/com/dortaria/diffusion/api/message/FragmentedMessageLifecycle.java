package com.dortaria.diffusion.api.message;

/**
 * {@linkplain #getSendingDelay()        S} Time in milliseconds that must expire before the next fragment of the message
 *                                    can be sent.<br>
 * {@linkplain #getMaximumAge()          M} If the message is not completely sent before this period expires then it is
 *                                    discarded.<br>
 * {@linkplain #getPriorityBumpTime()    P} Time in milliseconds that that must expire before the priority of the message
 *                                    is bumped up a notch.
 */
public final class FragmentedMessageLifecycle {
    /**
     * S is an int while M and P are long; the field letters match the S=, M= and P= keys that
     * parse reads and stringValue writes.
     */
    private int theSendingDelay;
    private long theMaximumAge;
    private long thePriorityBumpTime;

    /**
     * Creates a new FragmentedMessageLifecycle object with the specified <tt>sendingDelay</tt>, <tt>maximumAge</tt>
     * and <tt>priorityBumpTime</tt>.
     *
     * @param sendingDelay - S - time in milliseconds that must expire before the next fragment of the message can be
     *                           sent. Must be >= 0.
     */
    public FragmentedMessageLifecycle(int sendingDelay) {
        // M and P default to Long.MAX_VALUE, the same values parse uses when those elements are
        // absent.
        this(sendingDelay, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /**
     * Creates a new FragmentedMessageLifecycle object with the specified <tt>sendingDelay</tt>, <tt>maximumAge</tt>
     * and <tt>priorityBumpTime</tt>.
     *
     * @param sendingDelay - S - time in milliseconds that must expire before the next fragment of the message can be
     *                           sent. Must be >= 0.
     * @param maximumAge   - M - if the message is not completely sent before this period expires then it is discarded.
     *                           Must be >= 0.
     */
    public FragmentedMessageLifecycle(int sendingDelay, long maximumAge) {
        this(sendingDelay, maximumAge, Long.MAX_VALUE);
    }

    /**
     * Creates a new FragmentedMessageLifecycle object with the specified <tt>sendingDelay</tt>, <tt>maximumAge</tt>
     * and <tt>priorityBumpTime</tt>.
     *
     * @param sendingDelay - S - time in milliseconds that must expire before the next fragment of the message can be
     *                           sent. Must be >= 0.
     * @param maximumAge   - M - if the message is not completely sent before this period expires then it is discarded.
     *                           Must be >= 0.
     * @param priorityBumpTime
     *                     - P - time in milliseconds that that must expire before the priority of the message is bumped
     *                           up a notch. Must be >= 0.
     */
    public FragmentedMessageLifecycle(int sendingDelay, long maximumAge, long priorityBumpTime) {
        // Values are stored as given; the >= 0 ranges in the parameter docs are left to callers,
        // and the setters below do the same.
        theSendingDelay = sendingDelay;
        theMaximumAge = maximumAge;
        thePriorityBumpTime = priorityBumpTime;
    }

    /**
     * S - Time in milliseconds that must expire before the next fragment of the message can be sent.
     *
     * @return int
     */
    public int getSendingDelay() {
        return theSendingDelay;
    }

    /**
     * S - Time in milliseconds that must expire before the next fragment of the message can be sent.
     *
     * @param sendingDelay - S -
     */
    public void setSendingDelay(int sendingDelay) {
        theSendingDelay = sendingDelay;
    }

    /**
     * P - Time in milliseconds that that must expire before the priority of the message is bumped up a notch.
     *
     * @return long
     */
    public long getPriorityBumpTime() {
        return thePriorityBumpTime;
    }

    /**
     * P - Time in milliseconds that that must expire before the priority of the message is bumped up a notch.
     *
     * @param priorityBumpTime - P -
     */
    public void setPriorityBumpTime(long priorityBumpTime) {
        thePriorityBumpTime = priorityBumpTime;
    }

    /**
     * M - If the message is not completely sent before this period expires then it is discarded.
     *
     * @return long
     */
    public long getMaximumAge() {
        return theMaximumAge;
    }

    /**
     * M - If the message is not completely sent before this period expires then it is discarded.
     *
     * @param maximumAge - M -
     */
    public void setMaximumAge(long maximumAge) {
        theMaximumAge = maximumAge;
    }

    /**
     * Attempts to parse the specified <tt>text</tt> and create a FragmentedMessageLifecycle object. An element of
     * the string that can not be parsed is ignored and defaults are used to ensure that a valid object is created.
     *
     * @param text - the text to be parsed
     * @return FragmentedMessageLifecycle
     */
    public static FragmentedMessageLifecycle parse(String text) {
        // Defaults for elements that are absent or fail to parse. S defaults to 1000 here, while
        // every constructor needs it passed explicitly.
        int s = 1000;
        long m = Long.MAX_VALUE;
        long p = Long.MAX_VALUE;

        // Elements are split on commas and matched by case-sensitive prefix with no trimming, so "
        // M=5" or "m=5" is ignored. Later duplicates win. A null text throws NullPointerException;
        // an empty text keeps every default.
        for (String element : text.split(",")) {
            try {
                if (element.startsWith("S=")) {
                    // The prefix check puts '=' at index 1. A non-numeric or out-of-range value
                    // throws NumberFormatException and the earlier value stays, e.g. "S=x,M=60000"
                    // gives S=1000, M=60000.
                    s = Integer.parseInt(element.substring(element.indexOf('=') + 1));
                }
                else if (element.startsWith("M=")) {
                    m = Long.parseLong(element.substring(element.indexOf('=') + 1));
                }
                else if (element.startsWith("P=")) {
                    p = Long.parseLong(element.substring(element.indexOf('=') + 1));
                }
            }
            catch (NumberFormatException ex) {
                // Unparseable elements keep their defaults
            }
        }

        FragmentedMessageLifecycle fml = new FragmentedMessageLifecycle(s, m, p);

        return fml;
    }

    /**
     * Returns a String representation of this FragmentedMessageLifecycle object in the format
     * <br><tt>S</tt>=<i>SendingDelay</i>,<i>M</i>=<i>MaximumAge</i>,<i>P</i>=<i>PriorityBumpTime</i>
     *
     * @return String
     */
    public String stringValue() {
        StringBuilder sb = new StringBuilder();

        // Same S=,M=,P= form that parse reads, so parse(stringValue()) recreates equal values.
        sb.append("S=").append(theSendingDelay).append(",M=").append(theMaximumAge)
            .append(",P=").append(thePriorityBumpTime);

        return sb.toString();
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
