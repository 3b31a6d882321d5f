package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.client.paging.PageOption;
import com.dortaria.diffusion.api.client.paging.PagedTopicHandler;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.internal.InternalServerConnection;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

/**
 * Implementation of PagedTopicHandler.  Interacts with a paged branch to open
 * a page on a server.  This call expects a PagedTopicListener callback to be
 * supplied.
 * <p>
 * There are two sub-types of paged data - records and strings.
 */

public final class PagedTopicHandlerImpl implements PagedTopicHandler, TopicListener {

    static final String OPEN_COMMAND = "O";
    static final String CLOSE_COMMAND = "C";

    private final InternalServerConnection theConnection;
    private final PagedTopicListener theListener;
    private final String theTopicName;

    private PagedTopicHelper theHelper;
    // Incoming notifications are ignored until the page has been opened.
    private boolean thisIsClosed = true;

    /** Constructor. */
    public PagedTopicHandlerImpl(InternalServerConnection connection, TopicMessage loadMessage, PagedTopicListener listener) throws APIException {
        theConnection = connection;
        theListener = listener;
        // Check the validity of the supplied parameters
        if (loadMessage == null) {
            throw new APIException("Load message must be specified");
        }
        if (!loadMessage.isPagedLoad()) {
            throw new APIException("The supplied message is not a paged load");
        }
        if (listener == null) {
            throw new APIException("Listener not supplied");
        }
        theTopicName = loadMessage.getTopicName();
        // Check the topic data type and create the matching helper for paged
        // string or paged record data; any other type is rejected.
        CommandLoadMessage pagedLoad = (CommandLoadMessage) loadMessage;
        // The cast on the line above relies on every paged load being a CommandLoadMessage.
        String type = pagedLoad.getCommandType();
        if (TopicDataType.PAGED_STRING.getTypeCode().equals(type)) {
            theHelper = new PagedTopicHelperString(this, theListener);
        } else if (TopicDataType.PAGED_RECORD.getTypeCode().equals(type)) {
            theHelper = new PagedTopicHelperRecord(this, theListener);
        } else {
            throw new APIException("Unknown Paged Topic Data Type " + type);
        }
        // Registration comes last, so a load with an unsupported data type leaves nothing
        // registered.
        theConnection.addPriorityTopicListener(theTopicName, this);
    }

    /**
     * Obtains the ServerConnection associated with the paged topic.
     * @return the connection handle
     */
    @Override
    public ServerConnection getConnection() {
        return theConnection.getConnectionHandle();
    }

    /** {@inheritDoc} */
    @Override
    public void open(int linesPerPage, int openPage) throws APIException {
        if (linesPerPage < 1) {
            throw new APIException("Invalid lines per page value " + linesPerPage);
        }
        // The flag is cleared before the send so that notifications replying to the open are not
        // dropped. If the send fails, the handler still counts as open.
        thisIsClosed = false;
        CommandMessage m = createCommandMessage(OPEN_COMMAND);
        // The headers are lines per page, then the page to open. openPage is not range-checked
        // here.
        m.setHeaders(Integer.toString(linesPerPage), Integer.toString(openPage));
        theConnection.send(m);
    }

    /** {@inheritDoc} */
    @Override
    public void page(PageOption page) throws APIException {
        if (page == null) {
            throw new APIException("Page Option not specified");
        }
        theConnection.send(createCommandMessage(page.getCode()));
    }

    /** {@inheritDoc} */
    @Override
    public void page(int number) throws APIException {
        // The page number itself is sent as the command text, in the same slot used by option
        // codes and by "O" and "C".
        theConnection.send(createCommandMessage(Integer.toString(number)));
    }

    @Override
    public void close() throws APIException {
        // The flag is set before the send, so later notifications are ignored even if the close
        // message fails to go out.
        thisIsClosed = true;
        theConnection.send(createCommandMessage(CLOSE_COMMAND));
    }

    private CommandMessage createCommandMessage(String commandToSend) {
        // The size of 20 is fixed whatever the command length.
        return new CommandMessage(20, theTopicName, -1, theConnection.getTopicAliasMap(), commandToSend);
    }

    /** {@inheritDoc} */
    @Override
    public boolean handleTopicMessage(MessageSource messageSource, TopicMessage message) throws APIException {
        // While closed, messages are discarded but still reported as handled.
        if (thisIsClosed) {
            return true;
        }
        if (message instanceof CommandNotificationMessage) {
            theHelper.notify((CommandNotificationMessage) message);
        }
        return true;
    }
}
