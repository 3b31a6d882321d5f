/*
 * Holds the ordered lines of a paged topic and one page view per client, keyed by client ID, and
 * keeps every view in step as the lines change. A client opens a view with an "O" command whose
 * headers give lines per page and start page, and closes it with "C". Any other command goes to
 * that client's open view. Each mutator takes the topic lock only if the current thread does not
 * already hold it, changes the list, then tells each open view either to append the new lines or
 * to repaginate from the first changed index. When a client unsubscribes, its view is dropped.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.data.CommandTopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of paged topic data.
 */
public abstract class PagedTopicDataImpl extends CommandTopicDataImpl
    implements PagedTopicData {

    private static final Logger LOG = LoggerFactory.getLogger(PagedTopicDataImpl.class);

    /**
     * List of the lines.
     */
    private List<PagedLine> theLines;

    /**
     * Map of clients.
     */
    private Map<String, PagedClient> theClients;

    /**
     * The duplicate policy to use for this topic.
     */
    private Duplicates theDuplicatesPolicy;

    /**
     * Constructor.
     */
    public PagedTopicDataImpl() {
        theLines = new ArrayList<PagedLine>();
        theClients = new HashMap<String, PagedClient>();
        // NOT_ALLOWED is the starting policy, and updateTopicDefinition writes no property while
        // it stays in place.
        theDuplicatesPolicy = Duplicates.NOT_ALLOWED;
    }

    @Override
    public final boolean isPaged() {
        return true;
    }

    @Override
    public boolean isPagedRecord() {
        return false;
    }

    @Override
    public boolean isPagedString() {
        return false;
    }

    @Override
    public final int getNumberOfLines() {
        return theLines.size();
    }

    @Override
    protected final String getLoadCategory() {
        return "1";
    }

    @Override
    public final void messageFromClient(CommandMessage message, TopicClient client) {
        try {
            // If the lock times out, the command is dropped with a warning.
            lock();
        }
        catch (TimeoutException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_PAGED_LOCK_TIMED_OUT"), client, this);
            }
            // Returning here, before the try, keeps the finally block from calling unlock when the
            // lock was never taken.
            return;
        }

        try {
            String command = message.getCommand();

            // "O" opens the client, "C" closes it, anything else goes to the opened client.
            if ("O".equalsIgnoreCase(command)) {
                openClient(message, client);
            }
            else if ("C".equalsIgnoreCase(command)) {
                closeClient(client);
            }
            else {
                // A null result means this client never sent "O", or has since sent "C" or
                // unsubscribed.
                PagedClient pagedClient = theClients.get(client.getClientID());

                if (pagedClient == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                            "Paged Topic Data '{}' has received a message ['{}'] from a client '{}' that does not have the data opened",
                            this, message, client);
                    }
                }
                else {
                    pagedClient.messageFromClient(message);
                }
            }
        }
        catch (Exception ex) {
            // Any failure from opening a view, closing one or a view's own handling is logged and
            // swallowed, so the caller sees no exception and the finally block still releases the
            // lock.
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("DATA_PAGED_UNABLE_TO_PROCESS_COMMAND_FROM_CLIENT"),
                    this,
                    message,
                    client);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", ex);
                }
            }
        }
        finally {
            unlock();
        }
    }

    /**
     * Open a client.
     *
     * @param message the message from the client.
     * @param client the client itself.
     * @throws APIException if the first page cannot be sent.
     */
    private void openClient(CommandMessage message, TopicClient client) throws APIException {
        // Header 0 gives lines per page. If it is missing or not numeric, the value stays 1; for
        // example, the header "x" yields 1 line per page.
        int linesPerPage = 1;
        String linesPerPageHeader = message.getHeader(0);

        if (linesPerPageHeader != null) {
            try {
                linesPerPage = Integer.parseInt(linesPerPageHeader);
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Non numeric lines per page header '{}' from client '{}'", linesPerPageHeader, client);
                }
            }
        }

        // Header 1 gives the start page. If it is missing or not numeric, -1 is passed to sendPage
        // unchanged.
        int startPage = -1;
        String startPageHeader = message.getHeader(1);

        if (startPageHeader != null) {
            try {
                startPage = Integer.parseInt(startPageHeader);
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Non numeric start page '{}' from client '{}'", startPageHeader, client);
                }
            }
        }

        lock();
        try {
            PagedClient pagedClient = new PagedClient(client, this, linesPerPage);
            // put replaces any existing view for the same client ID, so a second "O" starts over
            // with the new settings.
            theClients.put(client.getClientID(), pagedClient);

            pagedClient.sendPage(startPage);
        }
        finally {
            unlock();
        }
    }

    /**
     * Close a client.
     *
     * @param client the client to close.
     */
    private void closeClient(TopicClient client) {
        // Used both for the "C" command and for unsubscription; an ID with no open view is simply
        // ignored.
        theClients.remove(client.getClientID());
    }

    /**
     * Returns the inclusive range start..end clamped to the list. With 10 lines: (-3, 20) gives
     * 0..9, (4, 2) gives only index 4, and (12, 15) gives an empty list. The result is also empty
     * when there are no lines.
     */
    final List<PagedLine> getPagedLines(int start, int end) {
        List<PagedLine> lines = new ArrayList<PagedLine>();
        int numberOfLines = theLines.size();

        // Validate
        int startPos = start;

        if (startPos < 0) {
            startPos = 0;
        }

        if ((numberOfLines > 0) && (startPos < numberOfLines)) {
            int endPos = end;

            if ((endPos >= numberOfLines) || (endPos < 0)) {
                endPos = numberOfLines - 1;
            }

            if (endPos < startPos) {
                endPos = startPos;
            }

            for (int i = startPos; i <= endPos; i++) {
                lines.add(theLines.get(i));
            }
        }

        return lines;
    }

    final List<PagedLine> getPagedLines() {
        // The lines are copied into a new list, so later changes to the topic do not show up in
        // the result.
        return new ArrayList<PagedLine>(theLines);
    }

    final List<PagedLine> getPagedLineList() {
        // Hands out the live list itself, so callers see, and can cause, changes to the topic's
        // lines.
        return theLines;
    }

    public final PagedLine getPagedLine(int index) {
        // No lock is taken here. An out-of-range index makes List.get throw
        // IndexOutOfBoundsException.
        return theLines.get(index);
    }

    public final int addLine(PagedLine line) throws TimeoutException, APIException {
        return addLines(Collections.singletonList(line));
    }

    public final int addLines(List<PagedLine> lines) throws TimeoutException, APIException {
        boolean locked = false;

        // The method unlocks only if it locked here, so it can also be called from code that
        // already holds the topic lock.
        if (!isLockedByCurrentThread()) {
            lock();
            locked = true;
        }

        // The size before the append is the index of the first new line, and that index is
        // returned. For example, 5 lines plus 3 returns 5 and leaves 8 lines.
        int fromIndex = theLines.size();

        try {
            theLines.addAll(lines);

            int newSize = theLines.size();

            for (PagedClient client : theClients.values()) {
                // A view that can append receives just the new lines. Any other view is
                // repaginated from the first new index up to the new size.
                if (client.canAdd()) {
                    client.add(lines);
                }
                else {
                    client.repaginate(fromIndex, newSize);
                }
            }
        }
        finally {
            if (locked) {
                unlock();
            }
        }

        return fromIndex;
    }

    public final void addLine(int index, PagedLine line) throws APIException {
        boolean locked = false;

        if (!isLockedByCurrentThread()) {
            lock();
            locked = true;
        }

        try {
            // See if the index is greater than the number of lines
            if (index >= theLines.size()) {
                addLine(line);
                return;
            }

            // Now we are sure that this is an insert
            int fromIndex = index;

            // A negative index is clamped to 0, so the line is inserted at the front.
            if (fromIndex < 0) {
                fromIndex = 0;
            }

            theLines.add(fromIndex, line);

            int newSize = theLines.size();

            for (PagedClient client : theClients.values()) {
                // Every view is repaginated after an insert, because all later lines move down by
                // one position.
                client.repaginate(fromIndex, newSize);
            }
        }
        finally {
            if (locked) {
                unlock();
            }
        }
    }

    public final void addLines(int index, List<PagedLine> lines) throws TimeoutException, APIException {
        boolean locked = false;

        if (!isLockedByCurrentThread()) {
            lock();
            locked = true;
        }

        try {
            // See if the index is greater than the number of lines
            if (index >= theLines.size()) {
                addLines(lines);
                return;
            }

            // Now we are sure that this is an insert
            int fromIndex = index;

            if (fromIndex < 0) {
                fromIndex = 0;
            }

            theLines.addAll(fromIndex, lines);

            int newSize = theLines.size();

            for (PagedClient client : theClients.values()) {
                client.repaginate(fromIndex, newSize);
            }
        }
        finally {
            if (locked) {
                unlock();
            }
        }
    }

    @Override
    public final int remove(int from, int number) throws TimeoutException {
        boolean locked = false;

        if (!isLockedByCurrentThread()) {
            lock();
            locked = true;
        }

        try {
            int numberOfLines = theLines.size();

            int fromIndex = from;

            if (fromIndex < 0) {
                fromIndex = 0;
            }

            // If from is past the end or number is zero, nothing is removed, 0 is returned and no
            // view is notified.
            if ((fromIndex >= numberOfLines) || (number == 0)) {
                return 0;
            }

            int numberToRemove = number;

            // A negative count, or one that runs past the end, removes everything to the end. For
            // example, 10 lines with from 7 and number 5 removes 3 and returns 3.
            if ((numberToRemove < 0) || ((fromIndex + numberToRemove) > numberOfLines)) {
                numberToRemove = numberOfLines - fromIndex;
            }

            for (int i = 0; i < numberToRemove; i++) {
                // The same index is removed each time, because every removal shifts the following
                // lines down into that position.
                theLines.remove(fromIndex);
            }

            int newSize = theLines.size();

            for (PagedClient client : theClients.values()) {
                client.repaginate(fromIndex, newSize);
            }

            return numberToRemove;
        }
        finally {
            if (locked) {
                unlock();
            }
        }
    }

    public final boolean update(int index, PagedLine line) throws APIException {
        boolean locked = false;

        if (!isLockedByCurrentThread()) {
            lock();
            locked = true;
        }

        try {
            // Unlike the insert methods, update never appends; an index outside 0..size-1 throws
            // APIException.
            if ((index < 0) || (index >= theLines.size())) {
                throw new APIException("Index out of bounds");
            }

            theLines.set(index, line);

            for (PagedClient client : theClients.values()) {
                // The line count does not change, so each view gets only the replaced line and no
                // view is repaginated.
                client.update(index, line);
            }

            return true;
        }
        finally {
            if (locked) {
                unlock();
            }
        }
    }

    @Override
    public final void clientUnsubscribed(TopicClient client) {
        closeClient(client);
    }

    @Override
    public final void setDuplicatesPolicy(Duplicates policy) throws APIException {
        // A null policy is ignored, and the current policy is kept.
        if (policy != null) {
            theDuplicatesPolicy = policy;
        }
    }

    @Override
    public Duplicates getDuplicatesPolicy() {
        return theDuplicatesPolicy;
    }

    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition) {
        super.updateTopicDefinition(topicDefinition);

        // Set the duplicates policy
        if (theDuplicatesPolicy != Duplicates.NOT_ALLOWED) {
            topicDefinition.setProperty(TopicProperty.PAGED_DUPLICATES_POLICY, theDuplicatesPolicy.getCode());
        }
    }
}
