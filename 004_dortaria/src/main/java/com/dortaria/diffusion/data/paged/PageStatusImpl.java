/*
 * Holds the paging state decoded from one command notification: the current page, the last page
 * and the total line count are read once from its first three headers and never change. Only the
 * dirty flag can change afterwards, through setDirty, and toString renders all four values.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.client.paging.PageStatus;
import com.dortaria.diffusion.message.CommandNotificationMessage;

/**
 * Implementation of PageStatus
 */

public final class PageStatusImpl implements PageStatus {
    private final int theCurrentPage;
    private final int theLastPage;
    private final int theTotalNumberOfLines;
    /**
     * This is the only mutable field. It starts false for every new status and changes only when
     * setDirty is called.
     */
    private boolean thisIsDirty = false;

    /** Constructor. */
    public PageStatusImpl(CommandNotificationMessage message) {
        // Headers 0, 1 and 2 must hold decimal integers; any other text makes Integer.parseInt
        // throw NumberFormatException, so no status is built.
        theCurrentPage = Integer.parseInt(message.getHeader(0));
        theLastPage = Integer.parseInt(message.getHeader(1));
        theTotalNumberOfLines = Integer.parseInt(message.getHeader(2));
    }

    @Override
    public int getCurrentPage() {
        return theCurrentPage;
    }

    @Override
    public int getLastPage() {
        return theLastPage;
    }

    @Override
    public int getTotalNumberOfLines() {
        return theTotalNumberOfLines;
    }

    /** sets whether the data for the corresponding page has become dirty */
    public void setDirty(boolean dirty) {
        this.thisIsDirty = dirty;
    }

    @Override
    public boolean isDirty() {
        return thisIsDirty;
    }

    @Override
    public String toString() {
        // The capacity of 50 is only an initial size, and the builder grows if the text is longer.
        StringBuilder buffer = new StringBuilder(50);
        buffer.append("Page ").append(theCurrentPage).append(" of ")
                .append(theLastPage).append(" (")
                .append(theTotalNumberOfLines).append(" lines in total), Dirty=")
                .append(thisIsDirty);
        return buffer.toString();
    }
}
