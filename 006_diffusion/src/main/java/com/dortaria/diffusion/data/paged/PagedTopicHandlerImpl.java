/*
 * Drives one paged topic from the client side. The constructor checks a paged load message, picks
 * a string or record helper from its command type and registers itself as a priority listener for
 * the topic. open, page and close send command messages to the topic, and handleTopicMessage
 * passes incoming delta notifications to the helper, which decodes them and calls the user's
 * listener. A closed flag shared by these methods gates delivery: notifications are dropped until
 * open is called and again after close.
 */
package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.client.paging.PageOption;
import com.dortaria.diffusion.api.client.paging.PagedTopicHandler;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;

public final class PagedTopicHandlerImpl implements PagedTopicHandler, TopicListener {

    static final String OPEN_COMMAND = "O";

    static final String CLOSE_COMMAND = "C";

    private final ServerConnectionImpl theConnection;

    private final PagedTopicListener theListener;

    private final String theTopicName;

    private PagedTopicHelper theHelper;

    /**
     * Starts true, so notifications that arrive before open are ignored.
     */
    private boolean thisIsClosed = true;

    public PagedTopicHandlerImpl(ServerConnectionImpl connection, TopicMessage loadMessage, PagedTopicListener listener)
        throws APIException {

        theConnection = connection;
        theListener = listener;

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

        // The cast relies on the isPagedLoad check above; the command type then selects the
        // helper.
        CommandLoadMessage pagedLoad = (CommandLoadMessage) loadMessage;

        String type = pagedLoad.getCommandType();

        if (TopicDataType.PAGED_STRING.getTypeCode().equals(type)) {
            theHelper = new PagedTopicHelperString(this, theListener);
        } else if (TopicDataType.PAGED_RECORD.getTypeCode().equals(type)) {
            theHelper = new PagedTopicHelperRecord(this, theListener);
        } else {
            throw new APIException("Unknown Paged Topic Data Type " + type);
        }

        // Registered last, so a constructor that throws on an unknown type leaves no listener on
        // the topic.
        theConnection.addPriorityTopicListener(theTopicName, this);
    }

    @Override
    public ServerConnection getConnection() {
        return theConnection.getConnection();
    }

    @Override
    public void open(int linesPerPage, int openPage) throws APIException {

        if (linesPerPage < 1) {
            throw new APIException("Invalid lines per page value " + linesPerPage);
        }

        // Cleared before sending, so a reply that arrives straight after the send is not dropped
        // by handleTopicMessage.
        thisIsClosed = false;

        CommandMessage message = createCommandMessage(OPEN_COMMAND);
        // Headers carry lines per page, then the page to open; for example 10 and 1 become "10"
        // and "1", and only linesPerPage is range checked.
        message.setHeaders(Integer.toString(linesPerPage), Integer.toString(openPage));

        theConnection.send(message);
    }

    @Override
    public void page(PageOption page) throws APIException {

        if (page == null) {
            throw new APIException("Page Option not specified");
        }

        theConnection.send(createCommandMessage(page.getCode()));
    }

    @Override
    public void page(int number) throws APIException {
        theConnection.send(createCommandMessage(Integer.toString(number)));
    }

    @Override
    public void close() throws APIException {
        // Set before the close command goes out, so any notification still in flight is discarded.
        thisIsClosed = true;
        theConnection.send(createCommandMessage(CLOSE_COMMAND));
    }

    private CommandMessage createCommandMessage(String command) throws APIException {
        return new CommandMessage(theTopicName, command, theConnection.getTopicAliasMap(), 20);
    }

    @Override
    public boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException {

        if (thisIsClosed) {
            // Returns true whether the message was delivered or dropped; only deltas reach the
            // helper.
            return true;
        }

        if (message.isDelta()) {
            theHelper.notify((CommandNotificationMessage) message);
        }

        return true;
    }
}
