package com.dortaria.diffusion.api.client.paging;

/**
 * This provides status information to describe a PagedTopicHandler.
 */
public interface PageStatus {

    /**
     * Gets the current page.
     * 
     * @return Current page
     */
    int getCurrentPage();

    /**
     * Gets the last page available.
     * 
     * @return Last page
     */
    int getLastPage();

    /**
     * Gets the total number of lines.
     * 
     * @return Total number of lines available
     */
    int getTotalNumberOfLines();

    /**
     * True if the content has gone 'dirty'.
     * 
     * @return boolean
     */
    public boolean isDirty();

}
