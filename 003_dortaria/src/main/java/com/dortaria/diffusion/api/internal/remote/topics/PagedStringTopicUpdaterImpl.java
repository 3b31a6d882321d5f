/*
 * Sends add, update and remove commands for one paged topic whose lines are plain strings, using
 * the remote service held by the superclass. Public methods reject null values, then check whether
 * the topic specification is ordered. Positional operations (add at index, update at index) work
 * only on unordered data, and value-based update and remove work only on ordered data. Calls for
 * one string are wrapped in a singleton list and passed to a private sender. The sender skips
 * empty lists, requires a registered service, estimates the size and sends a PGA, PGU or PGX
 * command whose body holds the strings as fields.
 */
package com.dortaria.diffusion.api.internal.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.remote.RemoteServiceImpl;
import com.dortaria.diffusion.api.remote.topics.PagedStringTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of the
 * {@link PagedStringTopicUpdater} interface.
 *
 */
public final class PagedStringTopicUpdaterImpl
        extends PagedTopicUpdaterImpl
        implements PagedStringTopicUpdater {


    /**
     * Constructor.
     *
     * @param topicName
     *            the topic name for this topic updater
     * @param topicSpecification
     *            details of a paged String topic
     * @param remoteService
     *            the remote service the topic updater is attached to
     *            it is already registered with a Server.
     *
     * @throws APIException
     *          if the remoteService is not set or not registered
     *          if the topicSpecification is not set
     */
    public PagedStringTopicUpdaterImpl(String topicName,
            PagedStringTopicSpecification topicSpecification,
            RemoteServiceImpl remoteService
            ) throws APIException {

        // The superclass validates the service and the specification, and keeps the topic name in
        // its short form.
        super(topicName, topicSpecification, remoteService);
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#add(java.lang.String)
     */
    @Override
    public void add(String line) throws APIException {

        // A null string is rejected up front; inside a list it would fail at line.length() during
        // sizing.
        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        add(Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#add(int, java.lang.String)
     */
    @Override
    public void add(int index, String line) throws APIException {

        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        // Inserting at a position is invalid for ordered data; add(int, List) also checks this.
        if (isOrdered()) {
            throw new APIException("Method invalid for ordered data"); //$NON-NLS-1$
        }
        // Index validation happens later in sendLinesMessage: -1 and non-negative values pass.
        add(index, Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#add(java.util.List)
     */
    @Override
    public void add(List<String> lines) throws APIException {

        // Ordered topics get no position parameter; unordered topics get -1.
        if (isOrdered()) {
            sendOrderedLinesMessage("PGA", lines); //$NON-NLS-1$
        } else {
            sendLinesMessage("PGA", -1, lines); //$NON-NLS-1$
        }


    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#add(int, java.util.List)
     */
    @Override
    public void add(int index, List<String> lines) throws APIException {

        // An ordered specification throws before any index or list check.
        if (isOrdered()) {
            throw new APIException("Method invalid for ordered data"); //$NON-NLS-1$
        }
        sendLinesMessage("PGA", index, lines); //$NON-NLS-1$
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#update(int, java.lang.String)
     */
    @Override
    public void update(int index, String value) throws APIException {


        // A negative index, including -1, is refused for a positional update.
        if (index < 0) {
            throw new APIException("Invalid index"); //$NON-NLS-1$
        }
        // The null check on the value comes after the index check, so a bad index is reported
        // first.
        if (value == null) {
            throw new APIException("value not specified"); //$NON-NLS-1$
        }
        if (isOrdered()) {
            throw new APIException("Method invalid for ordered data"); //$NON-NLS-1$
        }


        // The PGU command carries the given index and a single field.
        sendLinesMessage("PGU", index, Collections.singletonList(value)); //$NON-NLS-1$
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#update(java.lang.String)
     */
    @Override
    public void update(String line) throws APIException {

        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        // The list form throws unless the data is ordered.
        update(Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#update(java.util.List)
     */
    @Override
    public void update(List<String> lines) throws APIException {

        // Updating by value is the ordered counterpart of update(int, String).
        if (!isOrdered()) {
            throw new APIException("Method invalid for unordered data"); //$NON-NLS-1$
        }
        sendOrderedLinesMessage("PGU", lines); //$NON-NLS-1$
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#remove(java.lang.String)
     */
    @Override
    public void remove(String line) throws APIException {

        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        // Through remove(List), this works only for ordered topics.
        remove(Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedStringTopicUpdater#remove(java.util.List)
     */
    @Override
    public void remove(List<String> lines) throws APIException {

        // Unordered topics remove lines by position through the inherited remove(int, int).
        if (!isOrdered()) {
            throw new APIException("Method invalid for unordered data"); //$NON-NLS-1$
        }
        sendOrderedLinesMessage("PGX", lines); //$NON-NLS-1$
    }



    /**
     * Serves add and update on unordered data, where a position is sent with the lines.
     */
    private void sendLinesMessage(String command, int index, List<String> lines) throws APIException {

        // -1 is accepted and forwarded as the string "-1".
        if (index < -1) {
            throw new APIException("Invalid index"); //$NON-NLS-1$
        }
        // Nothing is sent for a null or empty list.
        if (lines == null || lines.isEmpty()) {
            return;
        }
        // The cast holds because the superclass stores a RemoteServiceImpl.
        RemoteServiceImpl service = (RemoteServiceImpl) getRemoteService();
        // The service may have become unregistered since construction.
        if (!service.isRegistered()) {
            throw new APIException("Service not registered"); //$NON-NLS-1$
        }
        List<String> parameters = new ArrayList<String>();
        parameters.add(getTopicName());
        parameters.add(Integer.toString(index));
        int messageSize = 0;
        // The estimate counts UTF-16 chars plus 5 per line; for example, "ab" and "xyz" give 7 + 8
        // = 15.
        for (String line : lines) {
            messageSize += line.length() + 5;
        }
        CommandMessage message = service.createCommandMessage(command, messageSize, parameters);
        // Each string is written as a field in the message body.
        message.putFields(lines);
        service.doSend(message);
    }



    /**
     * Serves every ordered operation; the parameters hold only the topic name.
     */
    private void sendOrderedLinesMessage(String command, List<String> lines) throws APIException {

        // An empty or null list is ignored, as in sendLinesMessage.
        if (lines == null || lines.isEmpty()) {
            return;
        }
        RemoteServiceImpl service = (RemoteServiceImpl) getRemoteService();
        if (!service.isRegistered()) {
            throw new APIException("Service not registered"); //$NON-NLS-1$
        }
        List<String> parameters = new ArrayList<String>();
        parameters.add(getTopicName());
        int messageSize = 0;
        // Same per-line estimate as the indexed sender.
        for (String line : lines) {
            messageSize += line.length() + 5;
        }
        CommandMessage message = service.createCommandMessage(command, messageSize, parameters);
        message.putFields(lines);
        service.doSend(message);
    }
}
