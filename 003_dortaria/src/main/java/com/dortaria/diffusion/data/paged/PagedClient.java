package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.paging.PageOption;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for managing a Paged Topic output to a client.
 * 
 */
public final class PagedClient {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PagedClient.class);

    /**
     * The client to send the data to.
     */
    private TopicClient theClient;

    /**
     * The paged data.
     */
    private PagedTopicDataImpl theData;

    /**
     * Lines per page.
     */
    private int theLinesPerPage = 1;

    /**
     * Current page
     */
    private int theCurrentPage = 0;

    /**
     * Last page.
     */
    private int theLastPage;

    /**
     * Start index of the page into the master record.
     */
    private int theStartIndex;

    /**
     * End index of the page into the master record.
     */
    private int theEndIndex;

    /**
     * Indicates the page is dirty and thus sending updates is pointless.
     */
    private boolean thisIsDirty = false;

    /**
     * Indicates if the client can add to this subscription or not.
     */
    private boolean thisCanAdd = false;

    /**
     * Constructor.
     * 
     * @param client - the client
     * @param data - the data
     * @param linesPerPage - lines per page
     */
    public PagedClient(final TopicClient client, final PagedTopicDataImpl data, final int linesPerPage) {

        theData = data;
        theClient = client;
        // linesPerPage is the divisor in pageNumber, so it must be positive; zero makes every page
        // calculation throw.
        theLinesPerPage = linesPerPage;
    }

    /*
     * Control Message Processing.
     */

    /**
     * Process a command message from the client.
     * 
     * @param message - the command message
     * @throws APIException
     */
    void messageFromClient(final CommandMessage message) throws APIException {

        String command = message.getCommand();

        // Commands match case-insensitively. NEXT past the end is clamped back to the last page by
        // sendPage.
        if (PageOption.REFRESH.getCode().equalsIgnoreCase(command)) {
            sendPage(theCurrentPage);
        }
        else if (PageOption.NEXT.getCode().equalsIgnoreCase(command)) {
            sendPage(theCurrentPage + 1);
        }
        else if (PageOption.PRIOR.getCode().equalsIgnoreCase(command)) {
            // PRIOR never goes below page 1.
            int page = theCurrentPage - 1;
            if (page < 1) {
                page = 1;
            }
            sendPage(page);
        }
        else if (PageOption.FIRST.getCode().equalsIgnoreCase(command)) {
            sendPage(1);
        }
        else if (PageOption.LAST.getCode().equalsIgnoreCase(command)) {
            // A negative page number is resolved against the last page once sendPage has recalculated it
            sendPage(-1);
        }
        else {
            // Specific value is expected - but default to current on incorrect
            int pageNumber;
            try {
                // A numeric command may be negative to count back from the end: -1 is the last
                // page, -2 the one before. Anything unparsable resends the current page.
                pageNumber = Integer.parseInt(command);
            }
            catch (Exception ex) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Invalid command '{}' on Paged Topic Data from Client '{}'", command, theClient);
                }
                pageNumber = theCurrentPage;
            }
            sendPage(pageNumber);
        }
    }

    /*
     * Page Management.
     */

    /**
     * Send the specified page back to the client.
     * 
     * @param pageNumber - the page number to send
     * @throws APIException
     */
    void sendPage(final int pageNumber) throws APIException {

        int numberOfLines = theData.getNumberOfLines();

        // The last page is recalculated from the live line count on every send. With 25 lines and
        // 10 per page, pageNumber(24) = 3. With no lines it is 0.
        theLastPage = pageNumber(numberOfLines - 1);

        theCurrentPage = pageNumber;
        if (theCurrentPage < 0) {
            // With a last page of 3, -1 gives 3 and -2 gives 2. Too large a negative goes to 0 or
            // below and is caught next.
            theCurrentPage = theLastPage + 1 + theCurrentPage;
        }
        else if (theCurrentPage > theLastPage) {
            theCurrentPage = theLastPage;
        }
        // This covers empty data (last page 0) and over-large negative requests, so the current
        // page is always at least 1.
        if (theCurrentPage <= 0) {
            theCurrentPage = 1;
        }

        // Page 3 at 10 per page starts at index 20 and asks for indexes up to 29.
        theStartIndex = (theCurrentPage - 1) * theLinesPerPage;
        int requestedEndIndex = theStartIndex + theLinesPerPage - 1;

        List<PagedLine> lines = theData.getPagedLines(theStartIndex, requestedEndIndex);
        int linesSelected = lines.size();

        // The end index comes from the lines actually returned. Five lines from 20 give 24; none
        // give start - 1.
        theEndIndex = theStartIndex + linesSelected - 1;
        // Only a short page accepts appended lines.
        thisCanAdd = linesSelected < theLinesPerPage;

        TopicMessage message = createNotificationMessage(PagedConstants.PAGE);
        for (PagedLine line : lines) {
            line.writeToMessage(message);
        }

        theClient.send(message);

        // Dirty is cleared only after the send succeeds; if send throws, the page stays dirty.
        thisIsDirty = false;
    }

    /**
     * Synchronize the paging values.
     * 
     * @param fromIndex - index of the first changed line
     * @param totalLines - total lines in control
     */
    void repaginate(final int fromIndex, final int totalLines) {

        boolean notify = false;

        int lastPageNumber = pageNumber(totalLines - 1);
        // Clients are told whenever the page count changes, even if their page is untouched.
        if (lastPageNumber != theLastPage) {
            theLastPage = lastPageNumber;
            notify = true;
        }
        // A change at or before the last shown line dirties the page once. Later changes do not
        // notify again unless the page count changes.
        if (!thisIsDirty && fromIndex <= theEndIndex) {
            notify = true;
            setDirty(); // Ensure we don't send any more updates
        }

        if (notify) {
            try {
                // Always send via notification message
                TopicMessage message = createNotificationMessage(PagedConstants.STATUS, Boolean.toString(thisIsDirty));
                theClient.send(message);
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_PAGED_UNABLE_TO_SEND_STATUS_MESSAGE"), theClient, ex);
                }
            }
        }
    }

    /**
     * Indicates if it is possible to add to this client.
     * 
     * @return true if can add
     */
    boolean canAdd() {
        return thisCanAdd;
    }

    /**
     * Add the line(s) to the bottom of the page and propagate as necessary.
     * <P>
     * This method should only be called if canAdd is true.
     * 
     * @param lines
     */
    void add(final List<PagedLine> lines) {

        int numberOfLines = theData.getNumberOfLines();
        theLastPage = pageNumber(numberOfLines - 1);
        int linesToAdd = lines.size();

        try {

            TopicMessage message = createNotificationMessage(PagedConstants.ADD);

            // With 10 per page and indexes 20 to 24 shown, 5 lines are free.
            int linesFree = theLinesPerPage - (theEndIndex - theStartIndex + 1);
            // Exactly filling the page also closes it to further adds. Surplus lines are not sent.
            if (linesToAdd >= linesFree) {
                thisCanAdd = false;
                linesToAdd = linesFree;
            }
            for (int i = 0; i < linesToAdd; i++) {
                lines.get(i).writeToMessage(message);
            }
            theEndIndex += linesToAdd;

            theClient.send(message);
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Unable to send Paged Topic Data add message", ex);
            }
        }
    }

    /**
     * Update the line and propagate a message if appropriate.
     * 
     * @param index - line index within the master record
     * @param line - the line as passed to the master record set method
     * @return true if an update notification was sent
     */
    boolean update(final int index, final PagedLine line) {

        // Returns false when the page is dirty, the index is off the page, or the send fails.
        if (!thisIsDirty &&
            isOnCurrentPage(index)) {

            // Index 23 on a page starting at 20 is sent as 3.
            int relativeIndex = index - theStartIndex;

            try {

                TopicMessage message = createNotificationMessage(PagedConstants.UPDATE, Integer.toString(relativeIndex));
                line.writeToMessage(message);
                theClient.send(message);

                return true;
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DATA_PAGED_UNABLE_TO_SEND_UPDATE_MESSAGE"), theClient, ex);
                }
            }
        }

        return false;
    }

    /**
     * Indicates if the line index is on the current page or not.
     * 
     * @param lineIndex - index of the line
     * @return true if on current page
     */
    private boolean
        isOnCurrentPage(final int lineIndex) {

        return pageNumber(lineIndex) == theCurrentPage;
    }

    /**
     * Convert a line index to a page number.
     * 
     * @param lineIndex - index of the line
     * @return page number
     */
    private int pageNumber(final int lineIndex) {
        // Page numbers are 1-based. At 10 per page, indexes 0 to 9 give 1, 10 gives 2, and -1
        // gives 0.
        return (lineIndex + theLinesPerPage) / theLinesPerPage;
    }

    /**
     * Set the current page as being dirty.
     */
    private void setDirty() {
        thisIsDirty = true;
        // A dirty page also stops appends until the next full page is sent.
        thisCanAdd = false;
    }

    /**
     * Create a notification message.
     */
    private TopicMessage createNotificationMessage(final String type, final String... headers) throws APIException {

        TopicMessage message = theData.createCommandNotificationMessage(type);

        // Headers for all messages
        List<String> headerList = new ArrayList<String>();
        // Every notification starts with current page, last page and total line count, then any
        // type-specific headers. The count is read at creation time.
        headerList.add(Integer.toString(theCurrentPage));
        headerList.add(Integer.toString(theLastPage));
        headerList.add(Integer.toString(theData.getNumberOfLines()));

        for (String header : headers) {
            headerList.add(header);
        }

        message.setHeaders(headerList);

        return message;
    }
}
