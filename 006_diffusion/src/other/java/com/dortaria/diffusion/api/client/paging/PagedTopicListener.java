package com.dortaria.diffusion.api.client.paging;

/**
 * Receives page events for a paged topic.
 */
public interface PagedTopicListener {   
    /**
     * A page of lines has been received.
     * 
     * @param pagedTopicHandler
     *            The topic handler for the handler receiving the notification
     * @param pageStatus a reference object representing the current status of the paged topic
     * @param pageLines the lines of the page.
     */
    public void page(PagedTopicHandler pagedTopicHandler, PageStatus pageStatus, Lines pageLines);

    /**
     * Lines have been added to the page.
     * 
     * @param pagedTopicHandler
     *            The topic handler for the handler receiving the notification
     * @param addedLines   A reference object representing the data that has just been added to the paged topic
     * @param pageStatus a reference object representing the current status of the paged topic
     */
    public void add(PagedTopicHandler pagedTopicHandler, PageStatus pageStatus, Lines addedLines);

    /**
     * Lines have been updated at the given line number.
     * 
     * @param pagedTopicHandler  The topic handler for the handler receiving the notification
     * @param updateLines The data being updated
     * @param pageStatus a reference object representing the current status of the paged topic
     * @param lineNumber The line number that is being updated
     */
    public void update(PagedTopicHandler pagedTopicHandler, PageStatus pageStatus, int lineNumber, Lines updateLines);

    /**
     * Notification that the status of the paged topic has changed.
     * 
     * @param pagedTopicHandler the topic handler for the handler receiving the notification
     * @param pageStatus The changed status of the paged topic
     */
    public void statusChanged(PagedTopicHandler pagedTopicHandler, PageStatus pageStatus);
}
