package com.dortaria.diffusion.api.data.paging;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.Comparator;
import java.util.List;

/**
 * A TopicData that holds data as a list of Strings.
 * <p/>
 * If the ordering of the stored lines determines the ordering imposed by the
 * implementation of {@link java.util.Comparator}, passed to the constructor.
 * <p/>
 * If resetOnSubscription option is enabled, the AddWithIndex update will also
 * include the topic data start index (i.e. topic data line offset).
 */
public interface PagedStringTopicData extends PagedTopicData {
    /**
     * The {@link Comparator} that governs how lines are ordered. If the
     * returned value is <code>null</code> then this PagedStringTopicData has a default (natural) ordering which does not
     * guarantee lines are sorted.
     *
     * @return the {@link Comparator} that governs how lines are ordered.
     */
    public Comparator<String> getComparator();

    /**
     * Add the supplied message. This is a convenience method.
     *
     * @param message
     */
    public void add(TopicMessage message) throws TimeoutException, APIException;

    /**
     * add line to the list.
     * <p/>
     * When using an ordered list this method will return the index of the line
     * added, this information is not available for unordered lists.
     * <p/>
     * If the addition would exceed the maximum number of lines -
     * 'maximum-lines' property of the selector - then the first line is removed
     * from the list.
     *
     * @param line
     * @return returns the line or index of line or -1 if no index or line
     * @throws TimeoutException if the update timed out
     * @throws APIException if there is a publisher error
     */
    public int add(String line) throws TimeoutException, APIException;

    /**
     * Add line at index in list.
     * <p/>
     * If the index is not specified then the line is added at the end of the
     * list. If the index is specified then the new line is added at that point
     * and all subsequent lines are moved up/down.
     * <p/>
     * If the addition would exceed the maximum number of lines -
     * 'maximum-lines' property of the selector - then the first line is removed
     * from the list.
     *
     * @param index
     * @param line
     * @throws TimeoutException if the update timed out
     * @throws APIException if there is a publisher error
     */
    public void add(int index, String line) throws TimeoutException, APIException;

    /**
     * Add multiple lines to the list.
     * <p/>
     * If the maximum number of lines is exceeded then only the most recent
     * lines are retained.
     * </p>
     *
     * @param lines
     * @throws TimeoutException if the update timed out
     * @throws APIException if there is a publisher error
     */
    public void add(List<String> lines) throws TimeoutException, APIException;

    /**
     * Add multiple lines to the list at the provided index. If the index is -1, the lines will be added at the end.
     * <p/>
     * If the maximum number of lines is exceeded then only the most recent
     * lines are retained. If the index is specified then the receiving list
     * must be ordered and the new line added at that position, however is in
     * order after the addition the update is reported as an add, otherwise as an update.
     * </p>
     *
     * @param lines
     * @throws TimeoutException
     * @throws APIException
     */
    public void add(int index, List<String> lines) throws TimeoutException, APIException;

    /**
     * Update a line in a list at a specified index.
     *
     * @param index the index at which the line is stored
     * @param line the line to replace
     * @return true if index and line exist
     * @throws TimeoutException if the update timed out
     * @throws APIException if there is a publisher error
     */
    public boolean update(int index, String line) throws TimeoutException, APIException;

    /**
     * Update a line in the list. Requires an ordered list or a list that has a
     * comparator.
     *
     * @param line the line to replace
     * @return true if line exists
     * @throws TimeoutException if the update timed out
     * @throws APIException if there is a publisher error
     */
    public boolean update(String line) throws TimeoutException, APIException;

    /**
     * remove the line from the list. Requires an ordered list or a list that
     * has a comparator.
     *
     * @param line the line to replace
     * @return the previous value
     * @throws TimeoutException if the update timed out
     * @throws APIException if there is a publisher error
     */
    public String remove(String line) throws TimeoutException, APIException;

    /**
     * Return the current line.
     *
     * @param index the index of the line
     * @return the line at index
     */
    public String get(int index);

    /**
     * Return the current line that matches/compares equal to the supplied key.
     *
     * @param key the line to match
     * @return the current line that matches/compares equal to the supplied key.
     */
    public String get(String key) throws APIException;

    /**
     * Return all the lines for topic along with their associated indices.
     *
     * @return all lines for topic
     */
    public List<String> getLines();

    /**
     * Return the lines that match/compare equal to supplied key along with
     * their associated indices.
     *
     * @param key the line to match
     * @return lines
     */
    public List<String> getLines(String key) throws APIException;

    /**
     * Return value lines between start and end (inclusive) along with their associated indices.
     *
     * @param startIndex
     * @param endIndex
     * @return the lines between start and end
     * @throws IndexOutOfBoundsException
     */
    public List<String> getLines(int startIndex, int endIndex);
}
