package com.dortaria.diffusion.api.data.paging;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.CommandTopicData;

import java.util.HashMap;
import java.util.Map;

/**
 * A TopicData that holds data as a list of lines.
 * <p/>
 * If the ordering of the stored lines determines the ordering imposed by the
 * implementation of {@link java.util.Comparator}, passed to the constructor.
 * <p/>
 * Each line is associated with an index value that specifies the position of the line in the list, starting with zero
 * (0).
 * <p/>
 * The maximum-lines property specified for the topic determines the maximum capacity of the list. If an add operation
 * attempts to exceed it, the first line is removed from the list.
 * <p/>
 * The duplicates property, specified for the topic, defines whether or not duplicate lines can be added to the list.
 * Permitted values are:
 * <p/>
 * <ul>
 * <li><code>N</code> - duplicates not allowed
 * <li><code>F</code> - previous duplicate line is replaced with the new line
 * <li><code>L</code> - all duplicate lines retained
 * </ul>
 * <p/>
 * For example, assume a list for a topic with a maximum-lines of three, and a duplicates value of N:
 * <p/>
 * <pre>
 * list
 * 0: a
 * 1: b
 * 2: c
 * </pre>
 * <p/>
 * If a line is added at index two, then the following updates are reported:
 * <p/>
 * <pre>
 * list
 * 0: a   -  add:2,d
 * 1: b
 * 2: d
 * 3: c
 * </pre>
 * <p/>
 * If a line is added at the end of the list, then the first line is no longer on the list. This is of course only
 * applicable if the maximum-lines is to be exceeded. The following updates are reported.
 * <p/>
 * <pre>
 * list
 * 0: a   -  add:2,d
 *            delete:0
 * 1: b
 * 2: d
 * </pre>
 */
public interface PagedTopicData extends CommandTopicData {

    /**
     * Returns <code>true</code> if the concrete implementor is a {@link PagedStringTopicData}, false otherwise.
     *
     * @return <code>true</code> for a {@link PagedStringTopicData}.
     */
    public boolean isPagedString();

    /**
     * Returns <code>true</code> if the concrete implementor is a {@link PagedRecordTopicData}, false otherwise.
     *
     * @return <code>true</code> for a {@link PagedRecordTopicData}.
     */
    public boolean isPagedRecord();

    /**
     * The number of lines.
     *
     * @return the number of lines.
     */
    public int getNumberOfLines();

    /**
     * Remove lines between startIndex and endIndex.
     * <p/>
     * If both start and end values are out of range then no lines will be removed. If one value is within the range of
     * data entries, the corresponding lines will be removed, as expected; the value that is out of range will be
     * ignored.
     *
     * @param startIndex
     * @param endIndex
     *
     * @return the number of lines removed
     */
    public int remove(int startIndex, int endIndex) throws TimeoutException;

    /**
     * Whether this topic maintains a sorted list or not.
     *
     * @return <code>true</code> if this topic maintains a sorted list, <code>false</code> otherwise
     */
    public boolean isOrdered();

    /**
     * The valid duplicate policies.
     *
     * @see PagedTopicData#setDuplicatesPolicy(Duplicates)
     */
    public enum Duplicates {

        /** duplicates not allowed */
        NOT_ALLOWED("N"),

        /** previous duplicate line is replaced with the new line */
        FIRST("F"),

        /** all duplicate lines retained */
        LAST("L");

        /**
         * The single-letter code used for the duplicates property. For example, NOT_ALLOWED is
         * "N". It is also the key that fromCode looks up.
         */
        private final String theCode;

        private Duplicates(String code) {
            theCode = code;
        }

        /**
         * The code.
         *
         * @return the code.
         */
        public String getCode() {
            // Inverse of fromCode: fromCode(d.getCode()) returns d for every constant d.
            return theCode;
        }

        /**
         * The map is filled in the static block below, not from the constructor. Enum constants
         * are created before the other static fields are initialised, so the map would still be
         * null inside the constructor.
         */
        private static final Map<String, Duplicates> theCodeToEnum = new HashMap<String, Duplicates>();
        static {
            // Codes must be unique. A repeated code would overwrite the earlier entry, and
            // fromCode would only ever return the later constant.
            for (Duplicates duplicate : Duplicates.values()) {
                // This is the only place the map is written, during class initialisation. After
                // that it is only read.
                theCodeToEnum.put(duplicate.getCode(), duplicate);
            }
        }

        /**
         * Get a duplicate given the code.
         *
         * @param code
         *
         * @return duplicate
         */
        public static Duplicates fromCode(String code) {
            // The match is exact and case-sensitive, so "n" does not find NOT_ALLOWED. An unknown
            // or null code returns null rather than throwing, so callers must check the result.
            return theCodeToEnum.get(code);
        }
    };

    /**
     * Set the policy for what to do with duplicates.
     *
     * @param duplicate the duplicates policy
     */
    public void setDuplicatesPolicy(PagedTopicData.Duplicates duplicate) throws APIException;

    /**
     * What to do with duplicates.
     *
     * @see PagedTopicData#setDuplicatesPolicy(Duplicates)
     *
     * @return whether duplicate lines are allowed or not
     */
    public PagedTopicData.Duplicates getDuplicatesPolicy();
}
