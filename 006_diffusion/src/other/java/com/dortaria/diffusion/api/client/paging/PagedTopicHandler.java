package com.dortaria.diffusion.api.client.paging;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;

/**
 * Subscription to a paged topic.
 */
public interface PagedTopicHandler {

    /**
     * Returns the ServerConnection associated with this object.
     * 
     * @return Server connection
     */
    ServerConnection getConnection();

    /**
     * Opens a session to request a paged view.
     * 
     * @param firstLine
     *            - First required line
     * @param lastLine
     *            - Last required line
     * @exception APIException
     *                if the session cannot be opened
     */
    void open(int firstLine, int lastLine) throws APIException;

    /**
     * Uses a PageOption symbolic value to determine the next page to be moved to.
     * 
     * @param movePage
     *            as per the enumeration. {@link PageOption}
     * @exception APIException
     *                if the page symbolically referenced cannot be moved to.
     */
    void page(PageOption movePage) throws APIException;

    /**
     * Moves to the specified page.
     * 
     * @param page
     *            The page to retrieve (see {@link PageStatus#getLastPage}).
     * @exception APIException
     *                if the session could not change to the given page.
     */
    void page(int page) throws APIException;

    /**
     * Closes paged topic session.
     * 
     * @exception APIException
     *                if the session cannot be closed
     */
    void close() throws APIException;
}
