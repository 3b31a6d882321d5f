package com.dortaria.diffusion.client.content.update;

import java.util.Collection;

/**
 * Factory methods to add or remove a collection of strings.
 */
@Deprecated
public interface PagedStringUnorderedUpdateFactory extends PagedUnorderedUpdateFactory {

    /**
     * Creates the update to add the given <code>strings</code>.
     * <p>
     * The added <code>strings</code> use indices higher than any existing
     * elements - for example, if there are existing elements with
     * indices <code>0</code>, <code>1</code>, ..., <code>5</code> and
     * <code>strings</code> contains 2 elements then new elements will have
     * indices <code>6</code> and <code>7</code>.
     *
     * @param strings the array of strings to add
     * @return a new update that adds all the specified strings
     * @throws IllegalArgumentException when parameter <code>strings</code> is
     *         <code>null</code> or any of the <code>strings</code> is
     *         <code>null</code>
     */
    Update add(String... strings) throws IllegalArgumentException;

    /**
     * Creates the update to add the given <code>strings</code>.
     * <p>
     * The added <code>strings</code> use indices higher than any existing
     * elements - for example, if there are existing elements with
     * indices <code>0</code>, <code>1</code>, ..., <code>5</code> and
     * <code>strings</code> contains 2 elements then new elements will have
     * indices <code>6</code> and <code>7</code>.
     *
     * @param strings the collection of strings to add
     * @return a new update that adds all the specified strings
     * @throws IllegalArgumentException when parameter <code>strings</code> is
     *         <code>null</code> or any of the <code>strings</code> is
     *         <code>null</code>
     */
    Update add(Collection<String> strings) throws IllegalArgumentException;

    /**
     * Creates the update to insert the given <code>strings</code>.
     * <p>
     * The <code>strings</code> must be inserted at <code>index</code>.
     * The existing elements from <code>index</code> to the end must be
     * "shifted" by length of <code>strings</code>.
     *
     * @param index starting index
     * @param strings the array of strings to insert
     * @return a new update that inserts all the specified <code>strings</code>
     * @throws IllegalArgumentException when parameter <code>strings</code> is
     *         <code>null</code> or any of the <code>strings</code> is
     *         <code>null</code>
     */
    Update insert(int index, String... strings) throws IllegalArgumentException;

    /**
     * Creates the update to insert the given collection of
     * <code>strings</code>.
     * <p>
     * The <code>strings</code> must be inserted at <code>index</code>.
     * The existing elements from <code>index</code> to the end must be
     * "shifted" by length of <code>strings</code>.
     *
     * @param index starting index
     * @param strings the collection of strings to insert
     * @return a new update that inserts all the specified <code>strings</code>
     * @throws IllegalArgumentException when parameter <code>strings</code> is
     *         <code>null</code> or any of the <code>strings</code> is
     *         <code>null</code>
     */
    Update insert(int index, Collection<String> strings) throws IllegalArgumentException;

    /**
     * Creates the update to update string at the position specified by
     * <code>index</code> with the given <code>string</code>.
     *
     * @param index index of string to update
     * @param string a new value of string
     * @return a new update to update the string
     * @throws IllegalArgumentException when parameter <code>string</code> is
     *         <code>null</code>
     * @throws IndexOutOfBoundsException when index is out of range
     */
    Update update(int index, String string) throws IndexOutOfBoundsException, IllegalArgumentException;
}
